package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.entity.ProfessionalRequest.DataProfessionalWithContactEntity;
import br.com.prilatix.fragment.ProfessionalWithContacts.GalleryProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalWithContacts.ProfessionalDataFragment;

/**
 * Supplies the pages for viewing a professional the user has contact with. Position 0 is
 * ProfessionalDataFragment and every other position is GalleryProfessionalFragment. Both are built
 * with the same DataProfessionalWithContactEntity passed to the constructor.
 */
public class ViewPagerProfessionalWithContactAdapter extends FragmentStatePagerAdapter {
    CharSequence Titles[];
    int NumbOfTabs;

    /**
     * Shared by both pages. Each new fragment gets this same instance rather than a copy.
     */
    DataProfessionalWithContactEntity professionalWithContactEntity;

    /**
     * The tab count is not checked against mTitles. getPageTitle needs mTitles to have an entry
     * for every position below that count.
     */
    public ViewPagerProfessionalWithContactAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb, DataProfessionalWithContactEntity professionalWithContactEntity) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;

        this.professionalWithContactEntity = professionalWithContactEntity;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // A new fragment is created each time the pager asks for this position.
        if (position == 0)
            fragment = new ProfessionalDataFragment(professionalWithContactEntity);
        else
            fragment = new GalleryProfessionalFragment(professionalWithContactEntity);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }


}
