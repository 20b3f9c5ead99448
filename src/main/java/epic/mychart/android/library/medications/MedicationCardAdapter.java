/*
 * Binds each Medication in the list to a card row showing its name, subtext, refill line,
 * instructions or warnings, and a refill action button. createHolder looks up a row's child views
 * once and styles the button; bindHolder fills them for each position, using the MedicationText
 * helpers for the text. The patient access captured at construction, together with the hideActions
 * and showRefillButton switches, decides whether refill actions appear. Tapping the button stores
 * the adapter's whole list in Session and opens MedRefillListActivity with the tapped medication
 * as an extra.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseListAdapter;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;
import java.util.List;

class MedicationCardAdapter extends BaseListAdapter<Medication> {
    /**
     * The same list given to the base adapter; the click handler hands all of it to Session, not
     * just the tapped item.
     */
    private List<Medication> medications;
    /**
     * Read once when the adapter is built, so a later change to the admitted state is not seen by
     * rows bound afterwards.
     */
    private PatientAccess patientAccess;
    /**
     * Caller's switch for the refill action button; it is checked together with canRefill,
     * admission and hideActions.
     */
    private final boolean showRefillButton;
    /**
     * When true, no refill status is bound, the button stays hidden and the refill text takes the
     * dosage text's color.
     */
    private final boolean hideActions;

    MedicationCardAdapter(Context context, List<Medication> list, boolean showRefillButton, boolean hideActions) {
        super(context, R.layout.wp_med_card, list);
        this.showRefillButton = showRefillButton;
        this.medications = list;
        this.patientAccess = Session.getCurrentPatientAccess();
        this.hideActions = hideActions;
    }

    /**
     * Builds the warning icon's content description, with the duplicate flag taking priority over
     * the future date and an empty string when neither holds. bindHolder passes the medication's
     * pending-update flag as the second argument.
     */
    private String getWarningText(boolean futureStartDate, boolean possibleDuplicate, Date startDate) {
        if (possibleDuplicate) {
            return context.getString(R.string.wp_medications_pendinghhupatecondesc);
        } else if (futureStartDate) {
            return context.getString(R.string.wp_medications_futurestartdatecondesc, DateUtil.formatDateOfType(context, startDate, DateUtil.DateFormatType.LONG));
        } else {
            return "";
        }
    }

    @Override
    protected Object createHolder(View view) {
        // A holder already stored in the view's tag is returned as is; only when there is none are
        // the child views looked up.
        MedicationCardViewHolder viewHolder = (MedicationCardViewHolder) view.getTag();

        if (viewHolder == null) {
            viewHolder = new MedicationCardViewHolder();
            viewHolder.infoIcon = view.findViewById(R.id.wp_medicationitem_infoicon);
            viewHolder.medNameText = view.findViewById(R.id.wp_medicationitem_mednametext);
            viewHolder.dosageText = view.findViewById(R.id.wp_medicationitem_meddosagetext);
            viewHolder.refillText = view.findViewById(R.id.wp_medicationitem_medrefilltext);
            viewHolder.instructionText = view.findViewById(R.id.wp_medicationitem_instructiontext);

            viewHolder.actionButton = view.findViewById(R.id.wp_medicationitem_button);

            // The button label does not depend on the medication, so it is set once when the
            // holder is built rather than on every bind.
            TextView buttonText = viewHolder.actionButton.findViewById(R.id.wp_medicationitem_buttontext);
            buttonText.setText(CustomStrings.lookupString(buttonText.getContext(), CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION_SINGLE));

            IPETheme theme = ContextProvider.getTheme();
            // With no theme the button keeps its layout color and untinted icon.
            if (theme != null) {
                buttonText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

                ImageView buttonIcon = viewHolder.actionButton.findViewById(R.id.wp_medicationitem_buttonicon);
                Drawable drawable = buttonIcon.getDrawable();
                UiUtil.tintDrawableWithTheme(getContext(), drawable);
            }
        }
        return viewHolder;
    }

    @Override
    protected void bindHolder(int position, final Medication medication, Object viewHolder, final Context context) {
        MedicationCardViewHolder holder = (MedicationCardViewHolder) viewHolder;

        // The listener is replaced on every bind so a recycled row opens the refill page for the
        // medication now shown, not one bound earlier.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.setMedications(medications);
                Intent refillPage = new Intent(context, MedRefillListActivity.class);
                refillPage.putExtra("SelectMedication", medication);
                context.startActivity(refillPage);
            }
        });

        holder.medNameText.setText(MedicationText.getDisplayName(medication, context));

        boolean shouldShowFutureMedAlert = false;

        // The alert is skipped for medications flagged to ignore the start date or with no start
        // date; otherwise it compares with the time of binding, so a start date of tomorrow sets
        // it and yesterday's does not.
        if (!medication.isIgnoreFutureStartDate() && medication.getStartDate() != null) {
            Date now = new Date();
            shouldShowFutureMedAlert = medication.getStartDate().after(now);
        }

        String subText = MedicationText.getSubtext(medication, this.context);
        if (!StringUtilities.isEmpty(subText)) {
            holder.dosageText.setText(subText);
            holder.dosageText.setVisibility(View.VISIBLE);
        } else {
            holder.dosageText.setVisibility(View.GONE);
        }

        boolean didConfigRefillButton = false;
        // Refill status is bound only for a patient who is not admitted and when actions are not
        // hidden; a true result means bindRefillButton put text into refillText.
        if (patientAccess == null || !patientAccess.isAdmitted()) {
            if (!hideActions) {
                didConfigRefillButton = MedicationText.bindRefillButton(holder.refillText, medication, false, context, hideActions);
            }
        }

        // Without bound status text, the plain refill text is shown instead, colored neutral when
        // admitted or hidden, with the refill color while refills remain and the prescription is
        // unexpired or has no expiration date, and otherwise with the notification color, so "0"
        // refills shows as a notification.
        if (!didConfigRefillButton) {
            String refillText = MedicationText.getRefillText(medication, this.context);
            if (!StringUtilities.isEmpty(refillText)) {
                holder.refillText.setText(refillText);
                if ((patientAccess != null && patientAccess.isAdmitted()) || hideActions) {
                    holder.refillText.setTextColor(holder.dosageText.getCurrentTextColor());
                } else if (!MedicationText.hasNoRefillsRemaining(medication)
                        && (!medication.isExpired() || medication.getExpirationDate() == null)) {
                    holder.refillText.setTextColor(AndroidCompat.getColorCompat(this.context, R.color.wp_refilltextcolor));
                } else {
                    holder.refillText.setTextColor(AndroidCompat.getColorCompat(this.context, R.color.wp_notification));
                }

                holder.refillText.setVisibility(View.VISIBLE);
            } else {
                holder.refillText.setVisibility(View.GONE);
            }
        } else {
            // The status text is already set; the view is made visible in case a recycled row had
            // it hidden.
            holder.refillText.setVisibility(View.VISIBLE);
        }

        // Reset on every bind because rows are recycled; the branches below decide what it shows.
        holder.instructionText.setVisibility(View.GONE);

        // The normal case, with no pending update, no future start and no duplicate flag.
        if (!medication.isPendingUpdate() && !shouldShowFutureMedAlert && !medication.isPossibleDuplicate()) {
            SessionUtil.setOptionalText(holder.instructionText, MedicationText.getOrderInstructions(medication, getContext()));
            holder.infoIcon.setVisibility(View.GONE);

            // The button shows only when the caller allows it, the medication can be refilled, the
            // patient is not admitted and actions are not hidden.
            if (!showRefillButton || !medication.isCanRefill() || (patientAccess != null && patientAccess.isAdmitted()) || hideActions) {
                holder.actionButton.setVisibility(View.GONE);
            } else {
                holder.actionButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Warnings are chosen in the order pending update, then future start, then possible
            // duplicate; the first two append the duplicate note after a blank line when it also
            // applies.
            StringBuilder warningString = new StringBuilder();

            holder.infoIcon.setImageResource(R.drawable.wp_icon_warning);
            holder.infoIcon.setVisibility(View.VISIBLE);
            holder.infoIcon.setContentDescription(getWarningText(shouldShowFutureMedAlert, medication.isPendingUpdate(), medication.getStartDate()));

            holder.instructionText.setVisibility(View.VISIBLE);

            if (medication.isPendingUpdate()) {
                holder.actionButton.setVisibility(View.GONE);
                warningString.append(context.getString(R.string.wp_medicationbody_pendUpdateWarning));

                if (medication.isPossibleDuplicate()) {
                    warningString.append("\n\n").append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (shouldShowFutureMedAlert) {
                holder.actionButton.setVisibility(View.GONE);
                warningString.append(context.getString(R.string.wp_medicationbody_futureStartDateWarning,
                        DateUtil.formatDateOfType(context, medication.getStartDate(), DateUtil.DateFormatType.LONG)));

                if (medication.isPossibleDuplicate()) {
                    warningString.append("\n\n").append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (medication.isPossibleDuplicate()) {
                // The duplicate warning comes first and is followed by the order instructions;
                // when there are no instructions, the trailing blank line is removed by the trim
                // below.
                warningString.append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning)).append("\n\n");

                if (!showRefillButton || !medication.isCanRefill() || (patientAccess != null && patientAccess.isAdmitted()) || hideActions) {
                    holder.actionButton.setVisibility(View.GONE);
                } else {
                    holder.actionButton.setVisibility(View.VISIBLE);
                }

                String orderInstructionString = MedicationText.getOrderInstructions(medication, this.getContext());
                if (!StringUtilities.isEmpty(orderInstructionString)) {
                    warningString.append(orderInstructionString);
                }
            }

            // Trimming drops the trailing separator left by the duplicate-only branch.
            holder.instructionText.setText(warningString.toString().trim());
        }
    }

    /**
     * Used in order to recycle components of list view items
     */
    private class MedicationCardViewHolder {
        ImageView infoIcon;
        TextView medNameText;
        TextView dosageText;
        TextView refillText;
        TextView instructionText;
        /**
         * The container whose children hold the button label and icon.
         */
        View actionButton;
    }
}
