/*
 * Provides ViewPager pages for the kitchen garden screen. Position 0 shows VegetableFragment, 1
 * shows NotificationKitchenGardenFragment, and every later position shows
 * IndicationKitchenGardenFragment. The caller supplies the tab titles and the count.
 */
package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.KitchenGarden.IndicationKitchenGardenFragment;
import br.com.prilatix.fragment.KitchenGarden.NotificationKitchenGardenFragment;
import br.com.prilatix.fragment.KitchenGarden.VegetableFragment;

public class ViewPagerAdapterKitchenGarden extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;

    /**
     * mNumbOfTabsumb sets how many pages exist. It must not be larger than mTitles, which
     * getPageTitle indexes by position.
     */
    public ViewPagerAdapterKitchenGarden(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Each call returns a new fragment, with no arguments passed to any page.
        if (position == 0) //Verduras
            fragment = new VegetableFragment();
        else if (position == 1)
            fragment = new NotificationKitchenGardenFragment();
        else //Suas indicações
            fragment = new IndicationKitchenGardenFragment();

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
