/*
 * Shows each DropdownEntity's name in a spinner, with the same one-line row for both the closed
 * spinner and its list. getView inflates a new row on every call and does not reuse convertView.
 * The adapter reads the caller's list directly and does not copy it.
 */
package br.com.prilatix.adapter.SpinnerDropdown;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;

import java.util.List;

/**
 * Spinner adapter that lists dropdown options by their name. getItem returns the DropdownEntity
 * of the caller's own list.
 */
public class SpinnerDropdownAdapter extends BaseAdapter {

    private Activity act;
    private List<DropdownEntity> dropdownEntities;

    public SpinnerDropdownAdapter(Activity act, List<DropdownEntity> dropdownEntities) {
        this.act = act;
        this.dropdownEntities = dropdownEntities;
    }

    @Override
    public int getCount() {
        // The count is the caller's list size, read on every call.
        return dropdownEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return dropdownEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the spinner's selected id is an index and not an id of the
        // entity.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The popup list uses the same row as the closed spinner.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated with no parent each time, and convertView is not used.
        View view = act.getLayoutInflater().inflate(R.layout.layout_line_dropdown, null);

        TextView tvDropdownName = (TextView) view.findViewById(R.id.tvDropdownName);
        tvDropdownName.setText(dropdownEntities.get(position).getName());

        return view;
    }
}
