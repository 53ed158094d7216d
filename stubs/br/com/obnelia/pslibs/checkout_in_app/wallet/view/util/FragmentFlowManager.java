/*
 * Stand-in for the payment SDK's fragment navigation: puts the SDK's screens, with their
 * arguments, in the container the caller gives.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.view.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentFlowManager {

    private final FragmentManager fragmentManager;
    private final int container;
    private final Bundle bundle;

    public FragmentFlowManager(FragmentManager fragmentManager, int container, Bundle bundle) {
        this.fragmentManager = fragmentManager;
        this.container = container;
        this.bundle = bundle;
    }

    public void replaceFragmentStateLoss(Fragment fragment, String tag) {
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(container, fragment, tag).commitAllowingStateLoss();
    }
}
