/*
 * Sends billing requests to the server through CustomAsyncTask, all in the MyChart_2012_Service
 * namespace, and reports each result through its own callback interface. Request bodies are built
 * with XmlWriter, and string replies are deserialized with XmlUtils against a named root element.
 * When a reply cannot be deserialized, each request handles it differently: it may call nothing,
 * report an error, or report a failure. The bill-detail and statement-viewed requests send the
 * patient index only when no proxy is logged in, and send an empty string otherwise.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

public class BillingWebRequests {

    /**
     * Receives either a loaded BillDetail or the server's error response for a bill-detail
     * request.
     */
    public interface BillDetailCallback {
        void onBillDetailLoaded(BillDetail billDetail);
        void onBillDetailError(ServerResponse serverResponse);
    }

    public interface PaperlessSignupCallback {
        void onSignupSettingsLoaded(PaperlessBillingSignupSettings settings);
        void onSignupSettingsError(ServerResponse serverResponse);
    }

    /**
     * onStatusError may receive null when the server replied but the reply could not be read as an
     * UpdatePaperlessStatusResponse.
     */
    public interface PaperlessStatusCallback {
        void onStatusUpdated(UpdatePaperlessStatusResponse updatePaperlessStatusResponse);
        void onStatusError(ServerResponse serverResponse);
    }

    /**
     * Carries no data. Failure covers a server error, a reply that cannot be read, and a reply
     * whose status is not 1.
     */
    public interface StatementViewCallback {
        void onStatementViewed();
        void onStatementViewFailed();
    }


    /**
     * Plain form of the bill-detail request. Both encrypted fields are sent as empty strings.
     */
    static void requestBillDetail(final BillDetailCallback callback, final boolean isPagingRequest, String billAccountId, int billAccountType) {
        requestBillDetailEncrypted(callback, isPagingRequest, billAccountId, billAccountType, "", "");
    }

    static void requestBillDetailEncrypted(final BillDetailCallback callback, final boolean isPagingRequest, String billAccountId, int billAccountType, String encryptedBillAccountId, String encryptedBillAccountType) {
        // If XmlWriter throws, xml keeps this empty value when it is posted below.
        String xml = "";
        CustomAsyncTask<String> detailsRequest = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String responseXML) {
                BillDetail deserialized =
                        XmlUtils.deserialize(responseXML,
                                "BillingAccountDetailsResponse",
                                BillDetail.class);
                // A null callback is allowed here. A reply that fails to deserialize calls neither
                // callback method.
                if (callback != null && deserialized != null) {
                    callback.onBillDetailLoaded(deserialized);
                }

            }

            @Override
            public void onError(ServerResponse errorResponse) {
                if (callback != null) {
                    callback.onBillDetailError(errorResponse);
                }
            }
        });
        // The loading indicator is shown only when isPagingRequest is true.
        detailsRequest.setShowLoading(isPagingRequest);
        detailsRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);

        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);
            writer.startDocument();
            writer.startDefaultTag("BillingAccountDetailsRequest");
            writer.writeElement("BillingAccountId", billAccountId);
            writer.writeElement("BillingAccountType", Integer.toString(billAccountType));
            // A proxy session sends an empty index. Otherwise the local user's index is sent as
            // text, so an index of 2 becomes "2".
            writer.writeElement("BillingPatientIndex", Session.isProxyLoggedIn() ? "" : Integer.toString(Session.getLocalUserIndex()));
            writer.writeElement("EncryptedBillingAccountId", encryptedBillAccountId);
            writer.writeElement("EncryptedBillingAccountType", encryptedBillAccountType);
            writer.endDefaultTag("BillingAccountDetailsRequest");
            writer.endDocument();
            xml = writer.toString();
        } catch (IOException e) {
        }

        detailsRequest.postDefault("billing/accountdetails", xml);
    }

    /**
     * callback must be non-null, because both paths call it without a check. The task fetches a
     * PaperlessBillingSignupSettings with no request body and without a loading indicator.
     */
    static void requestPaperlessSignupSettings(final PaperlessSignupCallback callback) {
        CustomAsyncTask<PaperlessBillingSignupSettings> signupSettingsAsyncTask =
                new CustomAsyncTask<>(new Callback<PaperlessBillingSignupSettings>() {
                    @Override
                    public void onSuccess(PaperlessBillingSignupSettings response) {
                        callback.onSignupSettingsLoaded(response);
                    }

                    @Override
                    public void onError(ServerResponse errorResponse) {
                        callback.onSignupSettingsError(errorResponse);
                    }
                });
        signupSettingsAsyncTask.setShowLoading(false);
        signupSettingsAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        signupSettingsAsyncTask.getObjectWithTimeout("billing/paperless/signupsettings", null, PaperlessBillingSignupSettings.class, "PaperlessBillingSignupSettings", -1);
    }

    /**
     * requestXml is posted exactly as the caller built it. callback must be non-null.
     */
    static void updatePaperlessStatus(String requestXml, final PaperlessStatusCallback callback) {
        CustomAsyncTask<String> updatePaperlessStatusAsyncTask = new CustomAsyncTask<String>(new Callback<String>() {
            @Override
            public void onSuccess(String responseXml) {
                UpdatePaperlessStatusResponse deserialized
                        = XmlUtils.deserialize(responseXml,
                        "UpdatePaperlessStatusResponse",
                        UpdatePaperlessStatusResponse.class);

                // Unlike the bill-detail request, a reply that cannot be deserialized is reported
                // through onStatusError with a null response.
                if (deserialized != null) {
                    callback.onStatusUpdated(deserialized);
                } else {
                    callback.onStatusError(null);
                }
            }

            @Override
            public void onError(ServerResponse errorResponse) {
                callback.onStatusError(errorResponse);
            }
        });
        updatePaperlessStatusAsyncTask.setShowLoading(true);
        updatePaperlessStatusAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        updatePaperlessStatusAsyncTask.postWithTimeout("billing/paperless/updatestatus", requestXml, -1);
    }

    /**
     * callback must be non-null. statement must supply an account id, a bill number and an account
     * type for the request body.
     */
    static void markStatementViewed(Statement statement, final StatementViewCallback callback) {
        String xml = "";
        CustomAsyncTask<String> sendEmailRequest = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String responseXML) {
                StatementViewedStatusResponse deserialized =
                        XmlUtils.deserialize(responseXML,
                                "UpdateStatementViewedStatusResponse",
                                StatementViewedStatusResponse.class);
                // Success needs both a readable reply and a status of exactly 1. Any other status,
                // or an unreadable reply, calls onStatementViewFailed.
                if (deserialized != null && deserialized.getStatus() == 1) {
                    callback.onStatementViewed();
                } else {
                    callback.onStatementViewFailed();
                }
            }

            @Override
            public void onError(ServerResponse errorResponse) {
                callback.onStatementViewFailed();
            }
        });
        sendEmailRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);

        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);
            writer.startDocument();
            writer.startDefaultTag("UpdateStatementViewedStatusRequest");
            writer.writeElement("BillingAccountId", statement.getAccountId());
            writer.writeElement("StatementRecordId", statement.getBillNumber());
            // The account type is sent as the enum constant's ordinal, so its position in the enum
            // declaration decides the number sent. Reordering the constants changes that number.
            writer.writeElement("BillingAccountType", Integer.toString(statement.getAccountType().ordinal()));
            writer.writeElement("BillingPatientIndex", Session.isProxyLoggedIn() ? "" : Integer.toString(Session.getLocalUserIndex()));
            writer.endDefaultTag("UpdateStatementViewedStatusRequest");
            writer.endDocument();
            xml = writer.toString();
        } catch (IOException e) {
        }

        // If writing the XML failed, no request is posted and neither callback method runs.
        if (!StringUtilities.isEmpty(xml)) {
            sendEmailRequest.postWithTimeout("billing/statement/updateviewedstatus", xml, -1);
        }
    }
}
