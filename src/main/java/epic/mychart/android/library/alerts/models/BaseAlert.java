/*
 * Holds the values every alert copies from a parsed DummyAlert (patient index, alert type and
 * count) and builds shared behaviour on them. Subclasses supply the intent, icon, text and the
 * rules for suppression, dismissal and action. isHidden combines the subclass's isSuppressed with
 * the count. getType maps the app's AlertType onto the patient-engagement PEAlertType, and
 * getPatient resolves the stored index through Session when it is called.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * A common base class for an alert.
 */
abstract public class BaseAlert implements Alert, IWPAlert, IPEAlert {

    int patientIndex;
    AlertType alertType;
    int count;

    /**
     * A null dummy leaves patientIndex and count at 0 and alertType null, since nothing else in
     * this class assigns them.
     */
    public BaseAlert(DummyAlert dummy) {
        if (dummy != null) {
            patientIndex = dummy.getPatientIndex();
            alertType = dummy.getAlertType();
            count = dummy.getCount();
            dummy.getPriority();
        }
    }

    public abstract Intent createIntent(Context context);

    public AlertType getAlertType() {
        return alertType;
    }

    /**
     * Returns whether or not the alert should be suppressed.
     */
    protected abstract boolean isSuppressed();

    @Override
    public PatientAccess getPatient() {
        // The patient is looked up through Session on each call; the alert keeps only the index,
        // never the patient object.
        return Session.getPatientAccess(patientIndex);
    }

    public abstract int getIconResId();

    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public PEAlertType getType() {
        // NEW_OUTPATIENT_LAB and NEW_LABS both map to the outpatient lab type, and any AlertType
        // not listed here becomes ALERT_TYPE_UNKNOWN.
        switch (getAlertType()) {
            case TODO_TASKS:
                return PEAlertType.ALERT_TYPE_TASK;
            case TODO_CHANGE_TASKS:
                return PEAlertType.ALERT_TYPE_TASK_CHANGES;
            case HEALTH_REMINDERS:
                return PEAlertType.ALERT_TYPE_HEALTH_REMINDER;
            case NEW_OUTPATIENT_LAB:
            case NEW_LABS:
                return PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB;
            case NEW_INPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB;
            default:
                return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
    }

    public boolean isHidden() {
        // A count of exactly 0 hides the alert even when the subclass does not suppress it; any
        // other count leaves the choice to isSuppressed.
        return isSuppressed() || getCount() == 0;
    }

    public abstract Bitmap getFeatureBitmap();

    public abstract boolean isDismissible();

    public abstract boolean isActionable();

    /** Whether the alert asks the user to act (shown as a warning). */
    public boolean isWarning() {
        return isActionable();
    }

    /**
     * Returns the same patient index as getPatientIndex, not a separate identifier.
     */
    public int getPatientId() {
        return getPatientIndex();
    }
}
