/*
 * Shows the terms and conditions during pre-login, fills in their patient list placeholder and
 * renders them in a WebView. The base activity drives the steps: showSignIn calls loadTerms, whose
 * success callback starts the idle timers, stores the terms and calls loadContent, while
 * prepareContent wires the accept and decline buttons. Every exit goes through finishWithResult,
 * which sends a local "termsConditionsFinished" broadcast, sets the activity result and finishes.
 * Loaded terms are handed to a recreated instance through getActivityData and handleRestoredData,
 * and onDestroy stops the idle timers unless the accept path completed login.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * Terms & conditions activity.
 */
public class TermsConditionsActivity extends PreLoginMyChartActivity
{
    /**
     * Set only after the load callback has rendered the terms; together with fPresetTerms it
     * decides isSessionRequired.
     */
    private boolean termsLoaded;
    /**
     * True only when handleRestoredData received terms from a previous instance.
     */
    private boolean fPresetTerms;
    private TermsConditions termsConditions;
    /**
     * Starts true and is cleared only when finishLogin reports back, so onDestroy stops the idle
     * timers after a decline, a failure or an abandoned screen, but leaves them running once login
     * has completed.
     */
    private boolean fSession = true;

    /**
     * Formats the patient list in a user friendly way to be displayed connected with the proxy's terms and conditions text
     *
     * @param termsAndConditions the plain text terms and conditions message
     * @return the tac param with the patient list placeholder replaced by the formatted patient list
     */
    private String fillPatientList(String termsAndConditions)
    {
        List<PatientAccess> patients = Session.getPatients();
        StringBuilder formattedText = new StringBuilder();
        int patientsCount = patients.size();

        // Separators go before each name except the first one written: with patients A, B, C the
        // result is "<b>A</b>" + primary list separator + "<b>B</b> and <b>C</b>". An empty
        // patient list yields an empty string.
        for (int index = 0; index < patientsCount; index++)
        {
            if (formattedText.length() > 0)
            {
                if (index == (patientsCount - 1))
                {
                    String separator = " " + getString(R.string.wp_general_and) + " ";
                    formattedText.append(separator);
                }
                else
                {
                    String separator = CustomStrings.getString(this, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
                    formattedText.append(separator);
                }
            }

            // The first patient is skipped for a proxy-only user; in that case nothing has been
            // written at index 1, so no separator precedes it, e.g. patients X, B, C give
            // "<b>B</b> and <b>C</b>".
            if ((index == 0 && !Session.getUser().isProxyOnly()) || index > 0)
            {
                formattedText.append("<b>");
                formattedText.append(formatPatientAccess(patients.get(index)));
                formattedText.append("</b>");
            }
        }

        // The \Q...\E quoting makes the placeholder match literally, and every occurrence is
        // replaced.
        return termsAndConditions.replaceAll("\\Q@MYCHART@PATIENTLIST@\\E", formattedText.toString());
    }

    /**
     * Returns the correct alert dialog message to display when login to MyChart has been allowed but
     * the user must review information.
     * @return The value of the alert dialog message
     */
    private String getAlertMessage()
    {
        TermsConditionsEnum termsConditionsEnum = Session.getTermsConditionsStatus();
        // Only the proxy-disclaimer and updated-terms statuses produce a message; any other status
        // returns an empty string, which onCreate treats as no alert.
        switch(termsConditionsEnum)
        {
            case PROXYDISCLAIMERONLY:
                return CustomStrings.getString(this, CustomStrings.StringType.GRANTED_PATIENT_ACCESS);
            case UPDATEDTERMS:
                return getString(R.string.wp_login_updatedtermsconditionsalert);
            default:
                return "";
        }
    }

    /**
     * Provides the HTML-escaped patient name.
     *
     * @param patient The {@code PatientAccess} data to display
     * @return The escaped name for the {@code PatientAccess} data
     */
    private String formatPatientAccess(PatientAccess patient)
    {
        // Names are escaped because they are wrapped in <b> tags and rendered as HTML, so a name
        // containing "<" or "&" shows as text rather than markup.
        if(patient.isSelf())
        {
            return Html.escapeHtml(PatientNames.getFormattedName(this, patient, false));
        }
        else
        {
            return Html.escapeHtml(PatientNames.getName(patient));
        }
    }

    private void loadTerms(boolean fProxyTcForPatient)
    {
        // On success the idle timers start before anything else, and termsLoaded is set only after
        // loadContent has run.
        AuthenticationService.loadTermsConditions(fProxyTcForPatient,  new AuthenticationService.TermsConditionsListener()
        {
            @Override
            public void onTermsConditionsLoaded(TermsConditions terms)
            {
                IdleTimeoutManager.start();
                SessionIdleTimer.start();

                termsConditions = terms;

                // The filled-in text is written back into the terms object, so the copy handed on
                // by getActivityData already contains the patient list and a restored instance
                // renders it without refilling.
                String content = fillPatientList(termsConditions.getContent());
                termsConditions.setContent(content);
                loadContent();
                termsLoaded = true;
            }

            @Override
            public void onFailed()
            {
                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    private void finishWithResult(boolean success, AuthenticationService.LoginResult loginResult)
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TermsConditionsActivity.this);
        // Both branches receive the same action and "termsConditionsWorkflowComplete" extra, so a
        // receiver tells success from failure by that extra; on failure the intent comes from
        // getFailureIntent for the given result.
        Intent intent = null;

        if(success)
        {
            intent = new Intent();
        }
        else
        {
            intent = AuthenticationService.getFailureIntent(loginResult);
        }

        intent.setAction("termsConditionsFinished");
        intent.putExtra("termsConditionsWorkflowComplete", success);
        localBroadcastManager.sendBroadcast(intent);

        // Closes the progress dialog opened by the accept button before the activity finishes.
        dismissProgressDialog();
        if (success)
        {
            // Success reports result code 10000; every failure reports RESULT_CANCELED with the
            // failure intent.
            setResult(10000, intent);
        }
        else
        {
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    @Override
    protected void loadContent()
    {
        // The percent escaping below changes "50% off" to "50%25 off" but leaves an encoded
        // sequence such as "%2F" untouched.
        String contentText = termsConditions.getContent();

        // escape stray percent signs that are not part of an encoded sequence
        contentText = contentText.replaceAll("%(?![0-9a-fA-F]{2})", "%25");

        WebView termsWebView = findViewById(R.id.TermsConditions_Text);

        // When the layout has no WebView with this id, nothing is rendered.
        if (termsWebView != null)
        {
            termsWebView.loadDataWithBaseURL(
                    null,
                    StringUtils.formatHtmlContent(getApplicationContext(), contentText),
                    "text/html",
                    "UTF-8",
                    null);
        }
    }

    @Override
    protected void showSignIn()
    {
        ThisDeviceUtil.updateAccountInfo(Session.getUser().getAccountId(),null);
        // Proxy terms are requested only when the status is PROXYDISCLAIMERONLY.
        loadTerms(Session.getTermsConditionsStatus() == TermsConditionsEnum.PROXYDISCLAIMERONLY);
    }

    @Override
    protected boolean isSessionRequired()
    {
        // A session is required only once terms exist, either restored or loaded.
        return fPresetTerms || termsLoaded;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void saveState(Bundle bundle)
    {
        // Nothing to save
    }

    @Override
    protected void onRestoreState(Bundle bundle)
    {
        // nothing to restore
    }

    @Override
    protected Object getActivityData()
    {
        return termsConditions;
    }

    @Override
    protected boolean handleRestoredData(Object o)
    {
        //grab preset terms if there is any
        if (o != null)
        {
            // The object is expected to be the TermsConditions returned by getActivityData of the
            // previous instance.
            termsConditions = (TermsConditions) o;
            fPresetTerms = true;
        }
        return fPresetTerms;
    }

    @Override
    protected void prepareContent()
    {
        Button acceptButton = findViewById(R.id.TermsConditions_Accept);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stays visible until finishWithResult dismisses it on either outcome.
                showSimpleProgress(getString(R.string.wp_loadingdialog_general));

                AuthenticationService.acceptTermsConditions(new AuthenticationService.AcceptTermsListener() {
                    @Override
                    public void onFailed()
                    {
                        finishWithResult(false, AuthenticationService.LoginResult.LoginServerError);
                    }

                    @Override
                    public void onSucceeded()
                    {
                        // Login is finished only after the server accepted the terms; an accept
                        // failure ends the flow as LoginServerError without calling finishLogin.
                        AuthenticationService.finishLogin(new AuthenticationService.FinishLoginListener()
                        {
                            @Override
                            public void onFinished(String username)
                            {
                                // Cleared before finishing so onDestroy leaves the idle timers
                                // running for the logged-in session.
                                fSession = false;
                                finishWithResult(true, null);
                            }
                        });
                    }
                });
            }
        });

        Button declineButton = findViewById(R.id.TermsConditions_Decline);
        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The decline is recorded in the audit log and the session ended before the
                // failure result is reported.
                AuditLogItem item = new AuditLogItem(AuditLogItem.LogType.DeclineTermsAndConditions, AuditLogItem.CommandActionType.Put, "", true);
                SessionUtil.addAuditLogItem(item);

                SessionUtil.endSession();

                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wp_terms_conditions);

        // The alert is shown only while the activity is not already finishing and the session
        // survived any state restore.
        if (!isFinishing() && !SessionUtil.isSessionLost(savedInstanceState, this))
        {
            String alertMessage = getAlertMessage();
            if ( !StringUtilities.isNullOrEmpty(alertMessage) )
            {
                showAlertDialog(alertMessage, "", false);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Timers started by the load callback are stopped here on every exit that did not complete
        // login.
        if (fSession)
        {
            IdleTimeoutManager.stop();
            SessionIdleTimer.stop();
        }
    }
}
