/*
 * The landing screen holds five tiles. Three of them swap a new fragment into MainActivity's frame
 * container through selectFragment and also set the title bar text. The other two start
 * activities, each with a custom transition. The analytics tracker made in onCreateView records
 * click events and, in onStart, a screen view. The professional tile depends on
 * MainActivity.resultLoginEntity already holding the logged-in user.
 */
package br.com.prilatix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.prilatix.R;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.NewProfessionalActivity;
import br.com.prilatix.activity.ProfessionalProfileActivity;
import br.com.prilatix.activity.ShoppingMyGardenActivity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HomeFragment extends Fragment {

    private LinearLayout llMyGardens, llRequestProfessional, llIAmProfessional, llShoppingMyGarden, llSearchSpecie;
    private Tracker tracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null);

        llMyGardens = (LinearLayout) view.findViewById(R.id.llMyGardens);
        llRequestProfessional = (LinearLayout) view.findViewById(R.id.llRequestProfessional);
        llIAmProfessional = (LinearLayout) view.findViewById(R.id.llIAmProfessional);
        llShoppingMyGarden = (LinearLayout) view.findViewById(R.id.llShoppingMyGarden);
        llSearchSpecie = (LinearLayout) view.findViewById(R.id.llSearchSpecie);

        // Built here because onCreateView runs before onStart, and onStart and every click handler
        // use the tracker.
        tracker = Utilities.getTrackerGA(getActivity(), "TELA HOME");

        llMyGardens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing "nothing" means the garden screen opens on its first tab. The id given
                // to its adapter is null.
                Fragment fragment = new GardenCollectionFragment("nothing", null);
                selectFragment(fragment, "Jardins e Hortas");
            }
        });

        llRequestProfessional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ProfessionalRequestFragment();
                selectFragment(fragment, "Solicitar Profissional");
            }
        });

        llIAmProfessional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null balance is taken to mean the user already has a professional profile,
                // so that profile opens. Otherwise the registration screen opens.
                if (MainActivity.resultLoginEntity.getUsuario().getBalance() != null) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PERFIL PROFISSIONAL")
                            .setAction("ABRIR")
                            .setLabel("ABRIR TELA PERFIL PROFISSIONAL")
                            .setValue(1)
                            .build());
                    Intent intent = new Intent(getActivity(), ProfessionalProfileActivity.class);
                    startActivity(intent);
                    // Called right after the activity starts, so that these animations replace the
                    // default transition for that launch.
                    getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                } else {
                    // Started through the host activity rather than this fragment. The shopping
                    // tile below, by contrast, calls the fragment's own startActivityForResult.
                    Intent intent = new Intent(getActivity(), NewProfessionalActivity.class);
                    // The result returns to MainActivity's onActivityResult with request code 6000.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_SUCCESS_NEW_PROFESSIONAL);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PERFIL PROFISSIONAL")
                            .setAction("ABRIR")
                            .setLabel("ABRIR TELA CADASTRO DE PERFIL PROFISSIONAL")
                            .setValue(1)
                            .build());
                    getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        llShoppingMyGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ShoppingMyGardenActivity.class);
                // Because the fragment's own method is used, the result is routed back through the
                // fragment under REQUEST_CODE_SHOPPING_MY_GARDEN.
                startActivityForResult(intent, Constants.REQUEST_CODE_SHOPPING_MY_GARDEN);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("LOJA MEU JARDIM")
                        .setAction("ABRIR")
                        .setLabel("ABRIR WEBVIEW DA LOJA MEU JARDIM")
                        .setValue(1)
                        .build());
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        llSearchSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new SearchSpecieFragment();
                selectFragment(fragment, "Encontrar Espécies");
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, so a screen view is also recorded when the user
        // comes back from an activity started here.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Uses replace without adding to the back stack, so the back button does not bring this
     * fragment back through the fragment stack. The fragment must be attached, because
     * getActivity() is used. The title is written to MainActivity's static TextView.
     */
    public void selectFragment(Fragment fragment, String title) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.animation_transition_1, R.anim.animation_transition_2)
                .replace(R.id.frameContainer, fragment).commit();
        MainActivity.tvMainTitle.setText(title);
    }
}
