/*
 * Shows a small tinted info icon that, once bound to a data source and a hosting fragment or
 * activity, fetches and opens patient education for that item. A bind call first checks that the
 * education type is allowed for the patient. It then stores the source, the contexts and one host,
 * tints the icon and sets its accessibility text. loadEducation shows a blocking LoadingDialog
 * with this view as its listener, raises the loading flag and sends a context dictionary to the
 * patient or encounter link service. The dialog's cancel and dismiss callbacks clear the flag, and
 * both response handlers return early once it is clear. A valid response opens either a custom tab
 * or an app-launch confirmation dialog whose listener starts the intent.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.GeneratedInlineEducationWebServiceAPI;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that presents an "info" button that allows the patient to see education about a given piece of their data,
 * such as a lab result, a medication or a diagnosis.
 */

public class InlineEducationView extends FrameLayout implements LoadingDialog.LoadingDialogListener {
    /**
     * Set by a successful bind; loadEducation and updateContentDescription read it without a null
     * check, so a bind must succeed first.
     */
    private IInlineEducationSource source;
    /**
     * True from showing the loading dialog until that dialog reports cancel or dismiss; the
     * response listeners discard results once it is false.
     */
    private boolean loading;
    private ImageView imageView;
    /**
     * At most one of fragment and activity is non-null after a bind, because each bind clears the
     * other; the helpers below try the fragment first.
     */
    private Fragment fragment;
    private FragmentActivity activity;
    private PatientContext patientContext;
    /**
     * When non-null, requests go to the encounter link service with the encounter's identifiers
     * instead of the patient link service.
     */
    private EncounterContext encounterContext;

    public InlineEducationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public InlineEducationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Extracts the Fragment Manager from either the fragment or activity
     *
     * The fragment is preferred over the activity
     *
     * @return The Fragment Manager if a fragment or a parent activity was available.
     */
    private FragmentManager getFragmentManager() {
        if (fragment != null) {
            // This may itself be null when the fragment is not added, and in that case the
            // activity is not tried.
            return fragment.getFragmentManager();
        }
        if (activity != null){
            return activity.getSupportFragmentManager();
        }
        return null;
    }

    /**
     * Gets the package manager from either the fragment or activity
     */
    private PackageManager getPackageManager() {
        // Needs the fragment to still be attached to an activity; otherwise it falls through to
        // the activity field, which a fragment bind sets to null.
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.getActivity().getPackageManager();
        }
        if (activity != null ){
            return activity.getPackageManager();
        }
        return null;
    }

    /**
     * Shows the generic server error toast
     */
    private void showServerError() {
        // Nothing is shown for a fragment that is no longer attached to a context.
        if (fragment != null) {
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        } else if (activity != null ) {
            Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles calling the inline education web service
     * @param patientContext the patient context
     * @param encounterContext the encounter context
     * @param context the context items sent with the request
     * @param requestListener the listener for completion
     * @param errorListener the error listener in case of failure
     */
    private void requestEducation(PatientContext patientContext, EncounterContext encounterContext, ContextDictionary context, OnWebServiceCompleteListener<WebUrl> requestListener, OnWebServiceErrorListener errorListener){
        // The encounter branch reads encounterContext.getEncounter(), which loadEducation checks
        // for null before calling this.
        if(encounterContext != null){
            GeneratedInlineEducationWebServiceAPI.getInstance().getEncounterLinkService(encounterContext)
                    .putParameter("InlineEducationType", source.getEducationType().getValue())
                    .putParameter("ContextDictionary", context.getItems())
                    .putParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier())
                    .putParameter("NowEncounterUCI", encounterContext.getEncounter().getUCI())
                    .setCompleteListener(requestListener)
                    .setErrorListener(errorListener)
                    .run();
        }
        else{
            GeneratedInlineEducationWebServiceAPI.getInstance().getPatientLinkService(patientContext)
                    .putParameter("InlineEducationType", source.getEducationType().getValue())
                    .putParameter("ContextDictionary", context.getItems())
                    .setCompleteListener(requestListener)
                    .setErrorListener(errorListener)
                    .run();
        }
    }

    private class ContextDictionary {

        private class ContextItem{
            @SerializedName("Type")
            private String type;
            @SerializedName("Name")
            private String name;
            @SerializedName("Value")
            private String value;

            private ContextItem(String type, String name, String value){
                this.type = type;
                this.name = name;
                this.value = value;
            }
        }

        private final List<ContextItem> items = new ArrayList<>();

        private void addItem(String name, String value){
            // Every item gets the type "1"; only the name and value vary.
            items.add(new ContextItem("1", name, value));
        }

        private void addSearchKeyword(String value){
            addItem("EducationSearchKeyword", value);
        }

        private void addIniItem(String iniName, String value){
            // For example, an iniName of "X" with value "Y" adds an item with Name
            // "EducationKeyINI^X" and Value "Y".
            addItem("EducationKeyINI^"+iniName, value);
        }

        private List<ContextItem> getItems(){
            return items;
        }
    }

    /**
     * Maps the education type to a localized accessibility label for the icon; a type not listed
     * in the switch leaves the description null.
     */
    private void updateContentDescription() {
        String content = null;
        switch (source.getEducationType()) {
            case ALLERGIES:
                content = getContext().getString(R.string.wp_inline_education_view_allergy);
                break;
            case DIAGNOSES:
            case KEYWORD_DIAGNOSES:
                content = getContext().getString(R.string.wp_inline_education_view_diagnosis);
                break;
            case MEDICATIONS:
                content = getContext().getString(R.string.wp_inline_education_view_medication);
                break;
            case PROCEDURES:
                content = getContext().getString(R.string.wp_inline_education_view_procedure);
                break;
            case LAB_RESULTS:
            case KEYWORD_LAB_RESULTS:
                content = getContext().getString(R.string.wp_inline_education_view_test_result);
                break;
            case IMMUNIZATIONS:
                content = getContext().getString(R.string.wp_inline_education_view_immunization);
                break;
        }
        imageView.setContentDescription(content);
    }

    /**
     * Adds one 25dp square info image centered in this frame; binding later tints it and sets its
     * description.
     */
    private void setupView(Context context) {
        int imageWidth = (int) UiUtil.dpToPx(context, 25);
        LayoutParams params = new LayoutParams(imageWidth, imageWidth);
        params.gravity = Gravity.CENTER;
        imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.info_button);
        this.addView(imageView);
    }

    /**
     * Returns the description that updateContentDescription set during binding.
     */
    public String getAccessibilityText() {
        return this.imageView.getContentDescription().toString();
    }

    /**
     * These getters let the jump dialog listener, which holds the view only weakly, reach the
     * bound host.
     */
    public FragmentActivity getParentActivity(){
        return this.activity;
    }
    public Fragment getParentFragment(){
        return this.fragment;
    }

    /**
     * Loads the education for the given context provider.
     */
    public void loadEducation() {
        // A successful bind must come first, because source is read here before any other check.
        String iniExternalName = source.getEducationType().getINI();
        String sourceName = source.getSourceName();

        FragmentManager fragmentManager;

        // requestEducation reads identifiers from the encounter, so an encounter context with no
        // encounter is reported as a server error and nothing is requested.
        if(encounterContext != null && encounterContext.getEncounter() == null){
            showServerError();
            return;
        }

        // Unlike getFragmentManager, this falls back to the activity when the fragment has no
        // manager; a fragment-bound view has a null activity, so it then returns without
        // requesting.
        if (fragment != null && fragment.getFragmentManager() != null) {
            fragmentManager = fragment.getFragmentManager();
        } else if (activity != null) {
            fragmentManager = activity.getSupportFragmentManager();
        } else {
            // If we don't have a fragment manager, we can't show the loading dialog, so we can't do the call
            // If we don't have an activity to parent ourselves, we don't bother doing anything
            return;
        }

        // Dismisses any loading dialog already shown under the shared tag and registers this view,
        // so a cancel or dismiss clears loading.
        LoadingDialog.showReplacing(fragmentManager, this);
        loading = true;

        // These final copies are used inside the anonymous listeners; manager is the one the
        // dialog was shown on, so dismissExisting finds the dialog there by tag.
        final FragmentManager manager = fragmentManager;

        final InlineEducationView view = this;

        // For example, a source named "N" with key "K" sends two items, the INI item carrying "N"
        // and the search keyword "K"; a blank key sends only the INI item.
        ContextDictionary context = new ContextDictionary();
        context.addIniItem(iniExternalName, sourceName);

        if(!StringUtils.isBlank(source.getSourceKey())){
            context.addSearchKeyword(source.getSourceKey());
        }

        requestEducation(patientContext, encounterContext, context, new OnWebServiceCompleteListener<WebUrl>() {
            @Override
            public void onWebServiceComplete(WebUrl webUrlData) {
                if (!loading) {
                    // We got canceled before we were done
                    return;
                }

                // Dismissing here also fires onLoadingDismissed, which clears loading for this
                // finished request.
                LoadingDialog.dismissExisting(manager);

                // An invalid URL is reported with the server error toast after the loading dialog
                // is gone.
                if (!webUrlData.isValidUrl()){
                    showServerError();
                    return;
                }

                // Web links open in a custom tab; any other URI goes through a confirmation dialog
                // before another app is launched.
                if (webUrlData.isWebLink()) {
                    WebUtil.openCustomTab(getContext(), webUrlData.getUrl(), null);
                }
                else {
                    ExternalJumpDialogFragment jumpFragment = ExternalJumpDialogFragment.newInstance(ExternalJumpDialogFragment.Action.LAUNCH_APP, webUrlData.getUri(), null);
                    // The listener keeps only a weak reference, so a dialog that is still showing
                    // does not keep this view alive.
                    jumpFragment.setListener(new InlineEducationViewDiaglogListener(view));

                    if (fragment != null) {
                        // Links the jump dialog to the hosting fragment when the view is bound to
                        // one.
                        jumpFragment.setTargetFragment(fragment, 0);
                    }
                    // No dialog is shown when no fragment manager is available, for example after
                    // the fragment has been detached.
                    if (getFragmentManager() != null)
                    {
                        jumpFragment.show(getFragmentManager(), null);
                    }
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // Like the complete path, a request that was cancelled or dismissed shows nothing.
                if (!loading) {
                    return;
                }
                LoadingDialog.dismissExisting(manager);
                showServerError();
            }
        });
    }

    /**
     * Launches the confirmed URI with an ACTION_VIEW intent from whichever host the view was bound
     * to; it holds the view weakly so the view can be collected while the dialog is open.
     */
    private static class InlineEducationViewDiaglogListener implements ExternalJumpDialogFragment.Listener {
        final private WeakReference<InlineEducationView>
                viewRef;

        InlineEducationViewDiaglogListener(InlineEducationView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onConfirmed(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs downloadArgs) {
            // Null once the view has been garbage-collected, in which case nothing is launched.
            InlineEducationView view = viewRef.get();
            if (view == null) {
                return;
            }

            Fragment fragment = view.getParentFragment();
            Activity activity = view.getParentActivity();
            // Requires a URI and at least one host-related object; the start call below still
            // needs either the fragment's activity or the bound activity.
            if( uri != null && (fragment != null || view.getFragmentManager()!=null || activity != null || view.getPackageManager()!=null)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK starts the target app in its own task, and the grant flags give the
                // receiving app read and write access to the URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.getActivity().startActivity(intent);
                    } else if (activity != null ) {
                        activity.startActivity(intent);
                    }
                }
                catch (Exception e) {
                    // Any failure to start, such as no app handling the URI, shows the missing
                    // application toast, but only when the view is bound to a fragment that has an
                    // activity.
                    if (fragment != null && fragment.getActivity() != null) {
                        Toast.makeText(fragment.getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Declining launches nothing.
         */
        @Override
        public void onDeclined(Uri uri) {

        }
    }

    /**
     * Applies the brand color (or a default) to the "info button" icon image.
     */
    public void applyBrandColor() {
        // Uses the organization theme's link color when there is one, otherwise gray;
        // patientContext must be set, which the bind calls do before calling this.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            imageView.setColorFilter(patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR));
        } else {
            imageView.setColorFilter(Color.GRAY);
        }
    }

    public boolean bindToFragment(IInlineEducationSource sourceData, IComponentHost componentHost, PatientContext patientContext, EncounterContext encounterContext, Fragment fragment){
        // When education is not allowed for this patient, the method returns false before any
        // field changes, so a previous binding stays intact.
        if (!InlineEducationContextProvider.isAllowedForPatient(sourceData.getEducationType(), patientContext.getPatient())) {
            return false; // Not permitted for this patient, so we don't do anything.
        }

        this.source = sourceData;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.fragment = fragment;
        // Clears the other host so the helpers use only the fragment.
        this.activity = null;

        // Both calls read patientContext or source, so they must run after the fields are set.
        applyBrandColor();
        updateContentDescription();

        return true;
    }

    public boolean bindToActivity(IInlineEducationSource sourceData, IComponentHost componentHost, PatientContext patientContext, EncounterContext encounterContext, FragmentActivity activity){
        if (!InlineEducationContextProvider.isAllowedForPatient(sourceData.getEducationType(), patientContext.getPatient())) {
            return false; // Not permitted for this patient, so we don't do anything.
        }

        this.source = sourceData;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.activity = activity;
        // Clears the fragment so the helpers fall through to the activity.
        this.fragment = null;

        applyBrandColor();
        updateContentDescription();

        return true;
    }

    /**
     * showReplacing builds its dialog with LoadingDialog.create, which adds no buttons, so this
     * view's dialog never triggers these two callbacks.
     */
    @Override
    public void onPositiveClicked() {

    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void onLoadingCancelled() {
        // Either callback marks the request as abandoned, and the response handlers then drop its
        // result.
        loading = false;
    }

    @Override
    public void onLoadingDismissed() {
        loading = false;
    }
}
