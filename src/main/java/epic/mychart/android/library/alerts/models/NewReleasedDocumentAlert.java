/*
 * An alert for newly released documents, tied to the document center feature. It is suppressed
 * when the server doesn't support that feature, and it can be dismissed. It reports itself as not
 * actionable, yet it still builds an intent that opens the document center for the alert's
 * patient. Its icon, bitmap and intent all come from the same feature, and its text is a plural
 * count string.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * An alert for documents newly released to the patient (opens the document center).
 */
public class NewReleasedDocumentAlert extends BaseAlert {

    public NewReleasedDocumentAlert(DummyAlert dryAlert) {
        super(dryAlert);
    }

    @Override
    protected boolean isSuppressed() {
        return !BaseFeatureType.DOCUMENT_CENTER.isServerSupported();
    }

    @Override
    public boolean isActionable() {
        return false;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public Intent createIntent(Context context) {
        // The patient context is built from the session's server and user and from this alert's
        // patient, so the screen opens for that patient.
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatient());
        return BaseFeatureType.DOCUMENT_CENTER.getComponentIntent(context, patientContext);
    }

    @Override
    public Bitmap getFeatureBitmap() {
        return BaseFeatureType.DOCUMENT_CENTER.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_document_center;
    }

    /**
     * The count of new documents; the patient's nickname is added except for the main user's own
     * record.
     */
    @Override
    public String getDisplayString(Context context) {
        // Index 0 with an own record means the alert is the user's own, so the nickname is left
        // out. With a count of 3, the plural form for 3 is chosen and the text is formatted with
        // 3.
        if (getPatientIndex() == 0 && Session.getUser().hasOwnRecord()) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newreleaseddocument, getCount(), getCount());
        }
        // The format arguments are the nickname first and then the count, and the plural form is
        // still chosen by getCount().
        return context.getResources().getQuantityString(R.plurals.wp_alert_newreleaseddocument_pt, getCount(),
                getPatient().getNickname(), getCount());
    }
}
