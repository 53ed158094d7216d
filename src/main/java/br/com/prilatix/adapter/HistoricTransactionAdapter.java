/*
 * Lists payment transactions as read-only rows showing name, date and amount. Each row is inflated
 * fresh. The date is formatted as day/month/year with 24-hour time, and amounts whose text starts
 * with a minus sign are drawn in red.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.Payment.HistoricTransationEntity;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoricTransactionAdapter extends BaseAdapter{

    private Activity act;
    private List<HistoricTransationEntity> historicTransationEntities;


    public HistoricTransactionAdapter(Activity act, List<HistoricTransationEntity> historicTransationEntities){
        this.act = act;
        this.historicTransationEntities = historicTransationEntities;
    }

    @Override
    public int getCount() {
        return historicTransationEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return historicTransationEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Because every row is inflated fresh, the red colour set for a negative row never carries
        // over to a positive one.
        View itemView = act.getLayoutInflater().inflate(R.layout.layout_adapter_historic_signature, null);

        TextView tvTitleTransaction = (TextView) itemView.findViewById(R.id.tvTitleTransaction);
        TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);
        TextView tvValue = (TextView) itemView.findViewById(R.id.tvValue);

        tvTitleTransaction.setText(historicTransationEntities.get(position).getNameTransaction());

        // A new formatter is built per row and uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        tvDate.setText(sdf.format(historicTransationEntities.get(position).getDateTransaction()));

        // Negative values are shown in red
        if (String.valueOf(historicTransationEntities.get(position).getValor().charAt(0)).equals("-")){
            // The amount is text, so the sign check reads its first character. "-50,00" turns red
            // and "50,00" keeps the layout's colour; an empty value would make charAt(0) throw
            // before any text is set.
            tvValue.setTextColor(Color.parseColor("#D32F2F"));
        }

        tvValue.setText(historicTransationEntities.get(position).getValor());

        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes all rows non-clickable and non-selectable.
        return false;
    }
}
