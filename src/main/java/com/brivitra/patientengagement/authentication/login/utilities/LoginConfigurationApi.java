/*
 * Fetches two kinds of login data over web services: an XML configuration file from a given URL,
 * parsed by the inner pull-parser processor into a LoginConfigurationFile, and a JSON
 * login-information response from a fixed path under a base URL. Each public fetch method builds
 * its service through a lazily created shared instance, attaches listeners that send a null result
 * down the failure path, then calls run. Results reach callers only through those listeners:
 * LoginConfigurationCallback for the configuration, and the caller's own complete and error
 * listeners for login information.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.util.Xml;

import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginConfigurationApi {

    /**
     * Created on first use by getInstance and then reused; it holds no fields, only the factory
     * methods.
     */
    private static LoginConfigurationApi instance;

    /**
     * Lazily creates the shared instance without synchronization; both fetch methods go through
     * it.
     */
    private static LoginConfigurationApi getInstance(){
        if(instance == null){
            instance = new LoginConfigurationApi();
        }
        return instance;
    }

    /**
     * Builds the list sent as the SupportedApplications parameter: two fixed names every time,
     * plus the host's environment name when the application component exists and that name is not
     * blank. For example, an environment name "Test" gives three entries, while a missing
     * component or a blank name gives only the two fixed ones; no check removes a duplicate.
     */
    public static List<String> getSupportedApplications(){
        List<String> toReturn = new ArrayList<>();
        toReturn.add("MYCHART");
        toReturn.add("MYCHART ANDROID");
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String applicationName = null;
        if(applicationComponentAPI != null){
            applicationName = applicationComponentAPI.getEnvironmentName();
        }
        if(!StringUtils.isBlank(applicationName)){
            toReturn.add(applicationName);
        }
        return toReturn;
    }

    /**
     * Reports one of two outcomes for the service result: onLoginConfigurationReceived for a
     * non-null file, and onFailure for a null one or for a service error.
     */
    public static void fetchLoginConfiguration(String configurationUrl, final LoginConfigurationCallback callback){
        WebService<LoginConfigurationFile> configWebService = getInstance().createLoginConfigurationService(configurationUrl);
        configWebService.setCompleteListener(new OnWebServiceCompleteListener<LoginConfigurationFile>() {
            @Override
            public void onWebServiceComplete(LoginConfigurationFile response) {
                // The XML processor returns null when parsing fails, so a null here is treated as
                // failure rather than passed on.
                if(response == null){
                    callback.onFailure();
                } else {
                    callback.onLoginConfigurationReceived(response);
                }
            }
        });
        configWebService.setErrorListener(new OnWebServiceErrorListener() {
            @Override public void onWebServiceError(WebServiceFailedException exception) {
                callback.onFailure();
            }
        });
        configWebService.run();
    }

    /**
     * Wraps the caller's listeners so that a null parsed response reaches errorListener as a
     * ResponseParsingError; neither listener is null-checked, so both must be supplied.
     */
    public static void fetchLoginInformation(String baseUrl, String combinedCode, final OnWebServiceCompleteListener<GetLoginInformationResponse> completeListener, final OnWebServiceErrorListener errorListener){
        WebService<GetLoginInformationResponse> loginInformationWebService = getInstance().createLoginInformationService(baseUrl);

        loginInformationWebService.setCompleteListener(new OnWebServiceCompleteListener<GetLoginInformationResponse>() {
            @Override
            public void onWebServiceComplete(GetLoginInformationResponse response) {
                if(response == null) {
                    errorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
                } else {
                    completeListener.onWebServiceComplete(response);
                }
            }
        });
        loginInformationWebService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                errorListener.onWebServiceError(exception);
            }
        });
        loginInformationWebService.putParameter("SupportedApplications", getSupportedApplications());
        // The website-name header is sent only when combinedCode is not blank; the locale header
        // only when the ref component is available, and it carries that component's URL value.
        if(!StringUtils.isBlank(combinedCode)) {
            loginInformationWebService.addHeader("X-Epic-WebsiteName", combinedCode);
        }
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI != null) {
            loginInformationWebService.addHeader("X-Epic-Locale", myChartRefComponentAPI.getMyChartRefUrl(true));
        }
        loginInformationWebService.run();
    }

    /**
     * Configures a GET request whose response body is read as XML by LoginConfigXmlProcessor.
     */
    WebService<LoginConfigurationFile> createLoginConfigurationService(String configurationUrl){
        WebService<LoginConfigurationFile> toReturn = new WebService<>(true);

        toReturn.setUrl(configurationUrl);
        toReturn.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        toReturn.setRequestProcessor(new GetRequestProcessor());
        toReturn.setResponseProcessor(new LoginConfigXmlProcessor());

        return toReturn;
    }

    WebService<GetLoginInformationResponse> createLoginInformationService(String baseUrl){
        WebService<GetLoginInformationResponse> toReturn = new WebService(true);

        // The endpoint path is appended with no separator, so baseUrl must end with one:
        // "host/app/" becomes "host/app/_2021/getLoginInformation".
        toReturn.setUrl(baseUrl + "_2021/getLoginInformation");
        toReturn.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        toReturn.setRequestProcessor(new JsonRequestProcessor());
        toReturn.setResponseProcessor(new MyChartJsonResponseProcessor<>(GetLoginInformationResponse.class));

        return toReturn;
    }

    LoginConfigurationApi(){
    }

    class LoginConfigXmlProcessor implements IWebResponseProcessor<LoginConfigurationFile>{

        @Override
        public LoginConfigurationFile parseResponse(InputStream responseStream, Map<String, List<String>> headers) throws WebServiceFailedException {
            LoginConfigurationFile toReturn = null;

            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are matched as written, prefixes
                // included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the stream.
                parser.setInput(responseStream, null);
                // Moves to the root start tag so parseXML begins on the first element instead of
                // the declaration or leading whitespace.
                parser.nextTag();
                LoginConfigurationFile configurationFile = new LoginConfigurationFile();
                configurationFile.parseXML(parser);
                // Assigned only after parseXML returns, so a partly parsed file is never returned.
                toReturn = configurationFile;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return toReturn;
        }

        @Override
        public String getContentType() {
            return null;
        }
    }

    /**
     * Callback for fetchLoginConfiguration; onFailure carries no reason, so a parse error, a null
     * result and a service error all look the same to the caller.
     */
    public interface LoginConfigurationCallback {

        void onLoginConfigurationReceived(LoginConfigurationFile configurationFile);

        void onFailure();
    }
}
