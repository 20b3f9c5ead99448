/*
 * Deserializes a whole JSON response body into the configured class with Gson and returns it.
 * Before parsing, it reads the first value of an authenticator response header. When that value is
 * not blank and a user context with a user exists, it posts a task to the main thread that stores
 * the value on the user as a token. Parse failures become parsing-error exceptions, and the reader
 * is closed afterwards.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public class MyChartJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    private Class<T> responseClass;
    /**
     * Optional; when it is absent, the header token is never stored.
     */
    private UserContext userContext;

    public MyChartJsonResponseProcessor(Class<T> responseClass) {
        this.setResponseClass(responseClass);
    }

    public MyChartJsonResponseProcessor(Class<T> responseClass, UserContext userContext) {
        this(responseClass);
        this.userContext = userContext;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public T parseResponse(InputStream response, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {

        String authToken = readAuthenticatorHeader(responseHeaders);
        // The token is scheduled only when all three conditions hold; a blank or missing header
        // leaves the stored token untouched.
        if (!StringUtils.isBlank(authToken) && userContext!= null && userContext.getUser() != null){

            // apply the token on the main thread
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The context and user are checked again inside the task, because it runs
                    // later on the main thread, possibly after this method has returned.
                    if (userContext != null && userContext.getUser() != null){
                        userContext.getUser().storeToken(authToken, TokenType.MyChart);
                    }
                }
            });
        }

        Gson tempGSON = GsonUtil.createGson();

        Reader responseReader = new BufferedReader(new InputStreamReader(response));
        T parsedResponse = null;
        try {
            // An empty stream makes fromJson return null, which is passed through as the result.
            parsedResponse = tempGSON.fromJson(responseReader, responseClass);
        }
        catch (JsonSyntaxException | JsonIOException e){
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        finally {
            try {
                responseReader.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return parsedResponse;
    }

    @SuppressWarnings("WeakerAccess")
    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    private String readAuthenticatorHeader(Map<String, List<String>> responseHeaders) {
        if (responseHeaders != null && responseHeaders.containsKey("X-Epic-Authenticator")) {

            // Only the first header value is used; a map without the key, or with an empty list,
            // yields null.
            List<String> authHeaders = responseHeaders.get("X-Epic-Authenticator");
            if(authHeaders != null && !authHeaders.isEmpty()) {
                return authHeaders.get(0);
            }

        }
        return null;
    }
}
