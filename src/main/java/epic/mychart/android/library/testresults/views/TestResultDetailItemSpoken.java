/*
 * Lays out a provider comment as a horizontal row. On the left is a 48dp square, centre-cropped
 * provider photo. In the remaining width, the provider name sits above the comment text. bind sets
 * the text at once and asks ImageLoader2 for the photo, whose callback either sets the image or
 * hides the image view.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageCallback;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * A comment from a provider shown as said by them: the provider's photo and name beside the text.
 */
public class TestResultDetailItemSpoken extends LinearLayout {

    private ImageView providerImage;
    private TextView providerNameText;
    private TextView commentText;

    public TestResultDetailItemSpoken(Context context) {
        super(context);
        initViews();
    }

    public TestResultDetailItemSpoken(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        int margin = (int) getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(margin, margin, margin, margin);
        // 48dp converted to pixels, used for both the width and the height of the photo.
        int imageSize = (int) ThemeUiUtil.dpToPx(getContext(), 48.0F);
        providerImage = new ImageView(getContext());
        providerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        // The gap between photo and text reuses the general margin.
        imageParams.setMarginEnd(margin);
        addView(providerImage, imageParams);

        LinearLayout textContainer = new LinearLayout(getContext());
        textContainer.setOrientation(VERTICAL);
        providerNameText = new TextView(getContext());
        providerNameText.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        textContainer.addView(providerNameText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        commentText = new TextView(getContext());
        commentText.setTextAppearance(getContext(), R.style.WP_Text_Body);
        textContainer.addView(commentText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 makes the text column take whatever width the photo leaves, so
        // long comments wrap instead of running past the edge.
        addView(textContainer, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void bind(TestComment comment) {
        commentText.setText(comment.getText());
        String providerName = comment.getProviderName();
        providerNameText.setText(providerName);
        // An empty provider name hides the name line. The same name becomes the photo's content
        // description.
        providerNameText.setVisibility(StringUtilities.isEmpty(providerName) ? GONE : VISIBLE);
        providerImage.setContentDescription(providerName);
        // The photo arrives asynchronously, so the image view shows no image until onSuccess.
        ImageLoader2.loadProviderPhoto(getContext(), comment, new ImageCallback() {
            @Override
            public void onSuccess(BitmapDrawable bitmap, ImageRequest request) {
                providerImage.setImageDrawable(bitmap);
            }

            @Override
            public void onFailure(ImageRequest request) {
                // On failure the image view is GONE, which also drops its end margin, so the text
                // column widens to the full row.
                providerImage.setVisibility(GONE);
            }
        });
    }
}
