package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface to coordinate with the native messages implementation.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {

    /**
     * A method to create the Intent which will launch the native messages activity.
     *
     * @param patientContext the patient context
     * @param context The context to be used.
     * @param provider The IMessageProvider instance which contains the provider information.
     * @return the Intent launching to the native messages page.
     */
    public Intent createNativeMessagesIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider);
}
