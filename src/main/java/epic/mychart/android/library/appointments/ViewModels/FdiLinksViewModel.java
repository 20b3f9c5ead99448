/*
 * Decides whether an appointment should show extra feature links and builds one
 * FdiLinkItemViewModel for each. A link comes from each of the appointment's additional actions
 * that maps to a feature in the session's upcoming-appointment link map, skipping the action equal
 * to the appointment's own FDI id. bindData publishes the resulting list through featureItems, and
 * taps come back through onFeatureSelected and are passed on to the FdiLinksListener registered by
 * setCallback.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FdiLinksViewModel implements BaseAppointmentViewModel, FdiLinkItemViewModel.FeatureSelectedListener
{
    /**
     * Starts as an empty list; bindData replaces it on every call, with an empty list whenever no
     * link applies.
     */
    public final PEChangeObservable<ArrayList<FdiLinkItemViewModel>> featureItems = new PEChangeObservable<>(new ArrayList<FdiLinkItemViewModel>());
    private FdiLinksListener listener;

    /**
     * Returns null rather than an empty list unless both the visit name and the CSN are non-blank.
     * Otherwise it returns two items, both with "1" as first argument, from the visit name and the
     * CSN.
     */
    static List<FeatureItem> buildContextParams(final Appointment appointment)
    {
        List<FeatureItem> contextParams = null;
        if (!StringUtils.isBlank(appointment.getVisitName()) && !StringUtils.isBlank(appointment.getCsn()))
        {
            contextParams = new ArrayList<>(2);
            FeatureItem departmeniId = new FeatureItem("1", "CSN", appointment.getVisitName());
            FeatureItem csn = new FeatureItem("1", "DAT", appointment.getCsn());
            contextParams.add(departmeniId);
            contextParams.add(csn);
        }
        return contextParams;
    }

    /**
     * Returns false for an appointment whose org info is valid, when the feature flag is off, or
     * when either the link map or the action list is empty. It returns true at the first action
     * that has a feature and differs from the FDI id. For actions ["A","B"] with only "B" in the
     * map, an FDI id of "B" gives false and "A" gives true.
     */
    public static boolean canShowFdiLinks(AppointmentItemContext context)
    {
        Appointment appointment = context.appointment;

        if (appointment.isOrgInfoValid())
        {
            return false;
        }

        if (!Session.hasFeature2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS))
        {
            return false;
        }

        HashMap<String, CustomFeature> additionalFeaturesMap = Session.getUpcomingApptLinks();

        if (additionalFeaturesMap == null || additionalFeaturesMap.size() == 0)
        {
            return false;
        }

        List<String> additionalActions = appointment.getAllAdditionalActions();
        if (additionalActions.size() == 0)
        {
            return false;
        }

        String fdiId = appointment.getFdiId();
        for (String action : additionalActions)
        {
            if (additionalFeaturesMap.get(action) != null)
            {
                if (!fdiId.equals(action))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void bindData(AppointmentItemContext context)
    {
        Appointment appointment = context.appointment;

        // Publishing an empty list, not just returning, clears any links left from an earlier
        // binding.
        if(!canShowFdiLinks(context))
        {
            ArrayList<FdiLinkItemViewModel> emptyList = new ArrayList<>();
            featureItems.setValue(emptyList);
            return;
        }

        // The map and action checks are repeated because their results are needed here to build
        // the links.
        HashMap<String, CustomFeature> additionalFeaturesMap = Session.getUpcomingApptLinks();

        if (additionalFeaturesMap == null || additionalFeaturesMap.size() == 0)
        {
            ArrayList<FdiLinkItemViewModel> emptyList = new ArrayList<>();
            featureItems.setValue(emptyList);
            return;
        }

        List<String> additionalActions = appointment.getAllAdditionalActions();
        if (additionalActions.size() == 0)
        {
            ArrayList<FdiLinkItemViewModel> emptyList = new ArrayList<>();
            featureItems.setValue(emptyList);
            return;
        }

        ArrayList<FdiLinkItemViewModel> links = new ArrayList<>();

        String fdiId = appointment.getFdiId();
        for (String action : additionalActions)
        {
            CustomFeature feature = additionalFeaturesMap.get(action);
            if (feature != null)
            {
                // The appointment's own FDI action is skipped, which matches the rule
                // canShowFdiLinks applies.
                if (!action.equals(fdiId))
                {
                    // Sets the type on the CustomFeature object read from the map before it is
                    // wrapped.
                    feature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
                    links.add(new FdiLinkItemViewModel(appointment, feature, this));
                }
            }
        }

        featureItems.setValue(links);
    }

    /**
     * Objects that are not an FdiLinksListener are ignored, and any listener set earlier is kept.
     */
    @Override
    public void setCallback(final Object listener)
    {
        if (listener instanceof FdiLinksListener)
        {
            this.listener = (FdiLinksListener) listener;
        }
    }

    @Override
    public void onFeatureSelected(final CustomFeature selectedFeature, final List<FeatureItem> contextParams)
    {
        if (listener != null)
        {
            listener.onFeatureSelected(selectedFeature, contextParams);
        }
    }

    public interface FdiLinksListener
    {
        void onFeatureSelected(CustomFeature selectedFeature, List<FeatureItem> contextParams);
    }

}
