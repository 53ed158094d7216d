/*
 * Renders each subscription plan as a row showing its length in months, total, per-month
 * instalment and an optional bonus badge, with a buy button. Pressing buy opens
 * DetailsPlanActivity with the chosen plan and sends an analytics event through a Tracker obtained
 * while the rows are built. The plan list belongs to the caller and is read directly by position.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsPlanActivity;
import br.com.prilatix.entity.Payment.PlansEntity;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.List;

public class PlansCreditAdapter extends BaseAdapter {

    private Activity activity;
    private List<PlansEntity> plansEntities;
    private Tracker tracker;

    public PlansCreditAdapter(Activity activity, List<PlansEntity> plansEntities) {
        this.activity = activity;
        this.plansEntities = plansEntities;
    }

    @Override
    public int getCount() {
        return this.plansEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.plansEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_line_plan, null);

        // The month count drives both the singular/plural label and the instalment text.
        final int mes = plansEntities.get(position).getMonth();

        TextView tvDiscount = (TextView) itemView.findViewById(R.id.tvDiscount);
        Button btBuy = (Button) itemView.findViewById(R.id.btBuy);

        TextView tvTotal = (TextView) itemView.findViewById(R.id.tvTotal);
        TextView tvValueParcelable = (TextView) itemView.findViewById(R.id.tvValueParcelable);
        TextView tvDays = (TextView) itemView.findViewById(R.id.tvDays);

        // Exactly one month uses the singular "Mês"; any other count, including zero, gets
        // "Meses", e.g. 6 gives "6 Meses".
        if (mes == 1) {
            tvDays.setText(mes + " M\u00eas");
        } else {
            tvDays.setText(mes + " Meses");
        }

        tvTotal.setText("R$ " + this.plansEntities.get(position).getValueTotal());
        // Built as months, "x ", then the per-instalment value, so 12 months with value V reads
        // "12x V".
        tvValueParcelable.setText(this.plansEntities.get(position).getMonth() + "x " + this.plansEntities.get(position).getValuePlan());

        // The tracker is fetched for every row into one shared field; the click listeners read
        // that field when clicked, so they send through the most recently fetched tracker.
        tracker = Utilities.getTrackerGA(activity, "ASSINATURA");

        // A bonus of 0 hides the badge with GONE, so it takes no space; otherwise a bonus of 15
        // shows "15% OFF".
        if (plansEntities.get(position).getBonus() == 0) {
            tvDiscount.setVisibility(View.GONE);
        }
        else{
            tvDiscount.setText(String.valueOf(plansEntities.get(position).getBonus()) + "% OFF");
        }

        btBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plansEntities != null) {
                    Intent intent = new Intent(activity, DetailsPlanActivity.class);
                    // The plan goes in under the key "plan"; the cast throws ClassCastException at
                    // run time if the entity is not Serializable.
                    intent.putExtra("plan", (Serializable) plansEntities.get(position));
                    activity.startActivity(intent);
                    // Replaces the default screen transition; it takes effect because it runs
                    // right after startActivity.
                    activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("TELA ASSINATURA")
                            .setAction("ABRIR")
                            .setLabel("DETALHES DA ASSINATURA")
                            .setValue(1)
                            .build());

                } else {
                    Toast.makeText(activity, "Ocorreu um erro ao abrir a p\u00e1gina. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            }
        });
        return itemView;
    }
}
