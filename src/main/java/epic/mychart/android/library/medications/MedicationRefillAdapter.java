/*
 * Shows medications that can be refilled as rows with a selection checkbox, a name, a common name,
 * refill text and an optional comment for each medication. getView inflates or reuses a row, keeps
 * its views in a MedicationRefillViewHolder stored as the row's tag, and binds it from the refill
 * at that position. When the MED_LEVEL_COMMENTS feature is on, a selected row shows a comment
 * button that opens showCommentDialog. Accepting the dialog passes the typed text to saveComment,
 * which writes it to the refill's detail and updates that holder's button label and comment line.
 */
package epic.mychart.android.library.medications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.MaxLengthToastFilter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;

public class MedicationRefillAdapter extends ArrayAdapter<MedicationForRefill>{

    /**
     * The same list handed to the superclass; getView reads each row's refill from here by
     * position.
     */
    private final ArrayList<MedicationForRefill> refills;
    private final Context context;

    public MedicationRefillAdapter(final Context context, final int resourceId, final ArrayList<MedicationForRefill> refills) {
        super(context, resourceId, refills);
        this.refills = refills;
        this.context = context;
    }

    private void showCommentDialog(final MedicationRefillViewHolder holder, final MedicationForRefill refill) {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.wp_med_refill_comment_popup, null);
        final EditText commentEntry = v.findViewById(R.id.medicationrefill_commententry);
        // Entry is limited to the characters CharacterSetInputFilter allows and capped at 500,
        // with the length filter given a message that states that limit.
        commentEntry.setFilters(new InputFilter[]{new CharacterSetInputFilter(this.context),
                new MaxLengthToastFilter(this.context, 500, this.context.getString(R.string.wp_medicationrefill_refillCommentsMaxlength, String.valueOf(500)))});
        AlertDialog.Builder popup = new AlertDialog.Builder(this.context);
        // The title names the product. The negative button has no listener, so cancelling leaves
        // the refill's detail as it was.
        popup.setTitle(this.context.getString(R.string.wp_medicationrefill_addCommentPopupTitle, refill.getProductName(this.context)))
                .setView(v)
                .setPositiveButton(R.string.wp_medicationrefill_addCommentPopupAcceptButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveComment(holder, refill, commentEntry.getText().toString());
                    }
                })
                .setNegativeButton(R.string.wp_medicationrefill_addCommentPopupDismissButtonLabel, null);

        popup.create().show();

        // Any saved comment is filled in so the dialog edits it rather than starting blank.
        if(!StringUtilities.isEmpty(refill.getDetail())) {
            commentEntry.setText(refill.getDetail());
        }


        // Show keyboard
        commentEntry.requestFocus();
        InputMethodManager mgr = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(commentEntry, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A non-blank comment is stored, the button switches to the edit label and the formatted
     * comment is shown. A blank or whitespace-only comment sets the detail to "" and hides the
     * comment line, so saving nothing removes a comment. A null refill changes nothing.
     */
    private void saveComment(final MedicationRefillViewHolder holder, final MedicationForRefill refill,  final String comment) {
        if(refill != null) {
            if(!StringUtils.isBlank(comment)) {
                refill.setDetail(comment);
                holder.addCommentButton.setText(R.string.wp_medicationrefill_editCommentButtonLabel);
                holder.commentText.setText(MedicationRefillAdapter.this.context.getString(R.string.wp_medicationrefill_commentText, refill.getDetail()));
                holder.commentText.setVisibility(View.VISIBLE);
            }
            else {
                refill.setDetail("");
                holder.addCommentButton.setText(R.string.wp_medicationrefill_addCommentButtonLabel);
                holder.commentText.setVisibility(View.GONE);
                holder.commentText.setText("");
            }
        }


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final MedicationRefillViewHolder holder;

        // A new row is inflated and its views are looked up once. A reused row gets its holder
        // back from the tag, so each view below must be set again on every bind, or it would keep
        // another position's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.wp_med_refill_row, parent, false);

            holder = new MedicationRefillViewHolder();
            holder.nameText = v.findViewById(R.id.medicationrefillrow_text);
            holder.detailText = v.findViewById(R.id.medicationrefillrow_detailedText);
            holder.refillsRemainingText = v.findViewById(R.id.medicationrefillrow_refillsRemaining);
            holder.selectCheckBox = v.findViewById(R.id.medicationrefillrow_selectCheckBox);
            holder.addCommentButton = v.findViewById(R.id.medicationrefillrow_addCommentButton);
            holder.commentText = v.findViewById(R.id.medicationrefillrow_enteredCommentText);

            v.setTag(holder);

        }
        else {
            v = convertView;
            holder = (MedicationRefillViewHolder)convertView.getTag();
        }

        // The button colour comes from the current theme's bar tint and is applied on every bind.
        holder.addCommentButton.setTextColor(ContextProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));

        final MedicationForRefill refill = this.refills.get(position);

        holder.nameText.setText(refill.getProductName(getContext()));

        // A blank common name or refill text hides that line, so a reused row never shows an
        // earlier refill's value.
        if(!StringUtils.isBlank(refill.getCommonName())) {
            holder.detailText.setVisibility(View.VISIBLE);
            holder.detailText.setText(refill.getCommonName());
        }
        else {
            holder.detailText.setVisibility(View.GONE);
        }

        if(!StringUtils.isBlank(refill.getRefillText())){
            holder.refillsRemainingText.setVisibility(View.VISIBLE);
            holder.refillsRemainingText.setText(refill.getRefillText());
        }
        else{
            holder.refillsRemainingText.setVisibility(View.GONE);
        }

        // The checkbox only shows the refill's selected state; this adapter sets no listener on
        // it.
        holder.selectCheckBox.setChecked(refill.isSelected());

        //Only show comment option functionality if the feature is available
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS)) {
            // The listener is replaced on every bind so it captures this row's current holder and
            // refill.
            holder.addCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog(holder, refill);
                }
            });

            // Comment controls appear only for selected refills. For example, a selected refill
            // whose detail is "take at night" gets the edit label and the formatted comment. An
            // unselected refill falls back to the add label with both controls hidden, but its
            // stored detail is kept.
            if (refill.isSelected()) {
                holder.addCommentButton.setVisibility(View.VISIBLE);
                if (!StringUtilities.isEmpty(refill.getDetail())) {
                    holder.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_editCommentButtonLabel));
                    holder.commentText.setText(getContext().getString(R.string.wp_medicationrefill_commentText, refill.getDetail()));
                    holder.commentText.setVisibility(View.VISIBLE);

                } else {
                    holder.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                    holder.commentText.setVisibility(View.GONE);

                }
            } else {
                holder.addCommentButton.setText(getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                holder.commentText.setVisibility(View.GONE);
                holder.addCommentButton.setVisibility(View.GONE);
            }
        }else{
            holder.commentText.setVisibility(View.GONE);
            holder.addCommentButton.setVisibility(View.GONE);
        }

        // The button is tagged with its position on every bind, whether or not the comment feature
        // is on.
        holder.addCommentButton.setTag(Integer.valueOf(position));

        return v;
    }

    static class MedicationRefillViewHolder{
        TextView nameText;
        TextView detailText;
        TextView refillsRemainingText;
        TextView commentText;
        TextView addCommentButton;
        CheckBox selectCheckBox;
    }

}
