/*
 * Supplies the professional profile tabs to a ViewPager. Position 0 is the gallery, 1 is the
 * user's data, and any later position is the signature page. Titles and the tab count are set by
 * the caller.
 */
package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.ProfessionalProfile.GalleryFragment;
import br.com.prilatix.fragment.ProfessionalProfile.SignatureFragment;
import br.com.prilatix.fragment.ProfessionalProfile.YourDataFragment;

public class ViewPagerAdapterProfessionalProfile extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;

    /**
     * The count must not exceed the Titles length, because getPageTitle reads Titles[position].
     */
    public ViewPagerAdapterProfessionalProfile(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Creates a new fragment per request. A count above three repeats SignatureFragment.
        if (position == 0)  //Gallery
            fragment = new GalleryFragment();
        else if (position == 1) //Seus dados
            fragment = new YourDataFragment();
        else //Assinatura
            fragment = new SignatureFragment();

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
