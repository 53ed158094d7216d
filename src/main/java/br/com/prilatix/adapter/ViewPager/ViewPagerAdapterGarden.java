/*
 * Provides three kinds of ViewPager pages for the garden screen. Position 0 is SpecieFragment, 1
 * is NotificationFragment, and any higher position is IndicationsFragment. Titles and page count
 * come from the constructor.
 */
package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.Garden.IndicationsFragment;
import br.com.prilatix.fragment.Garden.NotificationFragment;
import br.com.prilatix.fragment.Garden.SpecieFragment;

public class ViewPagerAdapterGarden extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;

    /**
     * The tab count should not exceed the Titles length, since getPageTitle indexes the array
     * directly.
     */
    public ViewPagerAdapterGarden(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // A new fragment is created for each call. A count above three repeats
        // IndicationsFragment.
        if (position == 0)
            fragment = new SpecieFragment();
        else if (position == 1)
            fragment = new NotificationFragment();
        else //Suas indicações
            fragment = new IndicationsFragment();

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
