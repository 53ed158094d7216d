package br.com.prilatix.fragment.KitchenGarden;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.prilatix.R;
import br.com.prilatix.activity.NewVegetableActivity;
import br.com.prilatix.adapter.VegetableAdapter;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the vegetable list with an add button. Nothing in this class loads data, so the list stays
 * as built here.
 */
public class VegetableFragment extends Fragment {

    private SwipeRefreshLayout srlListVegetable;
    private ListView lvVegetables;
    private FloatingActionButton fabAddVegetable;

    private VegetableAdapter adapter;

    private List<ResultVegetable.VegetableEntity> vegetableEntities;

    private SharedPreferences preferences;
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vegetable, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", 0);
        token = preferences.getString("userToken", null);

        srlListVegetable = (SwipeRefreshLayout) view.findViewById(R.id.srlListVegetable);
        lvVegetables = (ListView) view.findViewById(R.id.lvVegetables);
        fabAddVegetable = (FloatingActionButton) view.findViewById(R.id.fabAddVegetable);

        fabAddVegetable.attachToListView(lvVegetables);
        fabAddVegetable.setShadow(true);
        fabAddVegetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewVegetableActivity.class);
                // Opens the add screen with request code 2010. onActivityResult below does not act
                // on it.
                startActivityForResult(intent, 2010);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // The adapter keeps this list instance. Filling it later needs add calls on it followed by
        // notifyDataSetChanged.
        vegetableEntities = new ArrayList<>();
        adapter = new VegetableAdapter(getActivity(), vegetableEntities, this);
        lvVegetables.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Every request code, 2010 included, reaches default and is ignored.
            default:
                break;
        }
    }
}
