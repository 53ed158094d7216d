/*
 * Feeds a Spinner from a List<StateEntity>, showing each entry's getUf() text in a dropdown row
 * layout. The closed spinner and its open list are built by the same getView.
 */
package br.com.prilatix.adapter.SpinnerDropdown;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.SpecieVegetable.StateEntity;

import java.util.List;

public class SpinnerDropdownStateAdapter extends BaseAdapter {

    private Activity act;
    private List<StateEntity> stateEntities;

    public SpinnerDropdownStateAdapter (Activity act, List<StateEntity> stateEntities){
        this.act = act;
        this.stateEntities = stateEntities;
    }

    @Override
    public int getCount() {
        return stateEntities.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the StateEntity itself, so callers cast the selected item back to that type.
        return stateEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegates to getView, so entries in the open list look the same as the selected item.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, and its TextView tvDropdownName receives the UF
        // text.
        View view = act.getLayoutInflater().inflate(R.layout.layout_line_dropdown, null);

        TextView tvDropdownName = (TextView) view.findViewById(R.id.tvDropdownName);
        tvDropdownName.setText(stateEntities.get(position).getUf());

        return view;
    }
}
