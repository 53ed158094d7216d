/*
 * Shows suggestions and claims as cards with a title, a status and a start date, inflating a fresh
 * row for each position. Tapping a card opens the suggestion details screen with that entry's id
 * under idSuggestion.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsSuggestionActivity;
import br.com.prilatix.entity.Suggestion.SuggestionClaimEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class SuggestionClaimAdapter extends BaseAdapter {

    private Activity activity;
    private List<SuggestionClaimEntity> suggestionClaimEntities;

    public SuggestionClaimAdapter(Activity activity, List<SuggestionClaimEntity> suggestionClaimEntities) {
        this.activity = activity;
        this.suggestionClaimEntities = suggestionClaimEntities;
    }

    @Override
    public int getCount() {
        return suggestionClaimEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestionClaimEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not the entry's own id. The entry's id is passed separately
        // on click.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView=activity.getLayoutInflater().inflate(R.layout.layout_line_suggestions_claim, null);

        TextView tvTitle = rowView.findViewById(R.id.tvTitle);
        TextView tvStatus = rowView.findViewById(R.id.tvStatus);
        TextView tvDate = rowView.findViewById(R.id.tvDate);
        CardView card_view = rowView.findViewById(R.id.card_view);

        tvTitle.setText(suggestionClaimEntities.get(position).getTitle());
        tvStatus.setText(suggestionClaimEntities.get(position).getStatus());

        // Formats as day/month/year using the device's default locale and time zone. For example,
        // the fifth day of the third month shows as 05/03 followed by the four-digit year.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        tvDate.setText(dateFormat.format(suggestionClaimEntities.get(position).getInitialDate()));

        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DetailsSuggestionActivity.class);
                // The position is captured when the row is built, so the click reads whatever
                // entry sits at that index in the list when tapped.
                intent.putExtra("idSuggestion", suggestionClaimEntities.get(position).getId());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        return rowView;
    }
}
