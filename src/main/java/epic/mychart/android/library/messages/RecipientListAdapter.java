/*
 * Binds recipients into single-choice rows that show the display name and, when provider photos
 * are enabled, the provider's image loaded for that recipient.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderPhotoFeature;

import java.util.List;

public class RecipientListAdapter extends BaseListAdapter<MessageRecipient>
{

    public RecipientListAdapter(Context context, List<MessageRecipient> items)
    {
        super(context, R.layout.wp_single_choice_list_provider_item, items);
    }

    @Override
    protected Object createHolder(View convertView)
    {
        // Reuses a holder stored in the row's tag; otherwise it finds the image and checked text
        // views for a new holder.
        RecipientViewHolder holder = (RecipientViewHolder)convertView.getTag();

        if(holder == null)
        {
            holder = new RecipientViewHolder();

            holder.providerImage = convertView.findViewById(R.id.wp_provider_image);
            holder.checkedText = convertView.findViewById(R.id.wp_checked_textview);
        }

        return holder;
    }

    @Override
    protected void bindHolder(int position, MessageRecipient item, Object viewHolder, Context context)
    {
        RecipientViewHolder holder = (RecipientViewHolder)viewHolder;
        holder.checkedText.setText(item.getDisplayName());
        // The image is hidden when photos are off, so a reused row never keeps a visible image
        // from an earlier bind.
        if(ProviderPhotoFeature.isProviderPhotoEnabled()) {
            holder.providerImage.setVisibility(View.VISIBLE);
            holder.providerImage.loadImage(item, item.getDisplayName());
        } else {
            holder.providerImage.setVisibility(View.GONE);
        }

    }

    /**
     * Holds the row's views so they are found once per holder instead of on every bind.
     */
    private class RecipientViewHolder
    {
        public ProviderImageView providerImage;
        public CheckedTextView checkedText;
    }
}
