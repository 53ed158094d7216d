/*
 * Lists phone numbers in a spinner, building each row from the area code and the number. Like the
 * name-only dropdown adapter, it inflates a new row on every call, uses the same row for the
 * popup, and reports the position as the item id.
 */
package br.com.prilatix.adapter.SpinnerDropdown;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalRequest.PhoneNumberEntity;

import java.util.List;

/**
 * Spinner adapter that lists the user's phone numbers as "(ddd) number".
 */
public class SpinnerDropdownPhoneNumberAdapter extends BaseAdapter {

    private Activity act;
    private List<PhoneNumberEntity> phoneNumberEntities;

    public SpinnerDropdownPhoneNumberAdapter(Activity act, List<PhoneNumberEntity> phoneNumberEntities) {
        this.act = act;
        this.phoneNumberEntities = phoneNumberEntities;
    }

    @Override
    public int getCount() {
        // The count is read from the caller's list on every call.
        return phoneNumberEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneNumberEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The selected id is therefore an index into the list, not an id of a phone number.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated with no parent each time, and convertView is not used.
        View view = act.getLayoutInflater().inflate(R.layout.layout_line_dropdown, null);

        TextView tvDropdownName = (TextView) view.findViewById(R.id.tvDropdownName);
        PhoneNumberEntity phone = phoneNumberEntities.get(position);
        // For example, area code 48 and number 12345678 show as "(48) 12345678"; a null part shows
        // as "null".
        tvDropdownName.setText("(" + phone.getDdd() + ") " + phone.getNumber());

        return view;
    }
}
