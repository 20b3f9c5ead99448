package epic.mychart.android.library.community2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows one row per organization, either with its data freshness (dedup mode) or with a connection
 * error badge and message (default mode).
 */
public class CommunityDataSourceDialogFragment extends DialogFragment
{
    private List<OrganizationInfo> organizations;
    private String title;
    private boolean dedupDataSource;

    public CommunityDataSourceDialogFragment()
    {
        super();
    }

    public static CommunityDataSourceDialogFragment newInstance(List<OrganizationInfo> organizations, String title)
    {
        return newInstanceWithDedup(organizations,  title, false);
    }

    /**
     * The list is cast to ArrayList before storing, so callers must pass an ArrayList; any other
     * List type throws ClassCastException here.
     */
    public static CommunityDataSourceDialogFragment newInstanceWithDedup(List<OrganizationInfo> organizations,  String title, boolean dedupDataSource)
    {
        CommunityDataSourceDialogFragment fragment = new CommunityDataSourceDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("ARG_ORGINFO", (ArrayList<? extends Parcelable>)organizations); 
        args.putString("ARG_TITLE", title); 
        args.putBoolean("ARG_DEDUP_DATA_SOURCE", dedupDataSource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null)
        {
            // Fields are filled only from arguments; with no arguments set, organizations stays
            // null and the loop in onCreateDialog throws.
            this.organizations = args.getParcelableArrayList("ARG_ORGINFO");
            this.title = args.getString("ARG_TITLE");
            this.dedupDataSource = args.getBoolean("ARG_DEDUP_DATA_SOURCE");
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // create the dialog view
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);

        // assign the title of the dialog
        TextView titleLabel = dialogView.findViewById(R.id.wp_community_datasource_title);
        titleLabel.setText(this.title);

        LinearLayout listRoot = dialogView.findViewById(R.id.wp_community_datasource_listroot);

        // go through our list of organizations and generate the views for the items 
        for(OrganizationInfo organizationInfo: this.organizations)
        {
            // get the item view
            LinearLayout itemView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, listRoot, false);

            // grab the views and load the image and title
            ImageView logo = itemView.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtil.loadOrganizationImage(getActivity(), organizationInfo, logo);

            TextView title = itemView.findViewById(R.id.wp_community_datasource_name);
            String orgName = organizationInfo.getOrganizationName();
            Date lastRefreshDate = organizationInfo.getLastRefreshDate();

            // check to see if we are using a dedup resource
            if (this.dedupDataSource)
            {
                // The organization name is always the first line; the status text is appended on a
                // second line.
                String lastRefreshLabel = orgName;

                // make sure we update the last refresh date label for this org
                if (organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr)
                {
                    if (lastRefreshDate != null)
                    {
                        // A Dxr organization with a known refresh date shows it in the long date
                        // format.
                        lastRefreshLabel += "\n" + getString(R.string.wp_community_organization_last_refresh_date, DateUtil.formatDateOfType(getActivity(), lastRefreshDate, DateUtil.DateFormatType.LONG));
                    }
                    else
                    {
                        // A Dxr organization without a refresh date is shown as out of date.
                        lastRefreshLabel += "\n" + getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                }
                else
                {
                    lastRefreshLabel += "\n" + getString(R.string.wp_community_organization_up_to_date);
                }

                // assign the last refresh label to our title now
                title.setText(lastRefreshLabel);
            }
            else
            {
                // assign the title of the hospital
                String connectionErrorText;
                // In default mode every row shows an error badge and message; there is no
                // error-free row.
                int errorImgResourceId;

                // load badge
                ImageView errorImage = itemView.findViewById(R.id.wp_community_datasource_error_indicator);

                // determine if this is an inactive account error or not
                if (organizationInfo.getLinkStatus() == CommunityUtil.CommunityLinkStatus.MissingDataDueToInactiveAccount)
                {
                    // determine what kind of connection error we have
                    connectionErrorText = getString(R.string.wp_community_inactive_account_error, orgName);
                    // Inactive accounts get the broken-link badge and keep the layout's default
                    // badge alignment.
                    errorImgResourceId = R.drawable.wp_brokenlink_badge;
                }
                else
                {
                    // we have a generic connection error
                    connectionErrorText = getString(R.string.wp_community_generic_connection_error, orgName);
                    // All other link statuses fall through to the generic error text and the
                    // yellow badge.
                    errorImgResourceId = R.drawable.yield_yellow;

                    // since we are showing the organization details under the organization name,
                    // make sure we center the error image to the top of where the logo is (to center it)
                    RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams)errorImage.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    // ALIGN_BOTTOM is removed so it does not conflict with the new ALIGN_TOP rule.
                    layoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    errorImage.setLayoutParams(layoutParams);
                }

                // make sure we load the correct image and make it visible
                errorImage.setImageResource(errorImgResourceId);
                errorImage.setVisibility(View.VISIBLE);

                // assign the connection error label text to the title text view
                title.setText(connectionErrorText);
            }

            // add to the list view
            listRoot.addView(itemView);
        }

        // make the the alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The single button only dismisses; the dialog reports no result to its host.
        dialogBuilder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> dialog.dismiss());
        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }
}
