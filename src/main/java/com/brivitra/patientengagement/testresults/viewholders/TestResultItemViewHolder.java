/*
 * Fills one test-result row: title, date, ordering provider, unread styling, the abnormal and
 * external icons, an optional preview with a photo, and a spoken description. The read state sets
 * the typeface and color of the date and subtitle, and the typeface of the title. Whether the
 * preview shows depends on the detail component allowing access for the result's organization,
 * which is checked again on every bind. Views are found once in the constructor, and each bind
 * sets both branches for every view so a recycled row keeps nothing visible from an earlier
 * result.
 */
package com.brivitra.patientengagement.testresults.viewholders;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.listeners.TestResultListener;
import com.brivitra.patientengagement.testresults.models.TestResult;

public class TestResultItemViewHolder extends RecyclerView.ViewHolder {

    public TestResultItemViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        separator = itemView.findViewById(R.id.wp_testresultslistitem_separator);
        unreadIndicator = itemView.findViewById(R.id.wp_testresultslistitem_unread_indicator);
        titleText = itemView.findViewById(R.id.wp_testresultslistitem_title);
        abnormalIcon = itemView.findViewById(R.id.wp_testresultslistitem_abnormal_indicator);
        externalIcon = itemView.findViewById(R.id.wp_external_data_icon);
        subtitleText = itemView.findViewById(R.id.wp_testresultslistitem_subtitle);
        dateText = itemView.findViewById(R.id.wp_testresultslistitem_date);
        photo = itemView.findViewById(R.id.wp_testresultslistitem_photo);
        previewText = itemView.findViewById(R.id.wp_testresultslistitem_previewbody);
    }

    public void bind(final TestResult result, PatientContext patientContext, int position, final TestResultListener listener) {
        Context context = rootView.getContext();
        // A missing organization counts as not external.
        boolean isExternal = result.getOrganization() != null && result.getOrganization().isExternal();

        // Unread rows use the primary color with bold text, and read rows use the secondary color
        // with normal text.
        @ColorInt int primaryColor = UiUtil.resolveColor(context, android.R.attr.textColorPrimary);
        @ColorInt int secondaryColor = UiUtil.resolveColor(context, android.R.attr.textColorSecondary);

        // position is the adapter position, so with a header at 0 the first result at position 1
        // still shows a separator.
        separator.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

        titleText.setText(result.getName());
        if (result.getRead()) {
            titleText.setTypeface(null, Typeface.NORMAL);
        } else {
            titleText.setTypeface(null, Typeface.BOLD);
        }

        dateText.setText(DateUtil.formatDate(result.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        if (result.getRead()) {
            dateText.setTextColor(secondaryColor);
            dateText.setTypeface(null, Typeface.NORMAL);
        } else {
            dateText.setTextColor(primaryColor);
            dateText.setTypeface(null, Typeface.BOLD);
        }

        if (!StringUtils.isBlank(result.getOrderedBy())) {
            subtitleText.setText(result.getOrderedBy());
        } else {
            // A blank ordering provider falls back to a fixed placeholder string.
            subtitleText.setText(R.string.wp_test_results_no_ordering_provider);
        }
        if (result.getRead()) {
            subtitleText.setTextColor(secondaryColor);
            subtitleText.setTypeface(null, Typeface.NORMAL);
        } else {
            subtitleText.setTextColor(primaryColor);
            subtitleText.setTypeface(null, Typeface.BOLD);
        }

        unreadIndicator.setUnread(!result.getRead());

        // A result without a type falls back to the lab-result indicator style.
        if( result.getResultType() != null ) {
            unreadIndicator.setStyle(result.getResultType().getUnreadIndicatorStyle());
        } else {
            unreadIndicator.setStyle(UnreadIndicatorView.UnreadIndicatorStyle.LAB_RESULT);
        }

        // INVISIBLE rather than GONE keeps the icon's space reserved when the result is normal.
        abnormalIcon.setVisibility(result.getAbnormal() ? View.VISIBLE : View.INVISIBLE);

        if (isExternal) {
            externalIcon.setVisibility(View.VISIBLE);
            // The listener is captured at bind time, and a null listener makes the tap do nothing.
            // Each bind replaces the handler set for the previous row.
            externalIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onExternalDataClick(result);
                    }
                }
            });
        } else {
            externalIcon.setVisibility(View.GONE);
        }

        boolean hasAccess = false;
        // Access is granted only when the detail component is registered and returns
        // ACCESS_ALLOWED. A missing component means no preview.
        ITestResultDetailComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
        if (api != null && api.checkTestResultDetailAccess(patientContext, result.getOrganization()) == ComponentAccessResult.ACCESS_ALLOWED) {
            hasAccess = true;
        }

        // All five conditions must hold: the result is unread, the preview body is not blank,
        // access is allowed, details are not hidden and the result is not external. A read result
        // never previews.
        boolean hasPreview = !result.getRead() && !StringUtils.isBlank(result.getPreviewBody()) && hasAccess && !result.isHideDetails() && !isExternal;
        // The description is built by wrapping. Each later format string takes the text so far as
        // its first argument, adding in turn abnormal, unread, ordering provider, external
        // organization and preview. An unread abnormal result becomes unread(abnormal(name and
        // date)).
        String accessibilityText = context.getString(R.string.wp_test_results_accessibility_name_date, result.getName(), DateUtil.formatDate(result.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        if (result.getAbnormal()) {
            accessibilityText = context.getString(R.string.wp_test_results_accessibility_abnormal, accessibilityText);
        }
        if (!result.getRead()) {
            accessibilityText = context.getString(R.string.wp_test_results_accessibility_unread, accessibilityText);
        }
        if (!StringUtils.isBlank(result.getOrderedBy())) {
            accessibilityText = context.getString(R.string.wp_test_results_accessibility_ordering_provider, accessibilityText, result.getOrderedBy());
        }
        if (isExternal) {
            // getOrganization is non-null here because isExternal already required it.
            accessibilityText = context.getString(R.string.wp_test_results_accessibility_cell_external, accessibilityText, result.getOrganization().getOrganizationName());
        }
        if (hasPreview) {
            accessibilityText = context.getString(R.string.wp_test_results_accessibility_preview_text, accessibilityText, result.getPreviewBody());
        }
        rootView.setContentDescription(accessibilityText);

        if (hasPreview) {
            previewText.setText(result.getPreviewBody());
            previewText.setVisibility(View.VISIBLE);
        } else {
            // Clears stale text from a recycled row before hiding the view.
            previewText.setText("");
            previewText.setVisibility(View.GONE);
        }

        // The photo shows only alongside a visible preview that also has a non-blank preview name.
        boolean hasImage = hasPreview && !StringUtils.isBlank(result.getPreviewName());
        if (hasImage) {
            photo.setVisibility(View.VISIBLE);
            photo.showDefaultImage(result, result.getPreviewName(), patientContext);
        } else {
            photo.setVisibility(View.GONE);
        }
    }

    private final View separator;
    private final UnreadIndicatorView unreadIndicator;
    private final TextView titleText;
    private final ImageView abnormalIcon;
    private final ImageView externalIcon;
    private final TextView subtitleText;
    private final TextView dateText;
    private final View rootView;
    private final ProviderImageView photo;
    private final TextView previewText;
}
