package com.brivitra.patientengagement.core.webservice.processor;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the parameters into a query string instead of a request body, so hasBody is false and the
 * length is zero.
 */
public class GetRequestProcessor implements IWebRequestProcessor {

    private Map<String, Object> parameters;
    private final Uri.Builder uriBuilder = new Uri.Builder();

    @Nullable
    @Override
    public String getBody() {
        // With no parameters the query is empty rather than null.
        if (parameters == null) return "";
        // The builder is a field, so its query is cleared before the parameters are appended,
        // and a second call does not repeat any key.
        uriBuilder.clearQuery();
        for (Map.Entry<String, Object> param : parameters.entrySet())
            uriBuilder.appendQueryParameter(param.getKey(), param.getValue().toString());
        return uriBuilder.build().getQuery();
    }

    @Override
    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    @Nullable
    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void writeBody(OutputStream requestStream) {
        //No body to write
    }

}
