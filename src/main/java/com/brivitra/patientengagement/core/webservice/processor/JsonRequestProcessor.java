package com.brivitra.patientengagement.core.webservice.processor;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the parameters as UTF-8 JSON in the request body; getBody returns null because the bytes
 * come from writeBody.
 */
public class JsonRequestProcessor implements IWebRequestProcessor {

    @Nullable
    private Map<String, Object> parameters;

    /*
    The body bytes are built at first need and cached, so that getContentLength() does not rebuild them.
    They are null until built, or after the parameters change.
    */
    @Nullable
    private byte[] bodyBytes;

    @Override
    public boolean hasBody() {
        return true;
    }

    @Nullable
    @Override
    public String getBody () {
        return null;
    }

    @Nullable
    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public long getContentLength() {
        // Building here means the reported length matches the bytes written later, as long as the
        // parameters stay the same.
        if (bodyBytes == null) {
            buildBody();
        }

        // The bytes are left null only when UTF-8 encoding is unavailable; the length is then
        // reported as zero.
        if (bodyBytes == null) {
            return 0;
        }
        return bodyBytes.length;
    }

    @Override
    public void writeBody(OutputStream requestStream) throws WebServiceFailedException {
        // The body is rebuilt on every write even if it is cached, so it reflects any change made
        // to the parameter map itself.
        buildBody();
        BufferedOutputStream outputStream = null;

        try {
            outputStream = new BufferedOutputStream(requestStream);
            outputStream.write(bodyBytes);
            outputStream.close();
        }
        catch (IOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType
                    .RequestParsingError, e);
        }
        finally {
            // The stream is closed even after a failed write; closing the buffered wrapper has
            // already closed it on success.
            if (requestStream != null) {
                try {
                    requestStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void buildBody() {
        Gson gson = GsonUtil.createGson();
        StringBuilder jsonBodyStringBuilder = new StringBuilder();

        // Each non-null entry becomes a member of one object, so keys a and b give
        // {"a":1,"b":2}. The parameters must not be null here.
        jsonBodyStringBuilder.append("{");
        for (String key: parameters.keySet()) {
            Object parameterValue = parameters.get(key);

            if (parameterValue != null) {
                if (jsonBodyStringBuilder.length() > 1) {
                    jsonBodyStringBuilder.append(",");
                }
                jsonBodyStringBuilder.append("\"");
                jsonBodyStringBuilder.append(key);
                jsonBodyStringBuilder.append("\":");
                jsonBodyStringBuilder.append(gson.toJson(parameterValue));
            }
        }
        jsonBodyStringBuilder.append("}");

        try {
            bodyBytes = jsonBodyStringBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setParameters(HashMap<String, Object> parameters) {
        this.parameters = parameters;

        //If there was an old parameter body, then get rid of it. We will regenerate it later.
        this.bodyBytes = null;
    }

}
