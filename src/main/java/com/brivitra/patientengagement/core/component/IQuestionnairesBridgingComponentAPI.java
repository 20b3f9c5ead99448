/*
 * Declares one method that builds an Intent for opening a bridged questionnaire.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {
    /**
     * Returns an Intent rather than a fragment, so the caller must start it.
     */
    Intent createQuestionnairesBridgingIntent(PatientContext patientContext, Context context, String surveyoryUserId, String instanceId, String questionnaireLink);
}
