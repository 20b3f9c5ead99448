/*
 * Shows a dialog that lists organizations, each row with a logo and a name, and reports the tapped
 * one to a listener. newInstance packs the list and title into fragment arguments, onCreate
 * unpacks them into fields, and onCreateDialog builds one row per organization from those fields,
 * so the arguments must be set before the fragment is created. The listener is held only in a
 * field set through setListener, and with none set, taps do nothing. A cancel button closes the
 * dialog without reporting a selection.
 */
package epic.mychart.android.library.community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment to select an organization from a list, with Org icons
 */
public class OrganizationPickerDialogFragment extends DialogFragment {

    /*** State Variables ***/
    private List<OrganizationInfo> organizations;
    private String title;

    // Listener
    private OnOrganizationSelectedListener listener;

    /**
     * Callback for a tapped row; it receives the element of the argument list at that row's index.
     */
    public interface OnOrganizationSelectedListener {
        void onOrganizationSelected(OrganizationInfo orgInfo);
    }

    /**
     * The selection listener under the name and method the message list uses; a selection is
     * passed on to onSelection.
     */
    public interface OrganizationSelectedListener extends OnOrganizationSelectedListener {
        void onSelection(OrganizationInfo orgInfo);

        /**
         * Default bridge so an OrganizationSelectedListener can be passed to setListener and still
         * receive taps through onSelection.
         */
        @Override
        default void onOrganizationSelected(OrganizationInfo orgInfo) {
            onSelection(orgInfo);
        }
    }

    public static OrganizationPickerDialogFragment newInstance(List<OrganizationInfo> orgInfo, String title) {
        Bundle args = new Bundle();
        // The cast requires the caller's list to be an ArrayList, and these keys must match the
        // ones read back in onCreate.
        args.putParcelableArrayList("ARG_ORGINFO", (ArrayList<? extends Parcelable>) orgInfo);
        args.putString("ARG_TITLE", title);
        OrganizationPickerDialogFragment fragment = new OrganizationPickerDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(OnOrganizationSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Reading from the arguments rather than keeping the caller's references lets the list and
        // title be rebuilt when the system recreates the fragment from its saved arguments.
        if (arguments != null) {
            organizations = arguments.getParcelableArrayList("ARG_ORGINFO");
            title = arguments.getString("ARG_TITLE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);
        TextView titleTextView = headerView.findViewById(R.id.wp_community_datasource_title);
        titleTextView.setText(title);

        LinearLayout root = headerView.findViewById(R.id.wp_community_datasource_listroot);
        for (int i = 0; i < organizations.size(); i++) {
            LinearLayout orgRow = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, root, false /*attachToRoot*/);
            // The row's index is stored as its tag so the click handler can look the organization
            // up again; for the third row the tag is 2, and a tap passes organizations.get(2).
            orgRow.setTag(i);

            ImageView imageView = orgRow.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtil.loadOrganizationImage(getContext(), organizations.get(i), imageView);

            TextView tv = orgRow.findViewById(R.id.wp_community_datasource_name);
            tv.setText(organizations.get(i).getOrganizationName());
            orgRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only calls the listener; nothing here dismisses the dialog.
                    if (listener != null) {
                        listener.onOrganizationSelected(organizations.get((int) v.getTag()));
                    }
                }
            });

            root.addView(orgRow);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button carries the cancel label and only dismisses, so no organization is
        // reported through it.
        builder.setPositiveButton(R.string.wp_generic_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setView(headerView);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
