/*
 * Holds the medication-administration details of an inpatient event as Gson deserializes them:
 * standalone medications, groups of medications linked by an order relationship, and the
 * confidential-medication settings for proxies. Each Medication2 turns its raw fields into display
 * data: a dosage summary, an administered flag, a status icon and a localized status text. When it
 * resolves times it prefers the ISO strings over the Date instants. Medication2 is also an
 * inline-education source, identified by the first part of its order ID.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.formatting.TimeLabels;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InpatientMedAdminEventDetails {

    /**
     * Medications that belong to linked orders, grouped together with the link type that joins
     * each group.
     */
    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationGroup> linkedMedications;

    @SerializedName("Medications")
    private ArrayList<Medication2> medications;

    @SerializedName("ProxiesWhoCantAccessConfMeds")
    private List<String> proxiesWhoCantAccessConfMeds;

    @SerializedName("HighlightConfMeds")
    private boolean highlightConfMeds;

    public ArrayList<LinkedMedicationGroup> getLinkedMedications() {
        return this.linkedMedications;
    }

    public ArrayList<Medication2> getMedications() {
        return this.medications;
    }

    public List<String> getProxiesWhoCantAccessConfMeds() {
        return this.proxiesWhoCantAccessConfMeds;
    }

    public boolean getHighlightConfMeds() {
        return this.highlightConfMeds;
    }

    /**
     * Link type between the orders of a LinkedMedicationGroup; the codes are 1, 2 and 4, not
     * consecutive.
     */
    public enum OrderLinkType {
        @SerializedName("1") FOLLOWED_BY,
        @SerializedName("2") OR,
        @SerializedName("4") AND;

        /**
         * Returns an empty string for FOLLOWED_BY and whenever context is null, so the result is
         * never null.
         */
        public String getName(Context context) {
            if (context != null) {
                switch (this) {
                    case FOLLOWED_BY:
                        return "";
                    case OR:
                        return context.getString(R.string.wp_happening_soon_medications_linked_or);
                    case AND:
                        return context.getString(R.string.wp_happening_soon_medications_linked_and);
                }
            }

            return "";
        }
    }

    /**
     * Administration status codes. UNKNOWN gets special handling together with isDiscontinued in
     * isAdministered and getStatusIconId.
     */
    public enum AdminStatusType {
        @SerializedName("0") UNKNOWN,
        @SerializedName("1") COMPLETED,
        @SerializedName("2") SKIPPED,
        @SerializedName("3") CANCELED,
        @SerializedName("4") DUE
    }

    /**
     * Non-static inner class that Gson fills; it holds the medications of one linked order group
     * and their OrderLinkType.
     */
    public class LinkedMedicationGroup {

        @SerializedName("Medications")
        private ArrayList<Medication2> medications;

        @SerializedName("OrderLinkType")
        private OrderLinkType orderLinkType;

        public ArrayList<Medication2> getMedications() {
            return this.medications;
        }

        public OrderLinkType getOrderLinkType() {
            return this.orderLinkType;
        }
    }

    /**
     * One medication order with its administration fields; as an IInlineEducationSource it can be
     * looked up for medication education.
     */
    public class Medication2 implements IInlineEducationSource {

        @SerializedName("AdministeringProvider")
        private Provider2 administeringProvider;

        @SerializedName("AdminStatus")
        private AdminStatusType adminStatus;

        @SerializedName("Dose")
        private String dose;

        @SerializedName("DoseUnit")
        private String doseUnit;

        @SerializedName("Frequency")
        private String frequency;

        @SerializedName("IsDiscontinued")
        private boolean isDiscontinued;

        @SerializedName("IsHiddenFromProxies")
        private boolean isHiddenFromProxies;

        @SerializedName("HasEducationSource")
        private boolean hasEducationSource;

        @SerializedName("Name")
        private String name;

        @SerializedName("OrderID")
        private String orderId;

        /* Admin Info */
        @SerializedName("ActionName")
        private String actionName;

        @SerializedName("InstantDue")
        private Date instantDue;

        @SerializedName("InstantDueISO")
        private String instantDueIso;

        @SerializedName("InstantTaken")
        private Date instantTaken;

        @SerializedName("InstantTakenISO")
        private String instantTakenIso;

        @SerializedName("ReasonNotGiven")
        private String reasonNotGiven;

        /**
         * Always returns an empty key; getSourceName carries the identifier instead.
         */
        @Override
        public String getSourceKey() {
            return "";
        }

        /**
         * For example, an order ID of "123^4" yields "123", and an ID without '^' comes back
         * whole.
         */
        @Override
        public String getSourceName() {
            // The order ID may carry extra parts separated by '^'
            return this.orderId.split("\\^")[0];
        }

        @Override
        public InlineEducationContextProvider.InlineEducationType getEducationType() {
            return InlineEducationContextProvider.InlineEducationType.MEDICATIONS;
        }

        /**
         * True in two cases: the status is UNKNOWN on a discontinued order, or the status is
         * anything but DUE while due instant, taken instant and action name are all present. A
         * null status always gives false. For example, COMPLETED with all three fields set is
         * true, while DUE with the same fields is false.
         */
        public Boolean isAdministered() {
            return adminStatus != null &&
                    ((adminStatus == AdminStatusType.UNKNOWN && isDiscontinued) ||
                    (adminStatus != AdminStatusType.DUE && instantDue != null && instantTaken != null && actionName != null));
        }

        public AdminStatusType getAdminStatus() {
            return adminStatus;
        }

        /**
         * Available when medication education is enabled for the whole type, or when this
         * medication reports its own source.
         */
        @Override
        public boolean isAvailable() {
            return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType()) || hasEducationSource;
        }

        public Provider2 getAdministeringProvider() {
            return this.administeringProvider;
        }

        /**
         * Joins dose, dose unit, route and frequency, skipping blank parts, and keeps the unit
         * only when there is a dose. For example, "5", "mg", "oral", "daily" gives "5 mg oral
         * daily", while a unit with no dose gives "oral daily".
         */
        public String getDosageSummary() {
            String summary = "";
            ArrayList<String> dosageElements = new ArrayList<>();

            if (!StringUtils.isBlank(this.dose)) {
                dosageElements.add(this.dose);

                if (!StringUtils.isBlank(this.doseUnit)) {
                    dosageElements.add(this.doseUnit);
                }
            }

            if (!StringUtils.isBlank(this.route)) {
                dosageElements.add(this.route);
            }

            if (!StringUtils.isBlank(this.frequency)) {
                dosageElements.add(this.frequency);
            }

            // Puts a space only between elements, so the result has no leading or trailing space
            // and is empty when every part is blank.
            for (String element : dosageElements) {
                if (!summary.isEmpty()) {
                    summary = summary.concat(" ");
                }

                summary = summary.concat(element);
            }

            return summary;
        }

        public String getName() {
            return this.name;
        }

        public Provider2 getOrderingProvider() {
            return this.orderingProvider;
        }

        /**
         * These fields are declared after the methods that use them; Gson binds fields by
         * reflection, so their position does not matter.
         */
        @SerializedName("OrderingProvider")
        private Provider2 orderingProvider;

        @SerializedName("Route")
        private String route;

        /**
         * Returns -1 when there is no status, the completed icon for COMPLETED, and the incomplete
         * icon for every other status.
         */
        public int getStatusIconId() {
            int result = -1;
            if (adminStatus != null) {
                switch (adminStatus) {
                    case COMPLETED:
                        result = R.drawable.complete_task_or_med;
                        break;

                    // A non-discontinued UNKNOWN falls through to default, so UNKNOWN gets the
                    // incomplete icon either way.
                    case UNKNOWN:
                        if (isDiscontinued) {
                            result = R.drawable.incomplete_task_or_med;
                            break;
                        }
                    default:
                        result = R.drawable.incomplete_task_or_med;
                        break;
                }
            }

            return result;
        }

        public String getStatusText(Context context) {
            String result = "";

            // Admin text is built only when status, due instant, taken instant and action name are
            // all present. Otherwise only a discontinued order gets a text, and every other case
            // returns an empty string.
            if (adminStatus != null && instantDue != null && instantTaken != null && actionName != null) {
                // The due date is used only for the same-day comparison below; the ISO string wins
                // when it parses.
                Date dueDate = DateUtil.parseISODate(this.instantDueIso);
                if (dueDate == null) {
                    dueDate = this.instantDue;
                }

                Date takenDate = DateUtil.parseISODate(this.instantTakenIso);
                if (takenDate == null) {
                    takenDate = this.instantTaken;
                }

                if (adminStatus == AdminStatusType.COMPLETED) {
                    // A dose taken on its due day shows only the action and time. For example, due
                    // 09:00 and taken 23:30 on the same day leaves out the day, while a dose taken
                    // at 00:15 the next day adds its day label.
                    if (DateUtil.isSameDay(dueDate, takenDate)) {
                        result = context.getString(R.string.wp_happening_soon_medication_completed, actionName,
                                DateUtil.formatDate(takenDate, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));

                    } else {
                        result = context.getString(R.string.wp_happening_soon_medication_completed_with_day, actionName,
                                DateUtil.formatDate(takenDate, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES),
                                TimeLabels.formatDay(takenDate, context));
                    }
                } else if (!StringUtils.isBlank(this.reasonNotGiven)) {
                    // A reason equal to the action name would only repeat it, so in that case the
                    // action name is shown alone.
                    if (!StringUtils.equalsNullSafe(this.reasonNotGiven, actionName)) {
                        result = context.getString(R.string.wp_happening_soon_medication_not_given_with_reason,
                                actionName, reasonNotGiven);
                    } else {
                        result = actionName;
                    }
                } else {
                    result = actionName;
                }
            } else if (isDiscontinued) {
                result = context.getString(R.string.wp_happening_soon_medication_discontinued);
            }

            return result;
        }

        public boolean isHiddenFromProxies() {
            return this.isHiddenFromProxies;
        }
    }
}
