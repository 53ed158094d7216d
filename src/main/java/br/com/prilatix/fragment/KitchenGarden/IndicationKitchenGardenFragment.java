package br.com.prilatix.fragment.KitchenGarden;

import br.com.prilatix.R;
import br.com.prilatix.fragment.Garden.IndicationsFragment;

/**
 * The kitchen garden's "Indicações" tab: the garden's indications screen (same layout, adapter and
 * behaviour), listing the products indicated for the user's kitchen gardens.
 */
public class IndicationKitchenGardenFragment extends IndicationsFragment {

    @Override
    protected String indicationUrl() {
        return getResources().getString(R.string.indicationKitchenGarden);
    }
}
