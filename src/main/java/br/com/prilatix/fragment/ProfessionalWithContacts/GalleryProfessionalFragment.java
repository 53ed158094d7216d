/*
 * Shows a professional's gallery images in a read-only grid. The profile entity comes from the
 * constructor on first creation, or from the "professional" argument when the system rebuilds the
 * fragment. onCreateView hides the send button and gives the entity's image list to the grid
 * adapter.
 */
package br.com.prilatix.fragment.ProfessionalWithContacts;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import br.com.prilatix.R;
import br.com.prilatix.adapter.Gallery.ProfessionalGalleryWithContactAdapter;
import br.com.prilatix.entity.ProfessionalProfile.ImageProfessionalEntity;
import br.com.prilatix.entity.ProfessionalRequest.DataProfessionalWithContactEntity;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile data arrives through this constructor, which also keeps it in the arguments, so a
 * fragment the system recreates through the no-argument constructor gets it back.
 */
@SuppressLint("ValidFragment")
public class GalleryProfessionalFragment extends Fragment {

    /**
     * Set up in onCreateView and only valid while the view exists.
     */
    private GridView gvImages;
    private ProfessionalGalleryWithContactAdapter adapter;
    private List<ImageProfessionalEntity> imageProfessionalEntityList;
    /**
     * Null after the system rebuilds the fragment, until onCreateView reads it back from the
     * arguments.
     */
    private DataProfessionalWithContactEntity professionalWithContactEntity;

    public GalleryProfessionalFragment() {
    }

    /**
     * Stores the entity in the field for first use and under the key "professional" in the
     * arguments, which outlive recreation. putSerializable means the entity must be Serializable.
     */
    public GalleryProfessionalFragment(DataProfessionalWithContactEntity professionalWithContactEntity) {
        this.professionalWithContactEntity = professionalWithContactEntity;
        Bundle arguments = new Bundle();
        arguments.putSerializable("professional", professionalWithContactEntity);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_professional_profile, null);

        // Precondition: the fragment was first built through the one-argument constructor, so the
        // arguments hold the entity when the field is empty.
        if (professionalWithContactEntity == null)
            professionalWithContactEntity = (DataProfessionalWithContactEntity) getArguments().getSerializable("professional");

        FloatingActionButton fabSend = (FloatingActionButton) view.findViewById(R.id.fabSend);
        // The layout's send button is hidden because this screen only displays images.
        fabSend.setVisibility(View.GONE);
        gvImages = (GridView) view.findViewById(R.id.gvImages);
        imageProfessionalEntityList = new ArrayList<>();

        // The grid shows whatever list the entity returns here, in that list's order.
        this.imageProfessionalEntityList = professionalWithContactEntity.getImageProfessionalEntities();

        adapter = new ProfessionalGalleryWithContactAdapter(getActivity(), imageProfessionalEntityList);

        gvImages.setAdapter(adapter);

        return view;
    }
}
