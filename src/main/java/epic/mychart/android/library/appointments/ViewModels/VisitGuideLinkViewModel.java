/*
 * A list row offering a visit guide link: it carries a label, which defaults to a fixed resource
 * string, and reports clicks to the listener given at construction.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DisplayText;

public class VisitGuideLinkViewModel implements DetailItemViewModel
{
    private DisplayText label;
    private VisitGuideLinkListener listener;

    public VisitGuideLinkViewModel(VisitGuideLinkListener listener) {
        this.listener = listener;
        setLabel(new DisplayText.ExternalBanner(R.string.wp_appointments_list_view_visit_guide_label));
    }

    public String getLabel(Context context) {
        // Returns null when the label was set to null; otherwise it resolves the label against the
        // given Context.
        return this.label == null ? null : this.label.getString(context);
    }

    public void setLabel(final DisplayText label) {
        this.label = label;
    }

    public void notifyClicked() {
        if (listener == null) return;
        listener.onClicked();
    }

    public interface VisitGuideLinkListener {
        void onClicked();
    }
}
