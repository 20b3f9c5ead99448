/*
 * Turns a health advisory into display text. populateStatus fills a status sentence, a formatted
 * date and a colour resource id into objects the caller owns, and getLastDoneText builds the
 * separate last done line. List rows use the two together. populateStatus clears the last done
 * buffer for a pending update, and getLastDoneText leaves out the date for Addressed and
 * Completed, whose status sentence already carries the last done date. The colour is set only in
 * some branches, so callers must seed outputColorId with a default first.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

public final class HealthAdvisoryStatusFormatter {

    /**
     * Populates the status string from the supplied advisory.
     * @param advisory The advisory populate the status from.
     * @param context The context needed to resolve resource ids.
     * @param outputStatusString The output string that will contain the status string.
     * @param outputDateString The output string that will contain the formatted date string.
     * @param outputColorId A mutable int that will contain the resource id of the color to show.
     * @param buffer The buffer used, cleared when an update is pending.
     */
    public static void populateStatus(HealthAdvisory advisory, Context context, final StringBuilder outputStatusString, final StringBuilder outputDateString, MutableInt outputColorId, final StringBuilder buffer) {
        // Both outputs are reset so a reused builder never carries text from an earlier advisory;
        // buffer and outputColorId are not reset here.
        outputDateString.setLength(0);
        outputStatusString.setLength(0);

        String dueDateOverride = advisory.getDueDateOverride();

        HealthAdvisory.Status status = advisory.getStatus();

        // Missing update info counts as no pending update; only a pending update takes the final
        // else branch.
        if (advisory.getUpdateInfo() == null || !advisory.getUpdateInfo().isUpdatePending()){
            // The override replaces the computed status only for Overdue and Due. For any other
            // status, or an empty override, the switch below runs instead. In this path
            // outputDateString stays empty.
            if (!StringUtil.isEmpty(dueDateOverride) && (status == HealthAdvisory.Status.Overdue || status == HealthAdvisory.Status.Due)) {
                outputStatusString.append(advisory.getDueDateOverride());

                //An override of "<blank>" means no status text
                if (outputStatusString.toString().equalsIgnoreCase("<blank>")) {
                    outputStatusString.setLength(0);
                }

                //Set the color according to whether the status is due or overdue
                if (status == HealthAdvisory.Status.Overdue) {
                    outputColorId.value = R.color.wp_HealthAdvisory_Overdue;
                }
                else {
                    outputColorId.value = R.color.wp_HealthAdvisory_Due;
                }
            }
            else {
                // Switching on a null status throws NullPointerException, so a status is needed
                // whenever no override applies. Each case picks a colour and a date source: the
                // due date for Overdue, Due, DueSoon and NotDue, the postponed date for Postponed,
                // and the last done date for Addressed and Completed.
                switch (status) {
                    case Overdue:
                        outputColorId.value = R.color.wp_HealthAdvisory_Overdue;
                        // When formatting yields an empty string the sentence falls back to the
                        // wording without a date; for example, an Overdue advisory whose due date
                        // formats to nothing gets wp_advisory_status_overdue.
                        outputDateString.append(DateUtil.formatDate(context, advisory.getDueDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_overduewithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_overdue));
                        }
                        break;
                    case Due:
                        outputColorId.value = R.color.wp_HealthAdvisory_Due;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getDueDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_duewithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_due));
                        }
                        break;
                    case DueSoon:
                        outputColorId.value = R.color.wp_HealthAdvisory_DueSoon;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getDueDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_duesoonwithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_duesoon));
                        }
                        break;
                    case Postponed:
                        outputColorId.value = R.color.wp_HealthAdvisory_Postponed;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getPostponedDate()));

                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_postponedwithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_postponed));
                        }
                        break;
                    case NotDue:
                        outputColorId.value = R.color.wp_HealthAdvisory_NotDue;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getDueDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_notduewithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_notdue));
                        }
                        break;
                    case Addressed:
                        outputColorId.value = R.color.wp_HealthAdvisory_Addressed;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getLastDoneDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_addressedwithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_addressed));
                        }
                        break;
                    case Completed:
                        outputColorId.value = R.color.wp_HealthAdvisory_Completed;
                        outputDateString.append(DateUtil.formatDate(context, advisory.getLastDoneDate()));
                        if (!StringUtil.isEmpty(outputDateString)) {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_completedwithdate, outputDateString));
                        }
                        else {
                            outputStatusString.append(context.getString(R.string.wp_advisory_status_completed));
                        }
                        break;
                    // AgedOut and Excluded share one case: the never-due colour with the not-due
                    // wording and no date, which leaves outputDateString empty.
                    case AgedOut:
                    case Excluded:
                        outputColorId.value = R.color.wp_HealthAdvisory_NeverDue;
                        outputStatusString.append(context.getString(R.string.wp_advisory_status_notdue));
                        break;
                    default:
                        // Any other status leaves outputColorId at the caller's value and shows
                        // the advisory's raw status text inside the unknown wording.
                        outputStatusString.append(context.getString(R.string.wp_advisory_status_unknown, advisory.getStatusText()));
                        break;
                }
            }
        }
        else {
            // Clearing the caller's buffer removes the last done text for a pending update, so the
            // row shows only the pending sentence.
            buffer.setLength(0);
            // The date shown is when the update was entered; no colour is set in this branch.
            outputDateString.append(DateUtil.formatDate(context, advisory.getUpdateInfo().getEnteredDate()));
            if (!StringUtil.isEmpty(outputDateString)) {
                outputStatusString.append(context.getString(R.string.wp_advisory_status_pendingwithdate, outputDateString));
            }
            else {
                // Without an entered date the status text stays empty rather than falling back to
                // a generic pending wording.
                outputStatusString.setLength(0);
            }
        }

    }

    /**
     * Gets a string representing the last done date.
     *
     * @param advisory The advisory to get the last done text from.
     * @param context The context needed to resolve resource ids.
     * @return The last done date for the given advisories.
     */
    public static String getLastDoneText(HealthAdvisory advisory, Context context) {
        // The last done date is checked for null before formatting, so formatDate is only called
        // here with a date.
        String lastDoneText = "";
        HealthAdvisory.Status status = advisory.getStatus();

        //The last done date is only shown in the absence of the status completed and addressed
        if (advisory.getLastDoneDate() != null && status != HealthAdvisory.Status.Addressed && status != HealthAdvisory.Status.Completed) {
            lastDoneText = context.getString(R.string.wp_advisories_lastdone, DateUtil.formatDate(context, advisory.getLastDoneDate()));
        }

        return lastDoneText;
    }
}
