/*
 * Shows a dialog that lists message viewers and returns the checked ones to the hosting activity.
 * newInstance packs the full list, the initially selected list and the confidentiality type code
 * into the fragment arguments. onCreateDialog unpacks them, builds one boolean per displayable
 * viewer and shows either a plain list (setting NO) or a multi-choice list with a locked first
 * row. Taps flip the shared flag array, which the adapter reads on each redraw. Pressing OK
 * collects the flagged viewers in display order and passes them to the activity, which onAttach
 * requires to implement the listener interface.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * An alert dialog fragment that allows users to select message viewers from a list.
 */
public class MessageViewersDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; it receives the selected viewers when OK is pressed.
     */
    public interface OnViewersSelectedListener {
        void onViewersSelected(ArrayList<MessageViewer> selectedViewers);
    }

    private CharSequence[] viewerNames;
    private ArrayList<MessageViewer> displayableViewers;
    /**
     * Parallel to displayableViewers: selectedFlags[i] is the checked state of
     * displayableViewers.get(i), so both always have the same length.
     */
    private boolean[] selectedFlags;
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;

    // computeSelectedFlags builds a boolean[] that specifies whether each displayable viewer is marked as selected
    private boolean[] computeSelectedFlags(ArrayList<MessageViewer> selectedViewers, ArrayList<MessageViewer> displayableViewers) {
        boolean[] flags = new boolean[displayableViewers.size()];

        for (int i = 0; i < displayableViewers.size(); i++) {
            // Membership uses contains and so MessageViewer equality; for example, displayable [A,
            // B, C] and selected [C] give [false, false, true], and selected viewers not in the
            // displayable list are dropped.
            flags[i] = selectedViewers.contains(displayableViewers.get(i));
        }

        return flags;
    }

    // collectSelectedViewers iterates over the selectedFlags and collects all selected viewers
    // from the list of displayableViewers
    private ArrayList<MessageViewer> collectSelectedViewers() {
        ArrayList<MessageViewer> selectedViewers = new ArrayList<>();
        // The result follows display order, not the original selection order; flags [true, false,
        // true] over [A, B, C] give [A, C].
        for (int i = 0; i < displayableViewers.size(); i++) {
            if(!selectedFlags[i]) {
                continue;
            }

            selectedViewers.add(displayableViewers.get(i));
        }

        return selectedViewers;
    }

    public static MessageViewersDialogFragment newInstance(ArrayList<MessageViewer> displayableViewers,
                                                           ArrayList<MessageViewer> selectedViewers,
                                                           GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting) {
        MessageViewersDialogFragment dialog = new MessageViewersDialogFragment();

        Bundle data = new Bundle();
        data.putParcelableArrayList("displayableViewers", displayableViewers);
        data.putParcelableArrayList("selectedViewers", selectedViewers);
        // The confidentiality setting is stored as its int type code and turned back into the enum
        // in onCreateDialog.
        data.putInt("confidentialitySetting", confidentialitySetting.getType());

        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        // A host without the interface fails here at attach time with ClassCastException, which
        // lets the OK handler cast the activity later.
        if (!(context instanceof OnViewersSelectedListener)) {
            throw new ClassCastException(context.toString() + " must implement " +
                    OnViewersSelectedListener.class.getName());
        }
        OnViewersSelectedListener listener = (OnViewersSelectedListener) context;

        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are reread each time the dialog is created, so a recreated dialog rebuilds its
        // flags from the original selection and loses earlier toggles.
        displayableViewers = getArguments().getParcelableArrayList("displayableViewers");
        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(getArguments().getInt("confidentialitySetting"));

        selectedFlags = computeSelectedFlags(getArguments().getParcelableArrayList("selectedViewers"), displayableViewers);
        viewerNames = MessageViewerFormatter.getViewerNames(displayableViewers);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        if (confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.NO) {
            // User is not allowed to select any viewers
            dialogBuilder.setTitle(getString(R.string.wp_messages_viewers_title_non_selectable));
            // Rows are shown as a plain list with no check boxes, and the flags stay as computed
            // from the initial selection.
            dialogBuilder.setItems(viewerNames, null);
        } else {
            dialogBuilder.setTitle(getString(R.string.wp_message_viewers_alert_title));

            ListView viewerList = new ListView(getActivity());
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                    android.R.layout.simple_list_item_multiple_choice, viewerNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CheckedTextView v;

                    // A new row is inflated and its text1 CheckedTextView is used as the row view;
                    // a recycled row is cast straight back to that type.
                    if (convertView == null) {
                        v = (CheckedTextView) getActivity().getLayoutInflater()
                                .inflate(android.R.layout.simple_list_item_multiple_choice, null).findViewById(android.R.id.text1);
                    } else {
                        v = (CheckedTextView) convertView;
                    }

                    // The first row is drawn disabled, matching the click handler that ignores
                    // position 0.
                    if(position == 0) {
                        v.setEnabled(false);
                    } else {
                        v.setEnabled(true);
                    }

                    v.setText(viewerNames[position]);
                    v.setChecked(selectedFlags[position]);

                    return v;
                }
            };
            viewerList.setAdapter(adapter);

            viewerList.setOnItemClickListener((parent, view, position, id) -> {
                if (position == 0) {
                    // The first entry cannot be toggled
                    return;
                }

                view.setSelected(!selectedFlags[position]);
                selectedFlags[position] = !selectedFlags[position];

                // Redrawing makes getView call setChecked from the updated flags, which keeps the
                // check marks and the array in step.
                adapter.notifyDataSetChanged();
            });

            dialogBuilder.setView(viewerList);
        }

        dialogBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on the host activity being the listener, as onAttach checked.
                OnViewersSelectedListener listener = (OnViewersSelectedListener)getActivity();
                listener.onViewersSelected(collectSelectedViewers());
                dismiss();
            }
        });

        return dialogBuilder.create();
    }
}
