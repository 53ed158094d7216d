/*
 * Lists profiles with a photo, a name and a check box, and keeps each profile's selected flag in
 * step with its box. Toggling a box writes the flag back to the entity and redraws the list.
 * getSelectedProfile then returns the flagged profiles in list order.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ResultProfileEntity;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ChooseProfileAdapter extends BaseAdapter {

    private Activity act;
    private List<ResultProfileEntity.ProfileEntity> listProfiles;
    private ImageLoader imageLoader;


    public ChooseProfileAdapter(Activity act, List<ResultProfileEntity.ProfileEntity> listProfiles) {
        this.act = act;
        this.listProfiles = listProfiles;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return listProfiles.size();
    }

    @Override
    public Object getItem(int position) {
        return listProfiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Each call inflates a fresh row, so its check box starts with no listener and setChecked
        // below restores the stored state without firing one.
        View v = act.getLayoutInflater().inflate(R.layout.layout_adapter_chooseprofile, null);

        CircleImageView cimProfile = (CircleImageView) v.findViewById(R.id.cimProfile);
        TextView tvProfileName = (TextView) v.findViewById(R.id.tvProfileName);
        CheckBox ckProfile = (CheckBox) v.findViewById(R.id.ckProfile);
        // Only a null URL is skipped; any other value, including an empty one, goes to the loader.
        if (listProfiles.get(position).getUrl() != null) {
            imageLoader.displayImage(listProfiles.get(position).getUrl(), cimProfile);
        }
        tvProfileName.setText(listProfiles.get(position).getName());
        ckProfile.setChecked(listProfiles.get(position).isSelected());

        ckProfile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the new state into the entity so it survives redraws, then redraws so
                // every row is rebuilt from the stored flags.
                listProfiles.get(position).setSelected(isChecked);
                ChooseProfileAdapter.this.notifyDataSetChanged();
            }
        });

        return v;
    }

    /**
     * Returns a new list holding the same entity objects whose flag is set, in the adapter's
     * order; it is empty when no box is checked.
     */
    public List<ResultProfileEntity.ProfileEntity> getSelectedProfile() {
        List<ResultProfileEntity.ProfileEntity> profileEntities = new ArrayList<>();

        for (ResultProfileEntity.ProfileEntity listProfile : listProfiles) {
            if (listProfile.isSelected()) {
                profileEntities.add(listProfile);
            }
        }

        return profileEntities;
    }
}
