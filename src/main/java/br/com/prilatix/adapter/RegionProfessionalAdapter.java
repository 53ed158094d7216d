/*
 * Lists professionals found for a region as cards with photo, name, city/state, service type and a
 * phone field shown through an input mask, plus a call button. The call button opens the phone
 * dialer with the professional's number; nothing else in a row reacts, since rows are disabled.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalByRegionEntity;
import br.com.prilatix.util.Mask;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RegionProfessionalAdapter extends BaseAdapter {

    private List<ProfessionalByRegionEntity> professionalByRegionEntities;
    private Activity activity;
    private ImageLoader imageLoader;
    /**
     * Holds the watcher of the most recently built row; each getView replaces it.
     */
    private TextWatcher phoneMask;

    public RegionProfessionalAdapter(List<ProfessionalByRegionEntity> professionalByRegionEntities, Activity activity) {
        this.professionalByRegionEntities = professionalByRegionEntities;
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return this.professionalByRegionEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.professionalByRegionEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView = activity.getLayoutInflater().inflate(R.layout.layout_line_region_professional, null);

        final CardView cardView = (CardView) itemView.findViewById(R.id.cvProfessional);
        final ImageView ivProfessional = (ImageView) itemView.findViewById(R.id.ivProfessional);
        final TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
        final TextView tvAddress = (TextView) itemView.findViewById(R.id.tvAddress);
        // The phone is shown in an EditText so the watcher from Mask can act on its text.
        final EditText tvPhone = (EditText) itemView.findViewById(R.id.tvPhone);
        TextView tvCall = (TextView) itemView.findViewById(R.id.tvCall);
        TextView tvTypeService = (TextView) itemView.findViewById(R.id.tvTypeService);

        // The watcher is attached before the setText below, because setText fires TextWatcher
        // callbacks and that is how the raw number reaches the mask.
        phoneMask = Mask.insert("(##)####-#####", tvPhone);
        tvPhone.addTextChangedListener(phoneMask);

        tvPhone.setText(String.valueOf(this.professionalByRegionEntities.get(position).getPhone()));
        // Joined as "city/UF", e.g. "Campinas/SP".
        tvAddress.setText(this.professionalByRegionEntities.get(position).getCity() + "/" + this.professionalByRegionEntities.get(position).getUf());
        tvName.setText(this.professionalByRegionEntities.get(position).getName());
        tvTypeService.setText(this.professionalByRegionEntities.get(position).getTypeService());

        // Both null and empty URLs are skipped, so an empty string never reaches the image loader.
        if (this.professionalByRegionEntities.get(position).getImage() != null && !this.professionalByRegionEntities.get(position).getImage().isEmpty()) {
            imageLoader.displayImage(this.professionalByRegionEntities.get(position).getImage(), ivProfessional);
        }

        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and needs no call
                // permission; it uses the entity's raw phone value, not the masked text in the
                // field.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + professionalByRegionEntities.get(position).getPhone()));
                // With CLEAR_TOP, if the target activity is already in the task, the activities
                // above it are cleared and it is brought forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        });

        return itemView;
    }
}
