/*
 * Builds one list row per message of a suggestion thread and picks one of two row layouts from the
 * message's flags. Automatic and admin messages share one layout, and every other message uses the
 * user layout. Each row shows the message text and its send date in day/month/year and 24-hour
 * time. Each row also loads any attached picture, and a profile picture where the layout has one,
 * through the shared image loader. Tapping the attachment opens a separate screen that shows the
 * image.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.entity.Suggestion.SuggestionDetailsEntity;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;

public class SuggestionDetailsAdapter extends BaseAdapter
{

    private Activity activity;
    private List<SuggestionDetailsEntity> suggestionDetailsEntities;
    /**
     * Set from the loader singleton at the start of every getView call, so it is always assigned
     * before a row loads an image.
     */
    private ImageLoader imageLoader;

    /**
     * Stores the given list itself rather than a copy, so rows always reflect the caller's current
     * contents.
     */
    public SuggestionDetailsAdapter(Activity activity, List<SuggestionDetailsEntity> suggestionDetailsEntities)
    {
        this.activity = activity;
        this.suggestionDetailsEntities = suggestionDetailsEntities;
    }

    @Override
    public int getCount() {
        return suggestionDetailsEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestionDetailsEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View child;
        imageLoader = ImageLoader.getInstance();

        // The automatic flag is checked first, so a message flagged both automatic and admin gets
        // the automatic row, without a profile picture.
        if(suggestionDetailsEntities.get(position).isAutomatic())
        {

            child = activity.getLayoutInflater().inflate(R.layout.layout_line_chat_my_garden, null);
            TextView tvMessageAdmin = (TextView) child.findViewById(R.id.tvMessageAdmin);
            final ImageView ivImageMessageAdmin = (ImageView) child.findViewById(R.id.ivImageMessageAdmin);
            TextView tvDateAdmin = (TextView) child.findViewById(R.id.tvDateAdmin);

            // The pattern uses HH, so a 2 PM message shows as 14:00, followed by the
            // automatic-message suffix.
            tvDateAdmin.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(suggestionDetailsEntities.get(position).getDateSend()) + " - Mensagem automática.");
            tvMessageAdmin.setText(suggestionDetailsEntities.get(position).getMessage());

            // Only a null URL hides the attachment; otherwise the view is made visible and the
            // image is loaded asynchronously into it.
            if(suggestionDetailsEntities.get(position).getMessageImage() != null)
            {
                ivImageMessageAdmin.setVisibility(View.VISIBLE);
                imageLoader.displayImage(suggestionDetailsEntities.get(position).getMessageImage(), ivImageMessageAdmin);
            }

            // The listener is attached whether or not an attachment exists, and it reads the list
            // again at tap time through the captured position.
            ivImageMessageAdmin.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    Intent in = new Intent(activity, ShowAttachImageActivity.class);
                    // The attachment URL travels under the extra key IMAGEM.
                    in.putExtra("IMAGEM", suggestionDetailsEntities.get(position).getMessageImage());
                    activity.startActivity(in);
                    // Called right after startActivity so the two animations apply to this screen
                    // change.
                    activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                }
            });


        }
        else if(suggestionDetailsEntities.get(position).isAdmin())
        {
            // Admin messages reuse the automatic layout but add the profile picture and omit the
            // date suffix.
            child = activity.getLayoutInflater().inflate(R.layout.layout_line_chat_my_garden, null);
            CircleImageView ivProfileAdmin = (CircleImageView) child.findViewById(R.id.ivProfileAdmin);
            TextView tvMessageAdmin = (TextView) child.findViewById(R.id.tvMessageAdmin);
            final ImageView ivImageMessageAdmin = (ImageView) child.findViewById(R.id.ivImageMessageAdmin);
            TextView tvDateAdmin = (TextView) child.findViewById(R.id.tvDateAdmin);

            tvMessageAdmin.setText(suggestionDetailsEntities.get(position).getMessage());
            tvDateAdmin.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(suggestionDetailsEntities.get(position).getDateSend()));

            // The profile picture is loaded only for a non-null URL; otherwise the layout's
            // default image stays.
            if(suggestionDetailsEntities.get(position).getImageUser() != null)
            {
                imageLoader.displayImage(suggestionDetailsEntities.get(position).getImageUser(), ivProfileAdmin);
            }

            if(suggestionDetailsEntities.get(position).getMessageImage() != null)
            {
                ivImageMessageAdmin.setVisibility(View.VISIBLE);
                imageLoader.displayImage(suggestionDetailsEntities.get(position).getMessageImage(), ivImageMessageAdmin);
            }

            ivImageMessageAdmin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    Intent in = new Intent(activity, ShowAttachImageActivity.class);
                    in.putExtra("IMAGEM", suggestionDetailsEntities.get(position).getMessageImage());
                    activity.startActivity(in);
                    activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                }
            });

        }
        else
        {

            // All remaining messages use the user layout, whose view ids differ from the admin
            // layout's.
            child = activity.getLayoutInflater().inflate(R.layout.layout_line_chat_user, null);
            TextView tvMessage = (TextView) child.findViewById(R.id.tvMessage);
            final ImageView ivImageMessage = (ImageView) child.findViewById(R.id.ivImageMessage);
            TextView tvDate = (TextView) child.findViewById(R.id.tvDate);
            CircleImageView ivProfile = (CircleImageView) child.findViewById(R.id.ivProfile);

            tvMessage.setText(suggestionDetailsEntities.get(position).getMessage());
            tvDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(suggestionDetailsEntities.get(position).getDateSend()));

            if(suggestionDetailsEntities.get(position).getMessageImage() != null)
            {
                ivImageMessage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(suggestionDetailsEntities.get(position).getMessageImage(), ivImageMessage);
            }

            ivImageMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    Intent in = new Intent(activity, ShowAttachImageActivity.class);
                    in.putExtra("IMAGEM", suggestionDetailsEntities.get(position).getMessageImage());
                    activity.startActivity(in);
                    activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                }
            });

            // Loading the profile picture after the listener setup has no effect on ordering; both
            // steps are independent.
            if(suggestionDetailsEntities.get(position).getImageUser() != null)
            {
                imageLoader.displayImage(suggestionDetailsEntities.get(position).getImageUser(), ivProfile);
            }

        }

        return child;
    }
}
