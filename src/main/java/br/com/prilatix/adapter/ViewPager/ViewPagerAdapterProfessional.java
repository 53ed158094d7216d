/*
 * Maps ViewPager positions to the professional's menu pages. Position 0 shows
 * RequestsProfessionalFragment, 1 shows YourContactsProfessionalFragment, and 2 or above shows
 * FinalizedProfessionalFragment. Tab titles and page count are held as given by the caller.
 */
package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.FinalizedProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.RequestsProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.YourContactsProfessionalFragment;

public class ViewPagerAdapterProfessional extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    /**
     * The page count is stored as given. Titles must have at least that many entries for
     * getPageTitle to succeed.
     */
    public ViewPagerAdapterProfessional(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // A fresh fragment is built on each call. FragmentStatePagerAdapter saves and restores
        // page state around these instances.
        if (position == 0)
            fragment = new RequestsProfessionalFragment();
        else if (position == 1)
            fragment = new YourContactsProfessionalFragment();
        else
            fragment = new FinalizedProfessionalFragment();

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        // This count alone decides how many pages the pager shows.
        return NumbOfTabs;
    }
}
