/*
 * Implements the component API through which other modules reach the Now feature. It checks access
 * before building any fragment, loads the patient's current Now info through a short-lived cache
 * for each context, and turns deep-link parameters into redirect URLs and intents. loadInfo
 * answers from the cache or runs the web service and caches the result, and both
 * loadMyChartNowActivities and requestMyChartNowData are built on it. The enabled flag, the
 * activity identifier and the cache are per-instance state, and refreshMyChartNow empties the
 * cache and resets the identifier.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicFragment;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;
import com.brivitra.patientengagement.mychartnow.fragments.NowFullscreenFragment;
import com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextFeedTheme;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    /**
     * Cache keyed by the context's equals and hashCode; entries are written only after a
     * successful load and dropped when read after they expire.
     */
    private HashMap<PatientContext, CachedNowInfo> mInfoCache;

    /**
     * Reported by isMyChartNowAvailable; it changes only through setMyChartNowEnabled and starts
     * as false.
     */
    private boolean mEnabled;

    /**
     * Returned by getMyChartNowIdentifier; it starts empty and goes back to empty on
     * refreshMyChartNow.
     */
    private String mActivity;

    public MyChartNowComponentAPI() {
        mInfoCache = new HashMap<>();
        mEnabled = false;
        mActivity = "";
    }

    @Override
    public IMyChartNowSwitcher createMyChartNowSwitcher(EncounterContext encounterContext, String title) {
        // The title is mapped to a feature type, so the switcher opens on the feature that matches
        // the given activity title.
        return NowSwitcherFragment.newInstance(encounterContext, MyChartNowFeatureType.enumFromActivity(title));
    }

    @Override
    public String getMyChartNowIdentifier() {
        return mActivity;
    }

    @Override
    public void loadMyChartNowActivities(final PatientContext patientContext, final OnMyChartNowActivitiesLoaded listener) {
        // A missing context, patient or user ends the call at once with a null list rather than an
        // empty one, and no request is made.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getUser() == null) {
            listener.myChartNowActivitiesLoaded(null);
            return;
        }

        loadInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo info) {
                // Get the list of activity descriptors based on the features returned.
                listener.myChartNowActivitiesLoaded(getActivityDescriptors(info, patientContext));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // The error message is chosen from the patient's Now context id; a blank or
                // unparsable id gives resource id 0, so the listener must handle 0 as "no
                // message".
                String nowId = patientContext.getPatient().getNowContextId();
                NowContextID id = (!StringUtils.isBlank(nowId)) ? NowContextID.getValueFromString(nowId) : null;
                int resId = id != null ? id.getGenericErrorMessage() : 0;
                listener.myChartNowActivitiesError(resId);
            }
        });
    }

    @Override
    public Fragment getMyChartNowFragment(PatientContext context) {
        // Returns null unless the access check passes, which needs both a patient and a non-blank
        // Now context id.
        if (checkMyChartNowAccess(context) == ComponentAccessResult.ACCESS_ALLOWED) {
            return MyChartNowFragment.getInstance(context);
        }

        return null;
    }

    @Override
    public String formatMyChartNowParameters(Map<String, String> parameters) {
        if (parameters == null) {
            return null;
        }

        // An explicit redirecturi is used as given; a URL is built only when it is blank.
        String redirecturi = parameters.get("redirecturi");

        if (StringUtils.isBlank(redirecturi)) {

            // Works on a copy so the caller's map keeps its "mode" entry, which the final mode
            // check still reads.
            HashMap<String, String> configuredParameters = new HashMap<>(parameters);

            String mode = configuredParameters.get("mode");
            configuredParameters.remove("mode");

            String target = null;

            // Only the telehealth mode has a deep-link target. For example, {mode: telehealth, x:
            // 1} with no redirecturi builds a URL for "fdiredirect" from {x: 1}, while a blank or
            // other mode returns null here.
            if ("telehealth".equalsIgnoreCase(mode)) {
                target = "fdiredirect";
            }

            if (target == null) {
                return null;
            }

            IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkApi == null) {
                return null;
            }

            redirecturi = deepLinkApi.buildUrl(target, configuredParameters);
        }

        // The mode is checked even when redirecturi was supplied: {redirecturi: u} with no mode
        // returns u, but {redirecturi: u, mode: other} returns null.
        if (isValidMode(parameters.get("mode"))) {
            return redirecturi;
        }

        return null;
    }

    /**
     * A blank mode counts as valid. Otherwise the match ignores case, so "WB_Messages" is
     * accepted.
     */
    private static Boolean isValidMode(String mode) {
        if (StringUtils.isBlank(mode)) {
            return true;
        }

        switch (mode.toLowerCase()) {
            case "telehealth":
            case "wb_continuingcare":
            case "wb_messages":
            case "wb_questionnaires":
                return true;

            default:
                return false;
        }
    }

    @Override
    public void setMyChartNowEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public CharSequence getMyChartNowLabel(Context context, String activityDescriptor) {
        // Returns null when the descriptor does not parse to a known context id.
        NowContextID id = NowContextID.getValueFromString(activityDescriptor);
        if (id == null) {
            return null;
        }
        return id.getOtherActivityListTitle(context);
    }

    @Override
    public Fragment getMyChartNowTopicFragment(PatientContext patientContext, String activityName, boolean useNativeActivity) {
        if (checkMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return NowFullscreenFragment.createFragment(patientContext, activityName, useNativeActivity);
    }

    /**
     * Answers from the cache when there is a fresh entry; otherwise it requests the current
     * context, including non-original features, and caches the result before passing it on. Errors
     * go straight to errorListener and are never cached.
     */
    public void loadInfo(final PatientContext patientContext, final OnWebServiceCompleteListener<NowInfo> completeListener, OnWebServiceErrorListener errorListener) {
        NowInfo nowInfo = getCachedInfo(patientContext);
        if (nowInfo != null) {
            completeListener.onWebServiceComplete(nowInfo);
            return;
        }

        MyChartNowWebService webService = MyChartNowServiceProvider.getService();
        webService.getCurrentContext(patientContext, true).setCompleteListener(new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo result) {
                // The result is cached before the listener runs, so any loadInfo call that the
                // listener makes for the same context within the expiry window gets this result
                // back. A null result is stored as well, but getCachedInfo returns it as null,
                // which counts as a miss.
                cacheInfo(patientContext, result);
                completeListener.onWebServiceComplete(result);
            }
        }).setErrorListener(errorListener).run();
    }

    @Override
    public Fragment getMyChartNowHomeFragment(PatientContext patientContext) {
        if (checkMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return MyChartNowClassicFragment.getInstance(patientContext);
    }

    public void setActivity(String activity) {
        mActivity = activity;
    }

    @Override
    public List<String> getMyChartNowActivityNames() {
        ArrayList<String> descriptors = new ArrayList<>();
        // Lists the string form of every context id except None, in enum declaration order.
        for (NowContextID id : NowContextID.values()) {
            if (id != NowContextID.None) {
                descriptors.add(NowContextID.getStringFromValue(id));
            }
        }
        return descriptors;
    }

    @Override
    public synchronized void launchMyChartNow(Context context, EncounterContext encounterContext, String activityDescriptor) {
        Intent intent = new Intent("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED");
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER", encounterContext);
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY", activityDescriptor);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Fragment getMyChartNowOverviewFragment(PatientContext patientContext) {
        if (checkMyChartNowAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return NowFullscreenFragment.getInstance(patientContext);
    }

    @Override
    public int getMyChartNowPriority(String contextName) {
        // Unparsable names get 0; otherwise the value comes from the parsed id's icon.
        NowContextID id = NowContextID.getValueFromString(contextName);
        if (id == null) {
            return 0;
        }

        return id.getIcon();
    }

    @Override
    public void requestMyChartNowData(Context context, PatientContext patientContext, final String activityName, final OnWebServiceCompleteListener<String> listener) {

        // Returns without calling the listener when the context or activity name is null.
        if (patientContext == null || activityName == null) {
            return;
        }

        if (patientContext instanceof EncounterContext) {
            // An encounter context is replaced by the matching patient-level context, so loadInfo
            // uses the same cache key as patient-level callers.
            patientContext = ContextProvider.getInstance().getPatientContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient());
        }

        final MyChartNowFeatureType activityType = MyChartNowFeatureType.enumFromActivity(activityName);

        // Final copies are needed because patientContext is reassigned above and so cannot be
        // captured by the anonymous listener.
        final Context fContext = context;
        final PatientContext fPatientContext = patientContext;

        loadInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo nowInfo) {
                if (nowInfo == null || nowInfo.getEncounter() == null) {
                    listener.onWebServiceComplete(null);
                    return;
                }

                // Only the first feature whose activity matches the requested type is reported,
                // and it is reported as its display name for this context.
                for (Feature feature : nowInfo.getEncounter().getFeatures()) {
                    if (feature.getActivity() == activityType) {

                        String data = feature.getDisplayName(fContext, fPatientContext);

                        listener.onWebServiceComplete(data);
                        break;
                    }
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // Failures are reported as a null result through the complete listener, because
                // this API takes no error listener.
                listener.onWebServiceComplete(null);
            }
        });
    };

    @Override
    public Intent createMyChartNowIntent(Context context, Map<String, String> parameters) {
        if (context == null) {
            return null;
        }

        // The parameters must first resolve to a URL through formatMyChartNowParameters; any null
        // along the way gives a null intent.
        String url = formatMyChartNowParameters(parameters);
        if (url == null) {
            return null;
        }

        IDeepLinkComponentAPI deepLinkApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkApi == null) {
            return null;
        }

        return deepLinkApi.createLinkIntent(url, context);
    }

    @Override
    public IMyChartNowItemFeedTheme getMyChartNowItemFeedTheme(String contextName) {
        return new NowContextFeedTheme(contextName);
    }

    @Override
    public void refreshMyChartNow() {
        // The cache is cleared, so the next load of any context goes to the web service.
        mInfoCache.clear();
        setActivity("");
    }

    @Override
    public boolean isMyChartNowAvailable() {
        return mEnabled;
    }

    /**
     * Returns an empty list when there is no info, no encounter, or no bedside context. Otherwise
     * it keeps the descriptor of each non-null feature whose type allows the bedside context and
     * maps to a non-null descriptor.
     */
    private static ArrayList<String> getActivityDescriptors(NowInfo nowInfo, PatientContext patientContext) {
        ArrayList<String> descriptors = new ArrayList<String>();
        if (nowInfo != null) {
            NowEncounter encounter = nowInfo.getEncounter();
            if (encounter != null) {
                ContextProvider cProvider = ContextProvider.getInstance();
                // The encounter is registered with the context provider before the bedside context
                // is looked up for it.
                cProvider.setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));
                BedsideContext bedsideContext = cProvider.getBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
                if (bedsideContext == null) {
                    return descriptors;
                }

                ArrayList<Feature> features = encounter.getFeatures();
                if (features != null) {
                    for (Feature feature : features) {
                        if (feature != null) {
                            MyChartNowFeatureType featureType = feature.getActivity();
                            if (featureType != null && featureType.hasSecurityForEncounter(bedsideContext)) {
                                String descriptor = MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getActivity());
                                if (descriptor != null) {
                                    descriptors.add(descriptor);
                                }
                            }
                        }
                    }
                }
            }
        }
        return descriptors;
    }

    @Override
    public ComponentAccessResult checkMyChartNowAccess(PatientContext patientContext) {
        // The checks run in order: a missing context or patient gives NOT_AUTHENTICATED, a blank
        // Now context id gives MISSING_SECURITY, and anything else gives ACCESS_ALLOWED.
        if (patientContext == null || patientContext.getPatient() == null) {// user is not authenticated or no access to patient
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (StringUtils.isBlank(patientContext.getPatient().getNowContextId())) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    private void cacheInfo(PatientContext patientContext, NowInfo nowInfo) {
        CachedNowInfo cachedNowInfo = mInfoCache.get(patientContext);
        if (cachedNowInfo != null) {
            mInfoCache.remove(patientContext);
        }

        mInfoCache.put(patientContext, new CachedNowInfo(nowInfo));
    }

    /**
     * Expired entries are removed when they are read, so stale data never reaches a caller and the
     * next load refetches.
     */
    private NowInfo getCachedInfo(PatientContext patientContext) {
        if (patientContext == null) {
            return null;
        }

        CachedNowInfo cachedNowInfo = mInfoCache.get(patientContext);
        if (cachedNowInfo == null) {
            return null;
        } else if (cachedNowInfo.isExpired()) {
            mInfoCache.remove(patientContext);
            return null;
        } else {
            return cachedNowInfo.getInfo();
        }
    }

    /**
     * Holds one loaded result together with the time it was stored.
     */
    private class CachedNowInfo {

        private NowInfo info;

        private Long timestamp;

        CachedNowInfo(NowInfo info) {
            this.info = info;
            timestamp = System.currentTimeMillis();
        }

        NowInfo getInfo() {
            return info;
        }

        /**
         * Expires only when strictly more than 60000 ms have passed: an entry stored at t=0 is
         * still valid at t=60000 and expires at t=60001.
         */
        boolean isExpired() {
            final long EXPIRATION_TIME = 60000;
            return (System.currentTimeMillis() - timestamp) > EXPIRATION_TIME;
        }

    }

}
