/*
 * Holds one contextual feature link shown for an appointment, with its display texts and icon
 * taken from a CustomFeature. A tap builds context parameters from the appointment and hands them,
 * with the feature, to the listener supplied at construction, normally FdiLinksViewModel.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;

import java.util.List;

public class FdiLinkItemViewModel extends FutureDetailItemViewModel
{
    private final CustomFeature feature;
    private final Appointment appointment;
    private FeatureSelectedListener listener;

    FdiLinkItemViewModel(final Appointment appointment, final CustomFeature feature, final FeatureSelectedListener listener)
    {
        this.listener = listener;
        this.appointment = appointment;
        this.feature = feature;

        // The detail text is set from the feature's title and the title text from its details.
        this.setDetailText(new DisplayText.StaticText(feature.getTitle()));
        this.setTitleText(new DisplayText.StaticText(feature.getDetails()));
        this.setButton(new ListItemIcon(new DisplayText.StaticText(feature.getImageLabel()), feature.getBitmap()));
    }

    public void onFeatureTapped()
    {
        // Parameters are rebuilt on every tap and can be null when the visit name or CSN is blank.
        // A null listener makes the tap a no-op.
        List<FeatureItem> contextParams = FdiLinksViewModel.buildContextParams(appointment);
        if(listener!=null)
        {
            listener.onFeatureSelected(feature, contextParams);
        }
    }

    public interface FeatureSelectedListener
    {
        void onFeatureSelected(CustomFeature selectedFeature, List<FeatureItem> contextParams);
    }
}
