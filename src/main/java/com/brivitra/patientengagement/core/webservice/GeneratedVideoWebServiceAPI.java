/*
 * Builds, for three video actions, a configured but not yet started web service call whose
 * response is read as a VideoResponse. One lazily created implementation serves all callers. Each
 * method takes the base URL from the caller's user, or from UrlProvider when that is blank. It
 * appends a suffix and a patient-index path, then sets the user agent, token, locale, device and
 * website headers, JSON processors and the platform and video name parameters. The caller attaches
 * listeners and calls run() on the returned object to send it.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class GeneratedVideoWebServiceAPI {
    private static IVideoWebServiceAPI videoWebServiceAPI;
    /**
     * Creates the implementation on the first call and returns that same instance on every later
     * call.
     */
    public static IVideoWebServiceAPI getVideoWebServiceAPI(){
        if(videoWebServiceAPI == null){
            videoWebServiceAPI = new VideoWebServiceAPIImpl();
        }
        return videoWebServiceAPI;
    }
    private static class VideoWebServiceAPIImpl implements IVideoWebServiceAPI {
        @Override public IWebService<VideoResponse> setVideoHandled(UserContext callerContext,String platform,String videoName)  {
            // Passing true makes run() use the shared thread pool rather than the task's default
            // execute path.
            IWebService<VideoResponse> w = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            // baseUrl is still null here, so the user's web service URL is read whenever a context
            // is given; a context without a user leaves it null and the provider's URL is used.
            if(callerContext != null && StringUtils.isBlank(baseUrl)){
                baseUrl = callerContext.getUser() != null ? callerContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;

            }
            // The chosen base gets the suffix appended directly, e.g. base "B" becomes the path
            // "B_2020", and the endpoint is later added after a slash.
            urlBuilder.encodedPath((StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect) : baseUrl) + "_2020");
            String apiEndPoint = "{PatientIndex}/SetVideoHandled";
            // Only a patient context whose patient exposes a patient index fills the placeholder,
            // e.g. index 42 gives "42/SetVideoHandled".
            if(callerContext != null && callerContext instanceof PatientContext && ((PatientContext)callerContext).getPatient() instanceof IPEPatientIndex){
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "" + ((IPEPatientIndex) ((PatientContext)callerContext).getPatient()).getPatientIndex());
            }
            // Runs after the branch, so it only changes anything when the placeholder was left
            // unfilled, giving "-1/SetVideoHandled" for a context without a patient index.
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "-1");
            // The endpoint is appended as already encoded, so its text is not escaped again.
            urlBuilder.appendEncodedPath(apiEndPoint);

            w.setUrl(urlBuilder.build().toString());
            w.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // From here the context, its user and its organization are read without null checks,
            // so the method needs all three to be non-null.
            w.setAuthorization("MyChart " + callerContext.getUser().getToken(TokenType.MyChart));
            // addHeader drops a header whose value is null, so a missing locale, device id or
            // website name just leaves that header out.
            w.addHeader("X-Epic-Locale", callerContext.getUser().getLocale());
            w.addHeader("X-Epic-DeviceID", callerContext.getUser().getDeviceId());
            w.addHeader("X-Epic-WebsiteName", callerContext.getOrganization().getWebsiteName());
            w.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The caller's context is passed to the JSON response processor together with the
            // target class.
            w.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, VideoResponse.class, callerContext));
            // Parameters are stored on the call and handed to the request processor only when
            // run() applies them.
            w.putParameter("Platform",platform);
            w.putParameter("Name",videoName);
            return w;
        } 

        /**
         * Same steps as setVideoHandled, differing only in the endpoint name that follows the
         * patient index.
         */
        @Override public IWebService<VideoResponse> logVideoView(UserContext callerContext,String platform,String videoName)  {
            IWebService<VideoResponse> w = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if(callerContext != null && StringUtils.isBlank(baseUrl)){
                baseUrl = callerContext.getUser() != null ? callerContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;

            }
            urlBuilder.encodedPath((StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect) : baseUrl) + "_2020");
            String apiEndPoint = "{PatientIndex}/LogVideoView";
            if(callerContext != null && callerContext instanceof PatientContext && ((PatientContext)callerContext).getPatient() instanceof IPEPatientIndex){
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "" + ((IPEPatientIndex) ((PatientContext)callerContext).getPatient()).getPatientIndex());
            }
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "-1");
            urlBuilder.appendEncodedPath(apiEndPoint);

            w.setUrl(urlBuilder.build().toString());
            w.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            w.setAuthorization("MyChart " + callerContext.getUser().getToken(TokenType.MyChart));
            w.addHeader("X-Epic-Locale", callerContext.getUser().getLocale());
            w.addHeader("X-Epic-DeviceID", callerContext.getUser().getDeviceId());
            w.addHeader("X-Epic-WebsiteName", callerContext.getOrganization().getWebsiteName());
            w.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            w.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, VideoResponse.class, callerContext));
            w.putParameter("Platform",platform);
            w.putParameter("Name",videoName);
            return w;
        } 

        /**
         * Same as setVideoHandled except the endpoint, e.g. "42/GetVideoLink", or
         * "-1/GetVideoLink" without a patient index.
         */
        @Override public IWebService<VideoResponse> getVideoLink(UserContext callerContext,String platform,String videoName)  {
            IWebService<VideoResponse> w = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if(callerContext != null && StringUtils.isBlank(baseUrl)){
                baseUrl = callerContext.getUser() != null ? callerContext.getUser().getWebServiceUrl(UrlType.Interconnect) : null;

            }
            urlBuilder.encodedPath((StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect) : baseUrl) + "_2020");
            String apiEndPoint = "{PatientIndex}/GetVideoLink";
            if(callerContext != null && callerContext instanceof PatientContext && ((PatientContext)callerContext).getPatient() instanceof IPEPatientIndex){
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "" + ((IPEPatientIndex) ((PatientContext)callerContext).getPatient()).getPatientIndex());
            }
            apiEndPoint = apiEndPoint.replace("{PatientIndex}", "-1");
            urlBuilder.appendEncodedPath(apiEndPoint);

            w.setUrl(urlBuilder.build().toString());
            w.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            w.setAuthorization("MyChart " + callerContext.getUser().getToken(TokenType.MyChart));
            w.addHeader("X-Epic-Locale", callerContext.getUser().getLocale());
            w.addHeader("X-Epic-DeviceID", callerContext.getUser().getDeviceId());
            w.addHeader("X-Epic-WebsiteName", callerContext.getOrganization().getWebsiteName());
            w.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            w.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, VideoResponse.class, callerContext));
            w.putParameter("Platform",platform);
            w.putParameter("Name",videoName);
            return w;
        } 

    }
}
