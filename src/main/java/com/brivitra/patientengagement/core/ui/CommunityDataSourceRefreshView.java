package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * View to be displayed across the top of fragments whose data is supplied from a community source.
 * This view will indicate whether the data is out of date, whether it is being updated and if there is an error.
 *
 */
public class CommunityDataSourceRefreshView extends FrameLayout {

    /**
     * The status of the component to update to.
     */
    public enum CommunityDataRefreshStatus {
        /** This will use the normal coloring scheme*/
        NORMAL,

        /**
         * The data is being updated and will provide the user a relevant message if updating/synching the data fails.
         */
        LOADING,

        /**
         * There is an error and will provide the user a relevant message if the operation fails.
         */
        ERROR,
    }

    /**
     * Called when the banner is tapped, once bind has set a delegate.
     */
    public interface IOnRefreshBannerTappedDelegate{
        void onBannerTapped();
    }

    private View banner;
    private ImageView icon;
    private TextView bannerText;

    private boolean configured;
    private IOnRefreshBannerTappedDelegate tapDelegate;

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CommunityDataSourceRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        // Inflated without a parent, so the root's own layout params from the XML are not applied
        // when it is added here.
        LinearLayout containerView = (LinearLayout)FrameLayout.inflate(getContext(), R.layout.wp_community_datasource_refresh, null);
        addView(containerView);


        banner = containerView.findViewById(R.id.wp_h2g_refresh_banner);
        icon = containerView.findViewById(R.id.wp_h2g_refresh_icon);
        bannerText = containerView.findViewById(R.id.wp_h2g_refresh_banner_text);
    }

    /**
     * Gets whether a call to {@link #bind(Context, IOnRefreshBannerTappedDelegate)} has been made.
     * @return True if a call to bind has been made, false otherwise.
     */
    public boolean isConfigured() {
        return this.configured;
    }


    /**
     * Binds this view component and performs any setup.
     *
     * @param context The context.
     */
    public void bind(Context context, IOnRefreshBannerTappedDelegate tapDelegate) {
        // With no theme available, the banner and icon keep their colors from the layout.
        IPETheme theme = ContextProvider.getTheme();
        if(theme != null){
            this.banner.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
            // Tints the icon's drawable in place, which affects any other users of the same
            // drawable instance.
            UiUtil.tintDrawable(this.icon.getDrawable(), theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        }
        this.tapDelegate = tapDelegate;
        // The delegate is read when tapped, so calling bind again replaces it; a null delegate
        // makes taps do nothing.
        this.setOnClickListener(v -> {
            if(this.tapDelegate == null){
                return;
            }
            this.tapDelegate.onBannerTapped();
        });
        this.configured = true;
    }

    /**
     * Updates this component with the correct status and resource message to display.
     *
     * @param organizationName the name of the organization to be used in the message.
     * @param resource the id of the resource to be used in the message.
     * @param status the status of the component to update to.  Determines the type of message to display as well as any coloring.
     */
    public void updateStatus(String organizationName, int resource, CommunityDataRefreshStatus status) {
        // The text color is reset first, so a banner that showed an error returns to normal colors
        // when the status changes.
        String message; //The message to show in the textview.

        //Reset to the default text color before applying the status
        this.bannerText.setTextColor(getResources().getColor(R.color.wp_Black));

        switch (status) {
            case ERROR:
                message = getContext().getString(R.string.wp_community_data_has_error);

                //Set the banner color for error
                this.bannerText.setTextColor(getResources().getColor(R.color.wp_ErrorTextColor));
                break;
            case LOADING:
                message = getContext().getString(R.string.wp_community_data_is_updating);

                break;
            default:
                //Update status not supplied, update the text to be the one resolved by the resource
                message = getContext().getString(resource, organizationName);
                break;
        }

        this.bannerText.setText(message);
    }

    /**
     * Updates this component's display message with the relevant out of date messaging.
     * @param organizationName the name of the organization to use in the message.
     * @param status the status to update to.  This determines the message and its coloring.
     *
     */
    public void updateOutOfDateStatus(String organizationName, CommunityDataRefreshStatus status) {
        updateStatus(organizationName, R.string.wp_community_organization_out_of_date_warning, status);
    }
}
