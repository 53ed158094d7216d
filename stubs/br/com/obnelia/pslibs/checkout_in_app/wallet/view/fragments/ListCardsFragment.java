/*
 * Stand-in for the payment SDK's wallet card list. The SDK's card screens are not available, so
 * it shows, in a view built in code, whether a main card is saved in the wallet and, when opened
 * to pay (PaymentPresenter.PAYMENT_INVOICE), that the payment waits for a card.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.obnelia.pslibs.checkout_in_app.wallet.bo.DataStorageApp;

public class ListCardsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean saved = DataStorageApp.getMainCard(getContext()) != null;
        boolean paying = getArguments() != null && getArguments().getBoolean("PAYMENT_INVOICE", false);
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText((saved ? "Cartão principal salvo na carteira." : "Nenhum cartão salvo na carteira.")
                + (paying ? "\nCadastre um cartão para concluir o pagamento." : ""));
        return text;
    }
}
