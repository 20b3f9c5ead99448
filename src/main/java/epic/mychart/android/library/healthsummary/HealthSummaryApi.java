/*
 * Static entry points that fetch the four health summary lists and report results through per-type
 * callback interfaces. For allergies and health issues, the H2G_ENABLED feature picks the route.
 * With it, an XML request built here is posted to a ClinicalInfo endpoint, the reply's XML goes
 * through the matching XmlParser, and organizations and the community flag are passed on. Without
 * it, a list call is made and the callback gets null organizations and false. Immunizations always
 * use the list call; screenings go through the screenings web service with the session's patient
 * context.
 */
package epic.mychart.android.library.healthsummary;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.screenings.ScreeningsServiceProvider;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * This class is for communicating with the server.
 */

public final class HealthSummaryApi
{
    /**
     * Each handler checks callback for null, so a null callback still sends the request but drops
     * the outcome.
     */
    public static void fetchAllergies(final AllergyCallback callback)
    {
        // The feature flag decides between the ClinicalInfo post, which carries organizations and
        // the community flag, and the plain list call, which carries neither.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<ClinicalInfoResponse> serverTask =
                    new CustomAsyncTask<ClinicalInfoResponse>(
                            new Callback<ClinicalInfoResponse>() {
                                @Override
                                public void onFailure(ServerResponse response) {
                                    if (callback != null) {
                                        callback.onError(response);
                                    }
                                }
                                @Override
                                public void onSuccess(ClinicalInfoResponse clinicalInfoResponse) {
                                    // The reply's XML goes to XmlUtils.parseObject with the
                                    // GetAllergiesResponse element name and the AllergiesXmlParser
                                    // class. getAllergies then returns whatever that parser
                                    // collected.
                                    AllergiesXmlParser parser = XmlUtils.parseObject(clinicalInfoResponse.getXml(),
                                                "GetAllergiesResponse", AllergiesXmlParser.class);
                                    if (callback != null) {
                                        callback.onSuccess(parser.getAllergies(), clinicalInfoResponse.getOrganizations(),clinicalInfoResponse.isCommunityEnabled());
                                    }
                                }
                            });
            // Uses the same 2016 service namespace that buildAllergiesRequest writes into the
            // request body.
            serverTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            try {
                // Declares ClinicalInfoResponse as the reply type, matching this task's Callback
                // type parameter.
                serverTask.setResponseClass(ClinicalInfoResponse.class);
                // The request asks for addPatientEntered false and showExternal true. If anything
                // in this try block throws IOException, nothing is posted and callback receives
                // neither onSuccess nor onError.
                serverTask.postWithTimeout("ClinicalInfo/allergies", buildAllergiesRequest(false, true), Session.getLocalUserIndex());
            }
            catch (IOException ignored){}
        }
        else {
            CustomAsyncTask<ServerListResult<Allergy>> serverTask =
                    new CustomAsyncTask<ServerListResult<Allergy>>(
                            new Callback<ServerListResult<Allergy>>() {
                                @Override
                                public void onFailure(ServerResponse response) {
                                    if (callback != null) {
                                        callback.onError(response);
                                    }
                                }

                                @Override
                                public void onSuccess(ServerListResult<Allergy> allergyServerResponse) {
                                    if (callback != null) {
                                        // On this route organizations are null and community is
                                        // false. HealthSummaryListFragment then hides the refresh
                                        // banner and skips the error banner.
                                        callback.onSuccess(allergyServerResponse.getItems(),null, false);
                                    }
                                }
                            });

            // The list call is given "allergies", no extra argument, the Allergy class and the
            // "Allergy" element name.
            serverTask.getList("allergies", null, Allergy.class, "Allergy");
        }
    }

    /**
     * Same two routes as fetchAllergies, with the same request flags and namespace. It uses the
     * currentHealthIssues endpoint, the GetCurrentHealthIssuesResponse element and
     * HealthIssuesXmlParser.
     */
    public static void fetchHealthIssues(final HealthIssueCallback callback)
    {
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<ClinicalInfoResponse> serverTask =
                    new CustomAsyncTask<ClinicalInfoResponse>(
                            new Callback<ClinicalInfoResponse>() {
                                @Override
                                public void onFailure(ServerResponse response) {
                                    if (callback != null) {
                                        callback.onError(response);
                                    }
                                }

                                @Override
                                public void onSuccess(ClinicalInfoResponse response) {
                                    // parseObject reads the GetCurrentHealthIssuesResponse element
                                    // into a HealthIssuesXmlParser, whose list goes to the
                                    // callback.
                                    HealthIssuesXmlParser parser = XmlUtils.parseObject(response.getXml(),
                                            "GetCurrentHealthIssuesResponse", HealthIssuesXmlParser.class);
                                    if (callback != null) {
                                        callback.onSuccess(parser.getHealthIssues(), response.getOrganizations(), response.isCommunityEnabled());
                                    }
                                }
                            }
                    );
            serverTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            try {
                serverTask.setResponseClass(ClinicalInfoResponse.class);
                // Any IOException in this block means no post and no callback, as in
                // fetchAllergies.
                serverTask.postWithTimeout("ClinicalInfo/currentHealthIssues", buildHealthIssuesRequest(false, true), Session.getLocalUserIndex());
            }
            catch (IOException ignored){}
        }
        else {
            CustomAsyncTask<ServerListResult<HealthIssue>> serverTask =
                    new CustomAsyncTask<ServerListResult<HealthIssue>>(
                            new Callback<ServerListResult<HealthIssue>>() {
                                @Override
                                public void onFailure(ServerResponse response) {
                                    if (callback != null) {
                                        callback.onError(response);
                                    }
                                }

                                @Override
                                public void onSuccess(ServerListResult<HealthIssue> healthIssueServerResponse) {
                                    if (callback != null) {
                                        // Null organizations and false community on the non-H2G
                                        // route, as for allergies.
                                        callback.onSuccess(healthIssueServerResponse.getItems(),null, false);
                                    }
                                }
                            }
                    );

            // "CurrentHealthIssue" is the same element name that HealthIssuesXmlParser uses on the
            // H2G route.
            serverTask.getList("currentHealthIssues", null, HealthIssue.class, "CurrentHealthIssue");
        }
    }

    /**
     * Immunizations have one route regardless of features, and their callback receives only the
     * list, without organizations or community data.
     */
    public static void fetchImmunizations(final ImmunizationCallback callback)
    {
        CustomAsyncTask<ServerListResult<Immunization>> serverTask =
                new CustomAsyncTask<ServerListResult<Immunization>>(
                        new Callback<ServerListResult<Immunization>>() {
                            @Override
                            public void onFailure(ServerResponse response) {
                                if (callback != null) {
                                    callback.onError(response);
                                }
                            }

                            @Override
                            public void onSuccess(ServerListResult<Immunization> immunizationServerResponse) {
                                if (callback != null) {
                                    callback.onSuccess(immunizationServerResponse.getItems());
                                }
                            }
                        }
                );

        serverTask.getList("immunizations", null, Immunization.class, "Immunization");
    }


    public static void fetchScreenings(final ScreeningCallback callback)
    {
        // Built from the session's server, user and current patient access, the same three values
        // HealthSummaryAdapter uses for its patient context.
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());

        // Failures arrive as WebServiceFailedException rather than ServerResponse, which is why
        // ScreeningCallback.onError takes a different type from the other callbacks.
        ScreeningsServiceProvider.getService().fetchScreenings(patientContext)
                .setCompleteListener(new OnWebServiceCompleteListener<ScreeningsResponse>() {
                    @Override
                    public void onWebServiceComplete(ScreeningsResponse response) {
                        if (callback != null) {
                            callback.onSuccess(response.getScreenings());
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                })
                .run();
    }

    /**
     * Builds the GetAllergiesRequest body in the 2016 service namespace. The two flags are written
     * via toString, and loadCachedH2GData is always "true". The call from fetchAllergies, (false,
     * true), writes addPatientEntered "false" and showExternal "true". Because the flags are boxed
     * Booleans, a null argument throws NullPointerException at toString.
     */
    private static String buildAllergiesRequest(Boolean addPatientEntered, Boolean showExternal) throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        writer.startDocument();
        writer.startDefaultTag("GetAllergiesRequest");
        writer.writeElement("addPatientEntered", addPatientEntered.toString());
        writer.writeElement("showExternal", showExternal.toString());
        writer.writeElement("loadCachedH2GData", Boolean.toString(true));
        writer.endDefaultTag("GetAllergiesRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Same shape and rules as buildAllergiesRequest, under the GetCurrentHealthIssuesRequest root
     * element.
     */
    private static String buildHealthIssuesRequest(Boolean addPatientEntered, Boolean showExternal) throws IOException
    {
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        xmlWriter.startDocument();
        xmlWriter.startDefaultTag("GetCurrentHealthIssuesRequest");
        xmlWriter.writeElement("addPatientEntered", addPatientEntered.toString());
        xmlWriter.writeElement("showExternal", showExternal.toString());
        xmlWriter.writeElement("loadCachedH2GData", Boolean.toString(true));
        xmlWriter.endDefaultTag("GetCurrentHealthIssuesRequest");
        xmlWriter.endDocument();
        return xmlWriter.toString();
    }

    /**
     * On the non-H2G route, onSuccess receives null organizations and communityEnabled false.
     */
    public interface AllergyCallback
    {
        /**
         * Called when the allergies are fetched.
         * @param allergies The allergies fetched.
         * @param organizations the organizations that the allergies are obtained from
         */
        void onSuccess(List<Allergy> allergies, List<OrganizationInfo> organizations, boolean communityEnabled);

        /**
         * Called when the server returns an error
         * @param response  The ServerResponse object that contains a status code and a message.
         */
        void onError(ServerResponse response);
    }

    /**
     * As with AllergyCallback, the non-H2G route passes null organizations and false for
     * communityEnabled.
     */
    public interface HealthIssueCallback
    {
        /**
         * Called when the health issues are fetched.
         * @param healthIssues The health issues fetched.
         * @param organizations the organizations that the health issues are obtained from
         */
        void onSuccess(List<HealthIssue> healthIssues, List<OrganizationInfo> organizations, boolean communityEnabled);

        /**
         * Called when the server returns an error
         * @param response  The ServerResponse object that contains a status code and a message.
         */
        void onError(ServerResponse response);
    }

    public interface ImmunizationCallback
    {
        /**
         * Called when the immunizations are fetched.
         * @param immunizations The immunization fetched.
         */
        void onSuccess(List<Immunization> immunizations);

        /**
         * Called when the server returns an error
         * @param response  The ServerResponse object that contains a status code and a message.
         */
        void onError(ServerResponse response);
    }

    /**
     * Unlike the other callbacks, onError here receives the web service exception instead of a
     * ServerResponse.
     */
    public interface ScreeningCallback {
        /**
         * Called when the screenings are fetched.
         * @param screenings The screenings fetched.
         */
        void onSuccess(List<Screening> screenings);

        /**
         * Called when the server returns an error
         * @param exception  The WebServiceFailedException object that contains information about the exception
         */
        void onError(WebServiceFailedException exception);
    }
}
