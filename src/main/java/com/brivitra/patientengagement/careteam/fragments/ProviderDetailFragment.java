/*
 * Shows one outpatient provider in an alert dialog whose content is an
 * OutpatientProviderDetailView, which reports message, schedule and hide taps back through the
 * Listener methods. newInstance packs the patient context, provider and hide permission into the
 * arguments, and onCreate unpacks them. onAttach requires the target fragment to implement
 * ProviderDetailListener; it is told the outcome of a hide or unhide request. Every action method
 * dismisses the dialog when it finishes, while the hide request's callbacks may arrive after that.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamServices;
import com.brivitra.patientengagement.careteam.CareTeamWebServiceApi;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.careteam.viewholders.OutpatientProviderDetailView;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Dialog Fragment to show {@link OutpatientProvider} details.
 */
public class ProviderDetailFragment extends DialogFragment implements OutpatientProviderDetailView.Listener {
    /**
     * Argument keys, written in newInstance and read in onCreate.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";
    private static final String KEY_CAN_HIDE_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_CAN_HIDE_PROVIDER";

    private PatientContext patientContext;
    private OutpatientProvider provider;
    private ProviderDetailListener listener;
    /**
     * Passed through to the detail view, which decides whether to offer the hide action.
     */
    private boolean canHideProvider;

    /**
     * Implemented by the target fragment, which is told whether a care team status change
     * succeeded.
     */
    public interface ProviderDetailListener {
        void onHideFailed();
        void onHideSucceeded();
    }

    public static ProviderDetailFragment newInstance(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider) {
        ProviderDetailFragment fragment = new ProviderDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_PROVIDER, provider);
        args.putBoolean(KEY_CAN_HIDE_PROVIDER, canHideProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from the target fragment, not the parent or activity, so callers must
        // set a target fragment before showing the dialog.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ProviderDetailListener) {
            listener = (ProviderDetailListener) targetFragment;
        } else {
            throw new IllegalArgumentException(targetFragment.toString() + " must implement " + ProviderDetailListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, every field stays null or false, and onCreateDialog then builds an
        // empty dialog.
        if (args != null) {
            patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            provider = args.getParcelable(KEY_PROVIDER);
            canHideProvider = args.getBoolean(KEY_CAN_HIDE_PROVIDER);
        }
    }

    @Override
    public void onMessageClick(OutpatientProvider provider) {
        // An external organization without communication center access is routed to native
        // messages; all other providers go to the medadvice deep link.
        if (provider.isExternalOrganization() && !provider.hasCommCenterAccess()) {
            INativeMessagesComponentAPI nativeMessagesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.NativeMessages, INativeMessagesComponentAPI.class);

            // A missing component leaves the tap with no effect beyond closing the dialog.
            if (nativeMessagesComponentAPI != null) {
                startActivity(nativeMessagesComponentAPI.createNativeMessagesIntent(patientContext, getContext(), provider));
            }
        } else {
            Gson gson = new Gson();
            // A messaging-specific copy of the provider is serialized to JSON and URL-encoded, so
            // it can travel as the "provider" deep link parameter.
            String jsonProviderString = gson.toJson(provider.copyForMessaging());
            HashMap<String, String> deepLinkParameters = new HashMap<>();

            try {
                // If encoding fails, the map stays empty and the deep link is built without a
                // provider.
                deepLinkParameters.put("provider", URLEncoder.encode(jsonProviderString, "UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                // Should not happen with known encoding UTF-8.
            }

            IDeepLinkComponentAPI iDeepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
            if (iDeepLinkComponentAPI != null) {
                iDeepLinkComponentAPI.openDeepLink(getActivity(), patientContext.getPatient(), iDeepLinkComponentAPI.buildUrl("medadvice", deepLinkParameters), null);
            }
        }

        dismiss();
    }

    @Override
    public void onScheduleClick(OutpatientProvider provider) {
        IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);

        // A scheduling-specific copy is handed to the appointment component instead of the
        // provider shown in the dialog.
        final OutpatientProvider copiedProvider = provider.copyForScheduling();

        if (appointmentComponentAPI != null) {
            Intent intent = appointmentComponentAPI.createScheduleIntent(this.getContext(), copiedProvider);
            startActivity(intent);
        }

        dismiss();
    }

    @Override
    public void onHideClick(OutpatientProvider provider) {
        // Toggles between the two states: Hidden becomes NoStatus, and any other status becomes
        // Hidden.
        ProviderCareTeamStatus newStatus = provider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden ? ProviderCareTeamStatus.NoStatus : ProviderCareTeamStatus.Hidden;

        // A final copy is needed so the anonymous completion listener can capture it.
        final ProviderCareTeamStatus finalStatus = newStatus;
        WebService<CareTeamWebServiceApi.SuccessResponse> service = (WebService<CareTeamWebServiceApi.SuccessResponse>) CareTeamServices.getInstance()
                .updateProviderCareTeamStatus(patientContext, provider.getProviderID(), newStatus);
        // The local provider changes only after the server confirms, so a failed request leaves
        // the displayed status unchanged.
        service.setOnCompleteListener(new OnWebServiceCompleteListener<CareTeamWebServiceApi.SuccessResponse>() {
            @Override
            public void onWebServiceComplete(CareTeamWebServiceApi.SuccessResponse output) {
                // Update the provider's status.
                provider.setCareTeamStatus(finalStatus);

                if (listener != null) {
                    listener.onHideSucceeded();
                }
            }
        });
        // setOnErrorListener's return value is used to call run, which starts the request once
        // both listeners are attached.
        service.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                if (listener != null) {
                    // Tell the parent the update failed.
                    listener.onHideFailed();
                }
            }
        }).run();

        // The dialog closes right away without waiting for the request; the result reaches the
        // target fragment through listener.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // If the context, provider or patient context is missing, the dialog is created with no
        // content and no OK button.
        if (getContext() != null && provider != null && patientContext != null) {
            IMessagingComponentAPI messagingAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // Messaging is offered only when the messages component exists and grants access for
            // this patient. Scheduling likewise needs the appointment component's access check to
            // pass.
            boolean allowMessaging = messagingAPI != null && messagingAPI.checkMessagingVisibility(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;

            IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            boolean enableScheduling = appointmentComponentAPI != null && appointmentComponentAPI.checkAccess() == ComponentAccessResult.ACCESS_ALLOWED;

            // Add the custom view to the dialog.
            final OutpatientProviderDetailView providerDetailView = new OutpatientProviderDetailView(getContext(), provider, patientContext, allowMessaging, enableScheduling, canHideProvider);
            providerDetailView.setListener(this);
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setView(providerDetailView.getView());
        }

        return builder.create();
    }
}
