package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * Interface to coordinate with the component implementation containing Messaging functionality.
 */
public interface IMessagingComponentAPI extends IComponentAPI {

    /**
     * An interface that will be implemented by modules which provides messaging accesses.
     */
    public interface IMessageProvider {
        /**
         * A method used to get organization information.
         * @return The organization information.
         */
        PEOrganizationInfo getPEOrganizationForMessage();

        /**
         * A method used to get the Provider ID.
         * @return The ID of the provider that is being messaged.
         */
        String getId();

        /**
         * A method used to get the Provider name.
         * @return The name of the provider that is being messaged.
         */
        String getName();

        /**
         * A method to get whether it is a PCP or not.
         * @return A boolean indicating whether the provider is a PCP or not.
         */
        boolean isPcp();

        /**
         * A method used to check if the provider ID is encrypted or not.
         * @return A boolean indicating whether the provider ID is encrypted or not.
         */
        boolean isIdEncrypted();

        /**
         * A method used to get the URL for the provider photo.
         * @return The URL for the provider photo.
         */
        String getPhotoUrl();

        /**
         * A method used to get the type of PCP.
         * @return A string representing the PCP type.
         */
        String getPcpType();

        /**
         * Returns the end date of the provider's out-of-contact period.
         */
        Date getOutOfContactEndDate();
    }

    /**
     * Checks to see that the current user has access to Patient Context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @param patientContext The Patient Context being checked.
     * @return a ComponentAccessResult representing the status of access to the Patient Context
     */
    ComponentAccessResult checkMessagingAccess(PatientContext patientContext);


    /**
     * Checks to see that the current user has access to the provided organization context authorization. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @param encounterContext The organization context being checked.
     * @return ComponentAccessResult for the User Context being checked.
     */
    ComponentAccessResult checkMessagingEncounterAccess(EncounterContext encounterContext);

    /**
     * Checks to see if the Messaging component should show or not
     *
     * @param patientContext The current context to check.
     * @return a ComponentAccessResult representing the status of access to the current User Context
     */
    ComponentAccessResult checkMessagingVisibility(final PatientContext patientContext);

    /**
     * Creates a Messaging Fragment for the given context.
     * @param patientContext the patient context
     * @param context The context to be used to instantiate the web view.
     * @return the MyChartWebViewFragment with the messages web page instantiated
     */
    MyChartWebViewFragment createMessagingFragment(final PatientContext patientContext, final Context context);

    /**
     * Creates a Messaging Overview Fragment for the given context.
     * @param patientContext the patient context
     * @param context The context to be used to instantiate the web view.
     * @return the MyChartWebViewFragment with the messages overview web page instantiated
     */
    MyChartWebViewFragment createMessagingOverviewFragment(final PatientContext patientContext, final Context context);

    /**
     * A method to create a Messaging Settings fragment.
     *
     * @param patientContext the patient context
     * @param context The context to be used to instantiate the web view.
     * @return the MyChartWebViewFragment with the messages settings web page instantiated
     */
    MyChartWebViewFragment createMessagingSettingsFragment(final PatientContext patientContext, final Context context);

    /**
     * A method to create a Messaging fragment for an organization.
     *
     * @param encounterContext the organization context
     * @param context The context to be used to instantiate the web view.
     * @param name The User's name
     * @return the MyChartWebViewFragment with the messages web page instantiated
     */
    MyChartWebViewFragment createEncounterMessagingFragment(final EncounterContext encounterContext, final Context context, final String name);

    /**
     * A method to create the arguments that would be used to create a Messaging View.
     *
     * @param context The PatientContext to be used to instantiate the web view args.
     * @param messageProviderId The message provider Id to be used to instantiate the web view args.
     * @param messageReason The message reason to be used to instantiate the web view args.
     * @return the Bundle with the message arguments to create the Messaging page.
     */
    Bundle createMessagingArgs(final PatientContext context, final String messageProviderId, final String messageReason);

    /**
     * A method to create the arguments that would be used to create a Messaging Thread View.
     *
     * @param context The PatientContext to be used to instantiate the web view args.
     * @param iqId The thread id to be used to instantiate the web view args.
     * @return the Bundle with the message arguments to create the Messaging page.
     */
    Bundle createMessagingThreadArgs(final PatientContext context, final String iqId);

    /**
     * A method to create the arguments that would be used to create a Messaging View.
     *
     * @param patientContext The PatientContext to be used to instantiate the web view args.
     * @param patientId The patientId to be used to instantiate the web view args.
     * @param userName The userName to be used to instantiate the web view args.
     * @param showComposeView a value representing whether to launch directly to the compose view
     * @param preferredPcpType the preferred PCP type
     * @return the Bundle with the message arguments to create the Messaging page.
     */
    Bundle createMessagingArgsWithFlag(PatientContext patientContext, String patientId, String userName, boolean showComposeView, String preferredPcpType);

    /**
     * A method to create the messaging bundle
     *
     * @return the Bundle with the message arguments to create the Messaging page.
     */
    Bundle createMessagingBundle(final PatientContext context, final String pcpType, final String photoUrl);

    /**
     * A method to create the arguments that would be used to create a Messaging View.
     *
     * @param context The PatientContext to be used to instantiate the web view args.
     * @param messageableProvider The messageable provider interface.
     * @return the Bundle with the message arguments to create the Messaging page.
     */
    Bundle createMessageProviderArgs(final PatientContext context, final IMessageProvider messageableProvider);

    /**
     * A method to create the Messaging web fragment.
     * @param patientContext the patient context
     * @param context The context to be used to instantiate the web view.
     * @return a MyChartWebViewFragment with the Messaging page.
     */
    MyChartWebViewFragment createMessagingWebFragment(PatientContext patientContext, Context context);
}
