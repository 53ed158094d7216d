/*
 * Fills a read-only profile screen from one professional entity. It shows a business icon for type
 * "J", the name and city, a phone number built from area code and number, and one disabled green
 * chip per service in a grid. The entity comes from the constructor, or from the "professional"
 * argument when the fragment is recreated.
 */
package br.com.prilatix.fragment.ProfessionalWithContacts;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalProfile.ChipsEntity;
import br.com.prilatix.entity.ProfessionalRequest.DataProfessionalWithContactEntity;

import com.melnykov.fab.FloatingActionButton;

/**
 * Read-only view of a professional's profile: icon, name, city, phone and services. The data comes
 * through the constructor, which also keeps it in the arguments for a recreated fragment.
 */
@SuppressLint("ValidFragment")
public class ProfessionalDataFragment extends Fragment {

    private ImageView ivPerson;
    private TextView tvName;
    private TextView tvLocation;
    private TextView tvPhoneNumber;
    private GridLayout glService;
    private LinearLayout llDocument;

    /**
     * Null after the system rebuilds the fragment, until onCreateView restores it from the
     * arguments.
     */
    private DataProfessionalWithContactEntity professionalWithContactEntity;

    public ProfessionalDataFragment() {
    }

    /**
     * Keeps the entity in the field and in the arguments under "professional", so a recreated
     * fragment can read it back.
     */
    public ProfessionalDataFragment(DataProfessionalWithContactEntity professionalWithContactEntity) {
        this.professionalWithContactEntity = professionalWithContactEntity;
        Bundle arguments = new Bundle();
        arguments.putSerializable("professional", professionalWithContactEntity);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_your_data_professional_profile, null);

        tvName = (TextView) view.findViewById(R.id.tvName);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhoneNumber);
        glService = (GridLayout) view.findViewById(R.id.glService);
        FloatingActionButton fabEdit = (FloatingActionButton) view.findViewById(R.id.fabEdit);

        // Editing is not offered on this screen, so the edit button is hidden.
        fabEdit.setVisibility(View.GONE);

        ivPerson = (ImageView) view.findViewById(R.id.ivPerson);

        // Precondition: the fragment was first built through the one-argument constructor, so the
        // arguments hold the entity.
        if (professionalWithContactEntity == null)
            professionalWithContactEntity = (DataProfessionalWithContactEntity) getArguments().getSerializable("professional");

        // Only type "J" changes the icon; any other value keeps the layout's default image. equals
        // is called on the type, so the type must not be null.
        if (professionalWithContactEntity.getTypePerson().equals("J")) {
            ivPerson.setImageResource(R.drawable.ic_business_green);
        }

        tvName.setText(professionalWithContactEntity.getName());
        tvLocation.setText(professionalWithContactEntity.getCity());

        // Example: a DDD of "11" and a number of "98765-4321" give "(11) 98765-4321"; null parts
        // print as "null".
        tvPhoneNumber.setText("(" + (professionalWithContactEntity.getDdd()) + ") " + (professionalWithContactEntity.getNumero()));

        // Remove all list of chips
        glService.removeAllViews();

        // Add list of chips selected to list
        for (int i = 0; i < professionalWithContactEntity.getServicesEntity().size(); i++) {
            // Each service gets its own inflated chip line, appended to the grid in list order
            // before its child views are looked up.
            View line = getActivity().getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
            glService.addView(line);

            LinearLayout llChip = (LinearLayout) line.findViewById(R.id.llChip);
            TextView tvService = (TextView) line.findViewById(R.id.tvService);
            ImageView ivImageChip = (ImageView) line.findViewById(R.id.ivImageChip);
            TextView tvId = (TextView) line.findViewById(R.id.tvId);

            // Every element of the services list must be a ChipsEntity, or this cast throws
            // ClassCastException.
            tvService.setText(((ChipsEntity) professionalWithContactEntity.getServicesEntity().get(i)).getName());

            // The line and its chip container are both made non-interactive, so the chips only
            // display and cannot be toggled.
            line.setEnabled(false);
            llChip.setClickable(false);

            // Every chip gets the same green icon and dark green text, marking the service as
            // offered.
            ivImageChip.setImageResource(R.drawable.pa_green);
            tvService.setTextColor(Color.parseColor("#1B5E20"));
        }

        return view;
    }
}
