/*
 * Builds a dialog that lists organizations. Each row has an asynchronously loaded round logo, the
 * organization name and status text. The static factories pack the list and the display flags into
 * the fragment's arguments, onCreate reads them back into fields, and onCreateDialog inflates one
 * row per organization. In dedup mode each row shows data freshness; otherwise each row shows an
 * error indicator and error text. The dialog's only button dismisses it.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * Generic Dialog for Listing the Community Organizations
 *
 */
public class H2GDataSourceFragment extends DialogFragment {
    private List<PEOrganizationInfo> organizations;
    private String title;
    private boolean dedupDataSource;
    private boolean showUpToDateString;
    private boolean showOrgErrorText;

    /**
     * The list is cast to ArrayList to be stored as parcelables, so callers must pass an ArrayList
     * of PEOrganizationInfo or the cast throws.
     */
    public static H2GDataSourceFragment newInstanceWithAllOptions(List<PEOrganizationInfo> organizationInfos, String title,
                         boolean isDedupCommunity, boolean shouldShowUpToDate, boolean shouldShowOrgErrorText) {

        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<? extends Parcelable>) organizationInfos);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, isDedupCommunity);
        args.putBoolean(ARG_SHOULD_SHOW_UPTODATE_STRING, shouldShowUpToDate);
        args.putBoolean(ARG_SHOULD_SHOW_ORG_ERROR_TEXT, shouldShowOrgErrorText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The logo loads asynchronously and the image is replaced in the callback. The loaded bitmap
     * is wrapped in a CircularBitmapDrawable that uses the default portrait background colour. On
     * failure the ImageView keeps whatever its layout gave it.
     */
    private void loadOrganizationLogo(PEOrganizationInfo organizationInfo, final ImageView logo){
        final int backgroundColor = getContext().getResources().getColor(R.color.wp_portrait_default_background);
        ImageLoader.load(getContext(), organizationInfo, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable drawable, IImageDataSource dataSource) {
                CircularBitmapDrawable circularBitmapDrawable = new CircularBitmapDrawable(getContext(), drawable.getBitmap(), ' ', backgroundColor, backgroundColor, 1f);
                logo.setImageDrawable(circularBitmapDrawable);
            }

            @Override
            public void onLoadFailed(IImageDataSource dataSource) {
            }
        });
    }

    /**
     * Maps the integer link status stored on an organization to named states. Only
     * MissingDataDueToInactiveAccount changes what this dialog shows.
     */
    private enum CommunityLinkStatus {
        Blank( 0),
        /// Connection is good
        Success( 1),
        /// Attempting to request a Session Token
        SessionTokenRequested( 2),
        /// Session Token obtained
        SessionTokenObtained( 3),
        /// Session Token unsuccessful / transaction failed
        SessionTokenFailed( 4),
        /// Service Ticket obtained
        TicketObtained( 5),
        /// Service Ticket unsuccessful / transaction failed
        TicketFailed( 6),
        /// Data Request transaction failed
        DataRequestFailed( 7),
        /// Community source with no data because user's account is not active.
        MissingDataDueToInactiveAccount( 1000);

        private int _value;

        CommunityLinkStatus(int value) {
            this._value = value;
        }

        /**
         * Method to convert from int type to enum
         */
        public static CommunityLinkStatus getEnum(int value) {
            // Linear search by code. Example: 1000 returns MissingDataDueToInactiveAccount, and an
            // unknown code such as 42 returns Blank.
            for (CommunityLinkStatus e : CommunityLinkStatus.values()) {
                if(e._value == value){
                    return e;
                }
            }
            return CommunityLinkStatus.Blank;
        }

        /**
         * Method to get the value of enum instance
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Bundle keys shared by the factory methods and onCreate.
     */
    static final String ARG_ORGINFO = "ARG_ORGINFO";
    static final String ARG_TITLE = "ARG_TITLE";
    static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";
    static final String ARG_SHOULD_SHOW_UPTODATE_STRING = "ARG_SHOULD_SHOW_UPTODATE_STRING";
    static final String ARG_SHOULD_SHOW_ORG_ERROR_TEXT = "ARG_SHOULD_SHOW_ORG_ERROR_TEXT";

    /**
     * Shows the up-to-date text and the organization error text by default.
     */
    public static H2GDataSourceFragment newInstance(List<PEOrganizationInfo> organizationInfos, String title,
                                                    boolean isDedupCommunity){
        return newInstanceShowingUpToDate(organizationInfos, title, isDedupCommunity, true);
    }

    /**
     * Always enables the organization error text.
     */
    public static H2GDataSourceFragment newInstanceShowingUpToDate(List<PEOrganizationInfo> organizationInfos, String title,
                                                                   boolean isDedupCommunity, boolean shouldShowUpToDateString) {

        return newInstanceWithAllOptions(organizationInfos, title, isDedupCommunity, shouldShowUpToDateString, true);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every setting comes only from the arguments, which survive fragment recreation, so a
        // recreated dialog gets the same list and flags. Without arguments the fields keep their
        // default values.
        Bundle args = getArguments();
        if(args != null){
            organizations = args.getParcelableArrayList(ARG_ORGINFO);
            title = args.getString(ARG_TITLE);
            dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
            showUpToDateString = args.getBoolean(ARG_SHOULD_SHOW_UPTODATE_STRING);
            showOrgErrorText = args.getBoolean(ARG_SHOULD_SHOW_ORG_ERROR_TEXT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog supplies the container through setView.
        View big_view = inflater.inflate(R.layout.wp_h2g_datasource_fragment, null);

        TextView titleView = big_view.findViewById(R.id.wp_community_datasource_title);
        titleView.setText(title);

        LinearLayout listRoot = big_view.findViewById(R.id.wp_community_datasource_listroot);

        for(PEOrganizationInfo organizationInfo : organizations){
            // Inflated with attachToRoot false so the row takes listRoot's layout params; it is
            // added to listRoot explicitly at the end of the loop.
            LinearLayout item = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_h2g_datasource_item,listRoot,false);
            ImageView logo = item.findViewById(R.id.wp_community_datasource_logo);
            loadOrganizationLogo(organizationInfo,logo);
            TextView name = item.findViewById(R.id.wp_community_datasource_name);
            String orgName = organizationInfo.getOrganizationName();

            Date lastRefresh = organizationInfo.getLastRefreshDate();
            // In dedup mode only Dxr links report freshness. Dxr with a refresh date gives the
            // last-refresh text with a long-month date, Dxr without one gives the
            // missing/out-of-date text, and any other link type gives the up-to-date text or, if
            // that is disabled, an empty string after the newline.
            if (dedupDataSource) {
                String dedupText = "";
                if (organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()) {
                    if (lastRefresh != null) {
                        String postGiggleDateStr = DateUtil.formatDate(lastRefresh, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
                        dedupText = getString(R.string.wp_community_organization_last_refresh_date, postGiggleDateStr);
                    } else {
                        dedupText = getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                } else if (showUpToDateString) {
                    dedupText = getString(R.string.wp_community_organization_up_to_date);
                }

                name.setText(orgName+"\n"+dedupText);
            } else {
                // Outside dedup mode every row shows an error indicator. An inactive account gets
                // the inactive-account text and the broken-link badge, with the indicator left
                // where the layout puts it. Every other status gets the yield icon, optionally the
                // generic connection-error text, and the indicator is moved to the top of the
                // logo.
                ImageView errorIndicator = item.findViewById(R.id.wp_community_datasource_error_indicator);
                int errorImage = R.drawable.yield_yellow;
                //Inactive account error
                if(organizationInfo.getLinkStatus() == CommunityLinkStatus.MissingDataDueToInactiveAccount.getValue()){
                    orgName = getString(R.string.wp_community_inactive_account_error,orgName);
                    errorImage = R.drawable.wp_brokenlink_badge;
                } else {
                    if (showOrgErrorText) {
                        orgName = getString(R.string.wp_community_generic_connection_error, orgName);
                    }
                    //Move indicator to the top of the logo
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)errorIndicator.getLayoutParams();
                    // The ALIGN_BOTTOM rule is removed so it does not conflict with the new
                    // ALIGN_TOP rule.
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorIndicator.setLayoutParams(params);
                }
                errorIndicator.setImageResource(errorImage);
                errorIndicator.setVisibility(View.VISIBLE);
                name.setText(orgName);
            }

            listRoot.addView(item);
        }

        // The OK button's listener only dismisses the dialog; nothing is reported back to the
        // caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(big_view);

        return builder.create();
    }
}
