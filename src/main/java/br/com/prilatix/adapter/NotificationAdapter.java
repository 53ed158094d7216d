/*
 * Supplies rows for a caller-owned list of notifications: the count and items come straight from
 * that list, and getView builds each row with its title, description and, when present, an image
 * loaded through the shared ImageLoader singleton. Rows are disabled, so they are shown but do not
 * react to selection.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.NotificationEntity;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Activity act;
    private List<NotificationEntity> notificationEntities;
    private ImageLoader imageLoader;


    public NotificationAdapter(Activity act, List<NotificationEntity> notificationEntities) {
        this.act = act;
        this.notificationEntities = notificationEntities;
        // ImageLoader.getInstance() returns one process-wide instance, which the library requires
        // to be initialised with a configuration before displayImage runs.
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return this.notificationEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.notificationEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only hold while the list keeps its order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused; inflating with a
        // null parent drops the layout root's layout_* parameters.
        final View itemView = act.getLayoutInflater().inflate(R.layout.layout_adapter_notification, null);

        final CircleImageView cimNotify = (CircleImageView) itemView.findViewById(R.id.cimNotify);
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        TextView tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);

        tvTitle.setText(this.notificationEntities.get(position).getTitleNotification());
        tvDescription.setText(this.notificationEntities.get(position).getDescription());

        // With no image URL the circle view keeps whatever the layout defines.
        if (this.notificationEntities.get(position).getImage() != null) {
            imageLoader.displayImage(this.notificationEntities.get(position).getImage(), cimNotify);
        }
        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes all rows non-selectable and non-clickable in
        // the ListView.
        return false;
    }
}
