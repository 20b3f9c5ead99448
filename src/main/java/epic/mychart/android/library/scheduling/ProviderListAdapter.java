/*
 * Binds each Provider to a single-choice row layout. The row shows the provider's name, with a
 * primary-care marker when the provider is flagged as PCP, and shows a photo only when the
 * provider photo feature is on. BaseListAdapter calls createHolder to get the row's view
 * references and bindHolder to fill them for a position.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.ProviderPhotoFeature;
import epic.mychart.android.library.sharedmodel.Provider;

import java.util.List;

/**
 * A {@link BaseListAdapter} used for populating the list of providers.
 */
public class ProviderListAdapter extends BaseListAdapter<Provider> {

    public ProviderListAdapter(Context context, List<Provider> objects) {
        super(context,
              R.layout.wp_single_choice_list_provider_item,
              objects);
    }

    private class ViewHolder {
        public ProviderImageView imageView;
        public CheckedTextView checkedTextView;
    }

    @Override
    protected Object createHolder(View view) {
        // A holder already stored as the view's tag is reused. The image and checked text views
        // are looked up only when no holder is present.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.wp_provider_image);
            holder.checkedTextView = view.findViewById(R.id.wp_checked_textview);
        }
        return holder;
    }

    @Override
    protected void bindHolder(int position, Provider item, Object currentTagObj, Context context) {
        ViewHolder currentTag = (ViewHolder) currentTagObj;

        String providerName = item.getName();
        // For a PCP, the name and the configurable PCP indicator string are merged through the
        // wp_compose_templatepcp format resource.
        if (item.isPcp()) {
            String pcpIndicator = CustomStrings.lookupString(getContext(), CustomStrings.StringType.PCP_INDICATOR);
            providerName = context.getString(R.string.wp_compose_templatepcp, providerName, pcpIndicator);
        }
        currentTag.checkedTextView.setText(providerName);

        if (ProviderPhotoFeature.isProviderPhotoEnabled()) {
            currentTag.imageView.setVisibility(View.VISIBLE);
            currentTag.imageView.loadImage(item, item.getName());
        }
        else {
            // GONE rather than INVISIBLE, so the row takes no space for the image when photos are
            // off.
            currentTag.imageView.setVisibility(View.GONE);
        }
    }

}
