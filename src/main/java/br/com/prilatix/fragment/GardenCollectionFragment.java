/*
 * A screen with two swipeable tabs, one for gardens and one for kitchen gardens, linked to a
 * SlidingTabLayout. The adapter gets the id passed in by the caller. The caller's identify string
 * chooses which tab opens first. On each tab change the fragment hides one static floating button
 * owned by MyGardenFragment or MyKitchenGardenFragment and shows the other, so both of those
 * buttons must already exist when the user switches tabs.
 */
package br.com.prilatix.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterCollectionGarden;
import br.com.prilatix.helper.SlidingTabLayout;

/**
 * The lint check is suppressed because of the two-argument constructor. If the system re-creates
 * the fragment through the empty constructor, identify and id are both null, so the first tab
 * opens and the adapter receives a null id.
 */
@SuppressLint("ValidFragment")
public class GardenCollectionFragment extends Fragment {

    private ViewPagerAdapterCollectionGarden adapter;
    /**
     * The number of titles must equal Numboftabs, because the adapter gets both values.
     */
    private CharSequence Titles[] = {"Meus Jardins", "Minhas Hortas"};
    private int Numboftabs = 2;
    private ViewPager pager;
    private SlidingTabLayout tabs;
    private String identify;
    private String id;

    public GardenCollectionFragment(String identify, String id) {
        this.identify = identify;
        this.id = id;
    }

    public GardenCollectionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_garden_collection, null);
        adapter = new ViewPagerAdapterCollectionGarden(getChildFragmentManager(), Titles, Numboftabs, id);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_color);
            }
        });
        // Must run after the pager has its adapter, since the tab strip builds its tabs from the
        // pager's pages.
        tabs.setViewPager(pager);

        // Any other value opens the default tab 0, including the "nothing" that HomeFragment
        // passes and a null value.
        if (identify != null && identify.equals("kitchenGarden")) {
            // Index 1 is the second title, the kitchen gardens tab.
            pager.setCurrentItem(1);
        }

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The button of the page being left is hidden at once, and the other is shown 280
                // ms later with the scale animation. For example, swiping to position 1 hides
                // fabAddGarden immediately and reveals fabAddKitchenGarden after the delay.
                switch (position) {
                    case 0:
                        MyKitchenGardenFragment.fabAddKitchenGarden.setVisibility(View.GONE);
                        MyGardenFragment.fabAddGarden.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyGardenFragment.fabAddGarden.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale_floating));
                                MyGardenFragment.fabAddGarden.setVisibility(View.VISIBLE);
                            }
                        }, 280);
                        break;
                    case 1:
                        MyGardenFragment.fabAddGarden.setVisibility(View.GONE);
                        MyKitchenGardenFragment.fabAddKitchenGarden.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyKitchenGardenFragment.fabAddKitchenGarden.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scale_floating));
                                MyKitchenGardenFragment.fabAddKitchenGarden.setVisibility(View.VISIBLE);
                            }
                        }, 280);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

}
