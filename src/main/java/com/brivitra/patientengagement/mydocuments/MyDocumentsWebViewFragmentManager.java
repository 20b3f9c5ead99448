/*
 * Customizes a MyChart web view fragment for the document center. The setters write the patient
 * and encounter contexts into the manager's saved state, and they are copied into fields when the
 * fragment is created or detached. An encounter also loads a tutorial, which is stopped on
 * destroy. On refresh the ref component is reset and, for an encounter, the Now component is
 * relaunched. Intercepted links that name a document by dcsid become deep links that open the
 * attachment, with TIFF files previewed when the organization is active; any other link falls back
 * to the base manager.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Set;

public class MyDocumentsWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * Keys into the saved state. Values put here are read back in onFragmentCreate and
     * onFragmentDetach.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_PATIENT_CONTEXT";

    private PETutorialUIModel tutorialModel;
    private EncounterContext encounterContext;
    private PatientContext patientContext;

    /**
     * Reads the encounter from saved state rather than from the field, and notifies nothing if the
     * fragment has no context.
     */
    private void notifyComponentApis(@NonNull MyChartWebViewFragment fragment) {
        Context context = fragment.getContext();
        EncounterContext encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if (context == null){
            return;
        }

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null){
            myChartRefComponentAPI.resetMyChartRef(context);
        }

        if (encounterContext != null){
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null){
                // Relaunches the Now component for this encounter with the "WB_CONSENTS" argument.
                myChartNowComponentAPI.launchMyChartNow(context, encounterContext, "WB_CONSENTS");
            }
        }
    }

    @Override
    public void onFragmentCreate(@NonNull MyChartWebViewFragment fragment) {
        super.onFragmentCreate(fragment);
        // The fields are filled only when the setters stored a non-null value before creation. The
        // tutorial is loaded only for an encounter.
        if(getSavedState().containsKey(KEY_ENCOUNTER_CONTEXT) && getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
            tutorialModel = PETutorialController.loadTutorial(fragment.getContext(), R.raw.mydocuments_tutorial, encounterContext);
        }
        if(getSavedState().containsKey(KEY_PATIENT_CONTEXT) && getSavedState().getParcelable(KEY_PATIENT_CONTEXT) != null) {
            patientContext = getSavedState().getParcelable(KEY_PATIENT_CONTEXT);
        }
    }

    @Override
    public void onFragmentRefresh(@NonNull MyChartWebViewFragment fragment) {
        super.onFragmentRefresh(fragment);
        // Runs the base refresh first, then notifies the other components.
        notifyComponentApis(fragment);
    }

    @Override
    public void onFragmentDestroy(@NonNull MyChartWebViewFragment fragment) {
        super.onFragmentDestroy(fragment);
        // Stops the tutorial that onFragmentCreate loaded.
        PETutorialController.stopTutorial(tutorialModel);
    }

    @Override
    public void onFragmentDetach(@NonNull MyChartWebViewFragment fragment) {
        super.onFragmentDetach(fragment);
        Context context = fragment.getContext();

        // Fills any field still unset from saved state. The tutorial then starts only when an
        // encounter is known and the fragment still has a context.
        if(encounterContext == null) {
            encounterContext = getSavedState().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        if(patientContext == null) {
            patientContext = getSavedState().getParcelable(KEY_PATIENT_CONTEXT);
        }

        if (context == null){
            return;
        }

        if (encounterContext != null){
            PETutorialController.startTutorial(tutorialModel, fragment);
        }
    }

    @Override
    public boolean onUriIntercepted(@NonNull MyChartWebViewFragment fragment, @NonNull Uri uri, boolean isPreLoad) {
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Requires patientContext to be set, which happens in onFragmentCreate or onFragmentDetach
        // from the saved state.
        IPEPatient patient = patientContext.getPatient();
        if (deepLinkComponentAPI != null && patient != null) {
            Set<String> queryParameters = uri.getQueryParameterNames();
            String dcsId = uri.getQueryParameter("dcsid");
            String docExt = uri.getQueryParameter("docExt");
            // For example, a link with dcsid=123&docExt=TIF yields args dcsID=123 and dcsExt=TIF.
            // Because the extension matches tif case-insensitively, an active organization gets a
            // "previewtiff" link and an inactive or missing one gets an "attachment" link.
            // docExt=pdf, or no docExt, always gives "attachment".
            if (dcsId != null && queryParameters.contains("dcsid")) {
                HashMap<String, String> args = new HashMap<>();
                args.put("dcsID", dcsId);
                if (!StringUtils.isBlank(docExt)) {
                    args.put("dcsExt", docExt);
                }
                IPEOrganization org = patientContext.getOrganization();
                String link = "tiff".equalsIgnoreCase(docExt) || "tif".equalsIgnoreCase(docExt) ?
                        (org != null && org.isActive() ? deepLinkComponentAPI.buildUrl("previewtiff", args) : deepLinkComponentAPI.buildUrl("attachment", args)) :
                        deepLinkComponentAPI.buildUrl("attachment", args);
                deepLinkComponentAPI.openDeepLink(fragment.getContext(), patient, link, patientContext.getOrganization().getIdentifier());
                // Returns true after opening the deep link itself; the other branches return
                // whatever the base manager decides.
                return true;
            }
            else {
                // We'll let MyChartWebViewFragmentManager handle the deep link if it's not for this manager
                return super.onUriIntercepted(fragment, uri, isPreLoad);
            }
        }
        else {
            // We'll let MyChartWebViewFragmentManager handle the deep link if it's not for this manager
            return super.onUriIntercepted(fragment, uri, isPreLoad);
        }


    }

    /**
     * Stored in saved state rather than in the field, so onFragmentCreate applies it when it reads
     * the value back.
     */
    public void setEncounterContext(EncounterContext context) {
        getSavedState().putParcelable(KEY_ENCOUNTER_CONTEXT, context);
    }

    public void setPatientContext(PatientContext context) {
        getSavedState().putParcelable(KEY_PATIENT_CONTEXT, context);
    }
}
