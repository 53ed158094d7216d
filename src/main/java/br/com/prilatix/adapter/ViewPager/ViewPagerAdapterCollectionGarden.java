/*
 * Supplies ViewPager pages through FragmentStatePagerAdapter. Position 0 gets a MyGardenFragment
 * built with the garden id, and every other position gets a MyKitchenGardenFragment. Titles and
 * page count come from the constructor.
 */
package br.com.prilatix.adapter.ViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.com.prilatix.fragment.MyGardenFragment;
import br.com.prilatix.fragment.MyKitchenGardenFragment;

public class ViewPagerAdapterCollectionGarden extends FragmentStatePagerAdapter {
    private CharSequence Titles[];
    private int NumbOfTabs;
    private String idGarden;

    /**
     * The tab count must not exceed the titles array length, because getPageTitle indexes Titles
     * by position.
     */
    public ViewPagerAdapterCollectionGarden(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb, String idGarden) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabsumb;
        this.idGarden = idGarden;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Each call builds a new fragment. Only the first page receives idGarden.
        if (position == 0){
            fragment = new MyGardenFragment(idGarden);
        } else {
            fragment = new MyKitchenGardenFragment();
        }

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
