/*
 * Shows an error banner whose text is laid out at normal size or, when it runs longer than three
 * lines, in a large-font container with a tap-for-details message. The banner layout is inflated
 * once and added as a full-size child. Taps on the banner and on its dismiss button go to one
 * optional listener.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class H2GErrorBannerView extends FrameLayout {

    /**
     * onDismissClicked is called for the dismiss button and onBannerTapped for any other tap on
     * the banner.
     */
    public interface IH2GErrorBannerListener {
        void onDismissClicked();
        void onBannerTapped();
    }

    /**
     * May be null, in which case both clicks do nothing.
     */
    private IH2GErrorBannerListener listener;
    private View bannerRoot;

    private ImageView dismissButton;
    private TextView bannerText;
    private LinearLayout largeFontContainer;
    private TextView largeFontText;
    private TextView tapForDetailText;

    public H2GErrorBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public H2GErrorBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        // The layout root must be a FrameLayout because of the cast. Inflating with a null parent
        // drops the root's own layout params, so explicit MATCH_PARENT params are supplied on the
        // next lines.
        bannerRoot = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.wp_h2g_banner, null);
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(bannerRoot, addParams);

        ImageView warningImage = bannerRoot.findViewById(R.id.wp_warning_image);
        dismissButton = bannerRoot.findViewById(R.id.wp_dismiss_button);
        bannerText = bannerRoot.findViewById(R.id.wp_banner_text);
        largeFontContainer = bannerRoot.findViewById(R.id.wp_banner_text_large_font_container);
        largeFontText = bannerRoot.findViewById(R.id.wp_banner_text_large_font);
        tapForDetailText = bannerRoot.findViewById(R.id.wp_banner_text_tap_for_detail);

        // The X icon is tinted grey before it is set on the dismiss button.
        Drawable dismissButtonGray = this.getResources().getDrawable(R.drawable.action_x);
        UiUtil.tintDrawable(dismissButtonGray, this.getResources().getColor(R.color.wp_Grey));

        dismissButton.setContentDescription(this.getResources().getString(R.string.wp_community_dismiss_error));
        dismissButton.setImageDrawable(dismissButtonGray);
        dismissButton.setTag("ACCESSIBILITY_H2G_ERROR_BANNER_DISMISS");

        // Because the dismiss button has its own click listener, it handles its own taps, so
        // tapping it calls only onDismissClicked.
        bannerRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onBannerTapped();
                }
            }
        });
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onDismissClicked();
                }
            }
        });
    }

    /**
     * Both text views receive the same text, and the choice between them waits until layout, when
     * the line count is known. Example: text that wraps to 4 lines hides the normal text and shows
     * the large-font container; 3 lines or fewer does the reverse.
     */
    public void setBannerText(String text){
        bannerText.setText(text);
        largeFontText.setText(text);
        tapForDetailText.setText(R.string.wp_community_tap_for_details_message);
        // The listener is never removed, so it runs again on every later layout pass, and each
        // call to this method adds one more.
        bannerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (bannerText.getLineCount() > 3) {
                    bannerText.setVisibility(View.GONE);
                    largeFontContainer.setVisibility(View.VISIBLE);
                } else {
                    largeFontContainer.setVisibility(View.GONE);
                    bannerText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setListener(IH2GErrorBannerListener listener){
        this.listener = listener;
    }
}
