package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.ProfessionalProfile.Signature.EditSignatureFragment;
import br.com.prilatix.fragment.ProfessionalProfile.Signature.HistoricFragment;

/**
 * Supplies two signature pages to a ViewPager. Position 0 shows EditSignatureFragment, and every
 * other position shows HistoricFragment. The caller fixes the titles and the page count.
 */
public class ViewPagerAdapterSignature extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    /**
     * Titles needs at least mNumbOfTabsumb entries, since getPageTitle indexes it by position.
     */
    public ViewPagerAdapterSignature(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Each call builds a new fragment without arguments.
        if (position == 0)
            fragment = new EditSignatureFragment();
        else
            fragment = new HistoricFragment();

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
