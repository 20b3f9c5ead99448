/*
 * Maps alert type codes to enum constants and turns a parsed DummyAlert into the matching
 * BaseAlert subclass. A caller first resolves a type with fromInt or fromString, then calls
 * createAlert on it. Any code that matches no constant resolves to NONE, whose factory returns a
 * BlankAlert, so lookups never yield null. The four constants with codes -10 to -13 resolve like
 * any other, but their createAlert throws. AlertFormattedDate also compares an alert's type
 * against TELEMEDICINE to choose the time zone for its date text.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.BillingAutopayErrorAlert;
import epic.mychart.android.library.alerts.models.BillingBalanceDueAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferAlert;
import epic.mychart.android.library.alerts.models.FastPassOfferExpiredAlert;
import epic.mychart.android.library.alerts.models.HealthRemindersAlert;
import epic.mychart.android.library.alerts.models.InpatientLabsAlert;
import epic.mychart.android.library.alerts.models.LettersAlert;
import epic.mychart.android.library.alerts.models.MessagesAlert;
import epic.mychart.android.library.alerts.models.NewBillingLettersAlert;
import epic.mychart.android.library.alerts.models.NewBillingStatementsAlert;
import epic.mychart.android.library.alerts.models.NewCommunityConnectionAlert;
import epic.mychart.android.library.alerts.models.NewEstimatesAlert;
import epic.mychart.android.library.alerts.models.NewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.alerts.models.NewInsuranceInvoicesAlert;
import epic.mychart.android.library.alerts.models.NewReleasedDocumentAlert;
import epic.mychart.android.library.alerts.models.NoEmailOnFileAlert;
import epic.mychart.android.library.alerts.models.OutpatientLabsAlert;
import epic.mychart.android.library.alerts.models.PaperlessSignupAlert;
import epic.mychart.android.library.alerts.models.PasswordExpireAlert;
import epic.mychart.android.library.alerts.models.QuestionnaireRemindersAlert;
import epic.mychart.android.library.alerts.models.ResearchStudiesAlert;
import epic.mychart.android.library.alerts.models.RxRefillDeliveredAlert;
import epic.mychart.android.library.alerts.models.RxRefillDueAlert;
import epic.mychart.android.library.alerts.models.RxRefillReadyAlert;
import epic.mychart.android.library.alerts.models.RxRefillReadyForPickupAlert;
import epic.mychart.android.library.alerts.models.SchedulingTicketAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.TodoChangeTasksAlert;
import epic.mychart.android.library.alerts.models.TodoTasksAlert;
import epic.mychart.android.library.alerts.models.BlankAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentsAlert;
import epic.mychart.android.library.alerts.models.UpdateNotificationPreferencesAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;

import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Each constant supplies its own createAlert body, so a new constant will not compile without one.
 * Both lookups scan the constants in declaration order and return the first match, so a repeated
 * int or string would make the later constant unreachable by that lookup.
 */
public enum AlertType {
    /**
     * Only some factories receive the Context: this one, UPCOMING_APPOINTMENT, TELEMEDICINE,
     * RECENT_ENCOUNTER, the three lab types, NEW_BILLING_STATEMENT and NEW_COMMUNITY_CONNECTION.
     * The rest ignore it and pass only the model.
     */
    PASSWORD_EXPIRE(1, "passwordexpire") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new PasswordExpireAlert(context, alertModel);
        }
    },
    NO_EMAIL_ON_FILE(2, "emptyemail") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NoEmailOnFileAlert(alertModel);
        }
    },
    NEW_RELEASED_DOCUMENT(3, "newreleaseddocuments") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewReleasedDocumentAlert(alertModel);
        }
    },

    UPCOMING_APPOINTMENT(20, "upcomingappointments") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new UpcomingAppointmentsAlert(context, alertModel);
        }
    },
    /**
     * Besides building a TelemedicineAlert, this constant changes date formatting:
     * AlertFormattedDate replaces the zone parsed from the ISO string with TimeZone.getDefault()
     * when the alert has this type.
     */
    TELEMEDICINE(21, "telemedicine") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new TelemedicineAlert(context, alertModel);
        }
    },
    SCHEDULING_TICKET(23, "tickets") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new SchedulingTicketAlert(alertModel);
        }
    },
    FAST_PASS_OFFER(24, "autowaitlist") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new FastPassOfferAlert(alertModel);
        }
    },
    /**
     * This string is matched exactly, prefix included, by fromString after lowercasing, so a
     * source that omits the prefix resolves to NONE.
     */
    FAST_PASS_OFFER_EXPIRED(25, "app_autowaitlistexpired") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new FastPassOfferExpiredAlert(alertModel);
        }
    },
    /**
     * The constant and the class it builds have different names; code searching for the
     * VisitSummaryAlert source type should look here.
     */
    RECENT_ENCOUNTER(26, "recentencounter") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new VisitSummaryAlert(context, alertModel);
        }
    },

    NEW_MESSAGE(40, "newmessages") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new MessagesAlert(alertModel);
        }
    },
    NEW_LETTER(41, "newletters") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new LettersAlert(alertModel);
        }
    },

    /**
     * Codes 60 and 61 both build an OutpatientLabsAlert, so they differ only in the type reported
     * by getTypeInt and getTypeString, not in the alert object built.
     */
    NEW_LABS(60, "newlabs") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new OutpatientLabsAlert(context, alertModel);
        }
    },
    NEW_OUTPATIENT_LAB(61, "newoplabs") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new OutpatientLabsAlert(context, alertModel);
        }
    },
    /**
     * Inpatient labs are the only lab code with its own alert class.
     */
    NEW_INPATIENT_LAB(62, "newiplabs") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new InpatientLabsAlert(context, alertModel);
        }
    },

    RX_REFILL_READY(80, "prescriptionsready") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new RxRefillReadyAlert(alertModel);
        }
    },
    RX_REFILL_READY_FOR_PICKUP(81, "app_prescriptionreadyforpickup") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new RxRefillReadyForPickupAlert(alertModel);
        }
    },
    RX_REFILL_DELIVERED(82, "app_prescriptiondelivered") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new RxRefillDeliveredAlert(alertModel);
        }
    },
    RX_REFILL_DUE(83, "prescriptionrenewal") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new RxRefillDueAlert(alertModel);
        }
    },

    HEALTH_REMINDERS(100, "healthreminders") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new HealthRemindersAlert(alertModel);
        }
    },

    PAPERLESS_SIGNUP(120, "paperlesssignup") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new PaperlessSignupAlert(alertModel);
        }
    },
    BILLING_BALANCE_DUE(121, "balancedue") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new BillingBalanceDueAlert(alertModel);
        }
    },
    BILLING_AUTOPAY_ERROR(122, "autopaycreditcardproblem") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new BillingAutopayErrorAlert(alertModel);
        }
    },
    NEW_BILLING_STATEMENT(123, "newstatements") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewBillingStatementsAlert(context, alertModel);
        }
    },
    NEW_BILLING_LETTER(124, "newbillingletters") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewBillingLettersAlert(alertModel);
        }
    },
    NEW_INSURANCE_INVOICE(125, "newinsuranceinvoice") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewInsuranceInvoicesAlert(alertModel);
        }
    },

    QUESTIONNAIRE_REMINDER(140, "questionnaires") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new QuestionnaireRemindersAlert(alertModel);
        }
    },

    JOIN_RESEARCH_STUDY(160, "research") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new ResearchStudiesAlert(alertModel);
        }
    },

    UPDATE_NOTIFICATION_PREFERENCES(180, "notificationreview") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new UpdateNotificationPreferencesAlert(alertModel);
        }
    },

    NEW_ESTIMATES(190, "newestimate") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewEstimatesAlert(alertModel);
        }
    },

    NEW_FINANCIAL_ASSISTANCE_LETTER(200, "newfaletters") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewFinancialAssistanceLettersAlert(alertModel);
        }
    },
    TODO_TASKS(2000, "todotasks") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new TodoTasksAlert(alertModel);
        }
    },
    TODO_CHANGE_TASKS(2001, "todochangetasks") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new TodoChangeTasksAlert(alertModel);
        }
    },
    /**
     * The type string is matched literally by fromString; renaming it would send that input to
     * NONE.
     */
    NEW_COMMUNITY_CONNECTION(3000, "happy2g") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new NewCommunityConnectionAlert(context, alertModel);
        }
    },
    /**
     * Codes -10 to -13 resolve normally through fromInt and fromString, but calling createAlert on
     * them throws UnsupportedOperationException. The message names the AlertFactory method to use
     * instead, so generic code that resolves a code and then calls createAlert must exclude these
     * four.
     */
    PUSH_NOTIFICATION_REGISTRATION(-10, "push_notification_registration") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makePushNotificationRegistrationAlert");
        }
    },
    PROXY_ACCESS_EXPIRATION(-11, "proxy_access_expiration") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeAccessExpirationAlert");
        }
    },
    WEB_ONLY(-12, "web_only") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeJumpToWebAlert");
        }
    },
    NEW_FEATURE(-13, "newfeature") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            throw new UnsupportedOperationException("Invalid call, use AlertFactory.makeNewFeatureAlert");
        }
    },
    /**
     * Fallback for both lookups. fromInt(-1) also returns it directly. Its empty string is never
     * compared in practice, because fromString returns NONE for blank input before scanning.
     */
    NONE(-1, "") {
        @Override
        public BaseAlert createAlert(final Context context, final DummyAlert alertModel) {
            return new BlankAlert(alertModel);
        }
    };

    /**
     * Numeric code compared by fromInt.
     */
    private final int _typeInt;
    /**
     * Lowercase code compared by fromString. Every constant's string is lowercase, which the
     * lowercased comparison in fromString relies on; an uppercase letter here would make that
     * constant unreachable by string.
     */
    private final String _typeString;

    /**
     * Linear scan over values(), returning the first constant whose code matches. For example,
     * fromInt(61) returns NEW_OUTPATIENT_LAB, while fromInt(7) matches nothing and returns NONE
     * instead of null.
     */
    public static AlertType fromInt(final int typeInt) {
        for (final AlertType t : AlertType.values()) {
            if (t.getTypeInt() == typeInt) {
                return t;
            }
        }
        return AlertType.NONE;
    }

    public static AlertType fromString(String typeString) {
        // Blank input short-circuits to NONE, so trim below only runs on a string that has
        // content.
        if (StringUtils.isBlank(typeString)) {
            return NONE;
        }
        // The input is trimmed and lowercased before comparison, so " NewMessages " becomes
        // "newmessages" and resolves to NEW_MESSAGE. The comparison itself is an exact equals, so
        // a partial or misspelled code still falls through to NONE.
        typeString = StringUtilities.toLowerCaseSafe(typeString.trim());
        for (final AlertType alertType : AlertType.values()) {
            if (alertType.getTypeString().equals(typeString)) {
                return alertType;
            }
        }
        return NONE;
    }

    public int getTypeInt() {
        return _typeInt;
    }

    public String getTypeString() {
        return _typeString;
    }

    /**
     * Constant codes are fixed at declaration; nothing in this enum changes them afterward.
     */
    AlertType(final int typeInt, final String typeString) {
        _typeInt = typeInt;
        _typeString = typeString;
    }

    /**
     * Constant-specific factory. The result depends only on which constant it is called on, not on
     * any type stored in the model. Implementations may ignore the context, and the four
     * negative-code constants throw instead of returning.
     */
    public abstract BaseAlert createAlert(final Context context, final DummyAlert alert);
}
