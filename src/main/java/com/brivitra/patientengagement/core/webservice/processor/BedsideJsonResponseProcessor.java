/*
 * Reads a JSON envelope object from a response stream and returns its Response member,
 * deserialized with Gson into the configured class. The envelope is read member by member with a
 * streaming reader. An ErrorMessage member turns the call into a server-error exception even when
 * a Response was parsed. Read and syntax failures become parsing-error exceptions, and the reader
 * is closed whether parsing succeeds or fails.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class BedsideJsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    /**
     * Target type for the Response member; when it is null the member is skipped, and
     * parseResponse returns null unless an error message arrives.
     */
    private Class<T> responseClass;

    public BedsideJsonResponseProcessor(Class<T> responseClass) {
        this.setResponseClass(responseClass);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public T parseResponse(InputStream response, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {
        Gson tempGSON = GsonUtil.createGson();
        JsonReader jsonReader = null;
        T parsedResponse = null;
        String serverError = null;
        try {
            jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(response)));
            // beginObject throws a syntax exception if the body does not start with an object, and
            // that is reported as a parsing error.
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // A null member is skipped instead of read, so
                // {"ErrorMessage":null,"Response":null} returns null with no error thrown.
                if (jsonReader.peek() != JsonToken.NULL) {
                    switch (name) {
                        case "Response":
                            if (responseClass != null) {
                                parsedResponse = tempGSON.fromJson(jsonReader, responseClass);
                            }
                            else {
                                jsonReader.skipValue();
                            }
                            break;
                        case "ErrorMessage":
                            serverError = jsonReader.nextString();
                            break;
                        case "PatientFriendlyMessage":
                        case "PatientFriendlyMessageStringId":
                        case "StackTrace":
                            // These string members are read and discarded, which moves the reader
                            // past them.
                            jsonReader.nextString();
                            break;
                        default:
                            jsonReader.skipValue();
                    }
                }else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        }
        catch (IOException | JsonSyntaxException | JsonIOException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The error check runs only after the whole envelope is read, so a body with both Response
        // and ErrorMessage still throws and the parsed value is dropped.
        if (serverError != null) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebServerError, serverError);
        }
        else {
            return parsedResponse;
        }
    }

    public void setResponseClass(Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

}
