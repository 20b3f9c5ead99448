/*
 * Builds messaging screens as MyChartWebViewFragment instances or as argument Bundles for them,
 * and decides whether a patient or encounter may use messaging. Each builder picks a web activity
 * name such as "medicaladvice", "commcenter" or "conversation", adds query Parameters and wraps
 * them in MyChartWebArgs, passing the context as both of its first two arguments. The access
 * checks test for missing data first, then a server feature, then security points, and return the
 * first failure they find. Fragment titles come from the organization's custom string, with a
 * resource fallback.
 */
package com.brivitra.patientengagement.messaging;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implementation of IMessagingComponentAPI, used to launch various pieces of the Messaging component.
 */
public class MessagingComponentAPI implements IMessagingComponentAPI {

    /**
     * Prefers the organization's custom MESSAGES string from the shared ContextProvider. If that
     * is missing or blank, it uses the component's own title resource. With a null context neither
     * step runs and the result is an empty string.
     */
    private String resolveTitle(Context context) {
        String messagingagesTitle = "";
        if (context != null && ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            messagingagesTitle = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.MESSAGES);
        }
        if (StringUtils.isBlank(messagingagesTitle) && context != null) {
            messagingagesTitle = context.getResources().getString(R.string.wp_messages_component_title);
        }
        return messagingagesTitle;
    }

    /**
     * A missing context, patient or organization yields NOT_AUTHENTICATED before any other check,
     * and the MO_MESSAGES feature is checked before the security points. Inbox is required only
     * when checkForInbox is true. So a patient with CommCenter but without Inbox passes
     * checkMessagingAccess but fails checkMessagingEncounterAccess.
     */
    private ComponentAccessResult checkAccess(PatientContext patientContext, boolean checkForInbox) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.MO_MESSAGES)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else if (!patientContext.getPatient().hasSecurityPoint("CommCenter")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (checkForInbox && !patientContext.getPatient().hasSecurityPoint("Inbox")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * The four full-screen builders here differ only in the web activity name. Each passes no
     * parameters, the resolveTitle title and a close button.
     */
    @Override
    public MyChartWebViewFragment createMessagingFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstanceFull(new MyChartWebArgs(patientContext, patientContext, "medicaladvice", null), null, resolveTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment createMessagingOverviewFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstanceFull(new MyChartWebArgs(patientContext, patientContext, "askquestion", null), null, resolveTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment createMessagingWebFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstanceFull(new MyChartWebArgs(patientContext, patientContext, "commcenter", null), null, resolveTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment createMessagingSettingsFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstanceFull(new MyChartWebArgs(patientContext, patientContext, "customerservice", null), null, resolveTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment createEncounterMessagingFragment(EncounterContext encounterContext, Context context, String title) {
        // Returns null when the context carries no encounter, so callers must handle a missing
        // fragment.
        if (encounterContext.getEncounter() == null) {
            return null;
        }
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("folder", "8"));
        // Unlike the other builders, this one attaches a MessagingWebViewFragmentManager, which
        // keeps the encounter context in saved state and reacts to lifecycle events. It also uses
        // the caller's title and no button.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(encounterContext, encounterContext, "commcenter", params), MessagingWebViewFragmentManager.create(encounterContext), title, MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public ComponentAccessResult checkMessagingEncounterAccess(EncounterContext encounterContext) {
        return checkAccess(encounterContext, true);
    }

    @Override
    public ComponentAccessResult checkMessagingAccess(PatientContext patientContext) {
        return checkAccess(patientContext, false);
    }

    @Override
    public ComponentAccessResult checkMessagingVisibility(PatientContext patientContext) {
        // Follows its own rule: only the MedicalAdvice security point is checked, with no
        // MO_MESSAGES feature check. The result can therefore differ from checkMessagingAccess for
        // the same patient.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("MedicalAdvice")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Bundle createMessagingArgsWithFlag(PatientContext context, String flagId, String flagName, boolean isFlagIdEncrypted, String orgId) {
        String encodedOrgId, encodedFlagId;
        try {
            // The flag id is URL-encoded as UTF-8; for example, "a b&c" becomes "a+b%26c". Java
            // platforms always support UTF-8, so the null return on UnsupportedEncodingException
            // is not reached in practice.
            encodedFlagId = URLEncoder.encode(flagId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        ArrayList<Parameter> params = new ArrayList<>();
        // flagName becomes the parameter name itself, so the caller chooses which query key
        // carries the encoded id.
        params.add(new Parameter(flagName, encodedFlagId));
        params.add(new Parameter("isencrypted", isFlagIdEncrypted ? "1" : "0"));
        // A blank orgId adds no org parameter, and the web activity then gets only the flag and
        // isencrypted entries.
        if (!StringUtils.isBlank(orgId)) {
            try {
                encodedOrgId = URLEncoder.encode(orgId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            params.add(new Parameter("org", encodedOrgId));
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "conversation", params);
        // Every Bundle builder fills the same three entries: the web args, the close button style
        // as its int value, and the refresh flag set to true.
        Bundle newUIArgs = new Bundle();
        newUIArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        newUIArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        newUIArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return newUIArgs;
    }

    @Override
    public Bundle createMessageProviderArgs(PatientContext context, IMessageProvider provider) {
        String encodedOrgId;
        ArrayList<Parameter> params = new ArrayList<>();
        // The provider id goes in as given. Only the organization id is URL-encoded, and it is
        // added only when the provider's organization is external.
        params.add(new Parameter("provRecip", provider.getId()));
        params.add(new Parameter("isProvEncrypted", provider.isIdEncrypted() ? "1" : "0"));
        if (provider.getPEOrganizationForMessage().isExternal()) {
            try {
                encodedOrgId = URLEncoder.encode(provider.getPEOrganizationForMessage().getOrganizationID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            params.add(new Parameter("org", encodedOrgId));
        }
        // This builder and createMessagingArgs pass a new, empty PEOrganizationInfo as a fifth
        // argument, while the other Bundle builders use the four-argument constructor.
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "medicaladvice", params, new PEOrganizationInfo());
        Bundle newUIArgs = new Bundle();
        newUIArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        newUIArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        newUIArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return newUIArgs;
    }

    @Override
    public Bundle createMessagingThreadArgs(PatientContext context, String threadId) {
        ArrayList<Parameter> params = new ArrayList<>();
        params.add(new Parameter("task", threadId));
        // The encrypted flag is always "1", so the thread id is always marked as encrypted.
        params.add(new Parameter("isLtkIdEncrypted", "1"));
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "educationquestion", params);
        Bundle newUIArgs = new Bundle();
        newUIArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        newUIArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        newUIArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return newUIArgs;
    }

    @Override
    public Bundle createMessagingArgs(PatientContext context, String subject, String orgId) {
        String encodedOrgId;
        ArrayList<Parameter> params = new ArrayList<>();
        // The subject is added as given, without URL encoding, unlike orgId below.
        params.add(new Parameter("subject", subject));
        if (!StringUtils.isBlank(orgId)) {
            try {
                encodedOrgId = URLEncoder.encode(orgId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            params.add(new Parameter("org", encodedOrgId));
        }
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "medicaladvice", params, new PEOrganizationInfo());
        Bundle newUIArgs = new Bundle();
        newUIArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        newUIArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        newUIArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return newUIArgs;
    }

    @Override
    public Bundle createMessagingBundle(PatientContext context, String accountNumber, String messageContext) {
        ArrayList<Parameter> params = new ArrayList<>();
        // The account number and the message context are both passed unencoded to the
        // billingcustsvc activity.
        params.add(new Parameter("account", accountNumber));
        params.add(new Parameter("context", messageContext));
        MyChartWebArgs webArgs = new MyChartWebArgs(context, context, "billingcustsvc", params);
        Bundle newUIArgs = new Bundle();
        newUIArgs.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        newUIArgs.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        newUIArgs.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return newUIArgs;
    }
}
