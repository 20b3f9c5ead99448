package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Internal task used to fetch data from a web server.
 * The task takes a single IWebServiceTaskDescriptor<T> describing the request.
 * In onPostExecute, if the response holds a value the descriptor is notified of completion, otherwise of the error.
 * In doInBackground, if the number of params is not 1 an error message is logged.
 * Document, homepage feed and menu requests use longer timeouts; all other requests use the default timeout.
 *
 * @param <T> Class containing the data to be fetched from the server.
 */
class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, WebServiceTask.WebServiceResponse<T>> {
    /**
     * Parse the response from the server.
     *
     * @param urlConnection Connection to the server.
     * @param descriptor Descriptor to parse the response.
     * @return Container with the parsed value, or a parsing error if nothing was parsed.
     * @throws IOException Error reading the response from the server.
     * @throws WebServiceFailedException Error parsing the response from the server.
     */
    private WebServiceResponse<T> parseResponse(HttpURLConnection urlConnection, IWebServiceTaskDescriptor<T> descriptor) throws IOException, WebServiceFailedException {
        T result = descriptor.parseResponse(urlConnection.getInputStream(), urlConnection.getHeaderFields());
        // A null parse result is turned into a parsing error, so onPostExecute always sees either
        // a value or an exception for a completed parse.
        if (result == null) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
        }

        return new WebServiceResponse<>(descriptor, result);
    }

    /**
     * Fetch data from the server specified in the descriptor.
     *
     * @param descriptor Descriptor used to fetch the data.
     * @param connectionTimeoutMS How long to wait in ms for a connection before failing.
     * @param readTimeoutMS How long to wait in ms for data before failing.
     * @return Container with a returned value or an exception.
     */
    private WebServiceResponse<T> fetch(IWebServiceTaskDescriptor<T> descriptor, int connectionTimeoutMS, int readTimeoutMS) {
        return performRequest(descriptor, null, connectionTimeoutMS, readTimeoutMS);
    }

    /**
     * Performs the fetch of data from a url.
     * @param descriptor Descriptor used to fetch the data.
     * @param redirectUrl If this is not null, overrides the url parameter from the descriptor (used for redirects).
     * @param connectionTimeoutMS How long to wait in ms for a connection before failing.
     * @param readTimeoutMS How long to wait in ms for data before failing.
     * @return Container with a returned value or an exception.
     */
    private WebServiceResponse<T> performRequest(IWebServiceTaskDescriptor<T> descriptor, String redirectUrl, int connectionTimeoutMS, int readTimeoutMS) {
        HttpURLConnection urlConnection = null;
        try {
            URL url;
            if (redirectUrl != null) {
                url = new URL(buildUrl(redirectUrl, descriptor));
            } else {
                url = new URL(buildUrl(descriptor.getUrl(), descriptor));
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectionTimeoutMS);
            urlConnection.setReadTimeout(readTimeoutMS);

            // Headers and fixed-length streaming mode must be set before connect() and
            // getResponseCode(). HttpURLConnection rejects request properties once the connection
            // is open.
            addHeaders(urlConnection, descriptor);
            writeBody(urlConnection, descriptor);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:     //301
                case HttpURLConnection.HTTP_MOVED_TEMP:     //302
                case HttpURLConnection.HTTP_SEE_OTHER:      //303
                case 307:
                case 308:
                    if (urlConnection instanceof HttpsURLConnection) {
                        //Redirects are not followed for Https connections.
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, "Bad redirect", urlConnection));
                    } else {
                        return performRequest(descriptor, new URL(url, urlConnection.getHeaderField("Location")).toExternalForm(), connectionTimeoutMS, readTimeoutMS);
                    }
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    // 200, 201 and 204-free success codes here are all parsed. The body is read
                    // inside the try block, so it is fully consumed before the connection is
                    // disconnected.
                    return parseResponse(urlConnection, descriptor);
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientBadRequestError, urlConnection));
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientUnauthorizedError, urlConnection));
                default:
                    // 401 is handled above as an unauthorized error, so the range starts at 402.
                    // Codes outside 400–599, such as 1xx or other 2xx/3xx codes, fall through to
                    // the unknown error.
                    if (responseCode >= 402 && responseCode < 500) {
                        // Not including 401 here since it's returned above as a unauthorized error
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, urlConnection));
                    } else if (responseCode >= 500 && responseCode < 600) {
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebServerError, urlConnection));
                    } else {
                        return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError, urlConnection));
                    }
            }
        }  catch (WebServiceFailedException webServiceFailedException) {
            return new WebServiceResponse<>(descriptor, webServiceFailedException);
        } catch (MalformedURLException | VirtualMachineError | RuntimeException error) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError, error, urlConnection));
        } catch (UnknownHostException hostException) {
            // The connection is not attached here because the host lookup fails before anything is
            // connected.
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.NoNetworkConnectionError, hostException));
        } catch (SSLException sslException) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebSecurityError, sslException, urlConnection));
        } catch (IOException ioException) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, ioException, urlConnection));
        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds the url from endpoint and request method
     *
     * @return the url to fetch data from
     */
    private String buildUrl(String endpoint, IWebServiceTaskDescriptor<T> descriptor) {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The endpoint is used as an already-encoded path and the request method as an
        // already-encoded query. For example, "a/b" with "x=1" gives "a/b?x=1". A null request
        // method adds no query.
        uriBuilder.encodedPath(endpoint);
        uriBuilder.encodedQuery(descriptor.getRequestMethod());

        return uriBuilder.build().toString();
    }

    /**
     * Write the request body to the output stream if it exists.
     *
     * @param urlConnection Connection to send the request over.
     * @param descriptor Descriptor that contains the request body.
     * @throws IOException Error writing to the output stream.
     * @throws WebServiceFailedException Error writing request body.
     */
    private void writeBody(HttpURLConnection urlConnection, IWebServiceTaskDescriptor<T> descriptor) throws IOException, WebServiceFailedException {
        // A body is sent only when the descriptor reports compression. Otherwise no output is
        // enabled and the request carries no body.
        if (descriptor.isCompressed()) {
            urlConnection.setDoOutput(true);
            // Streaming mode must be set before getOutputStream(). The descriptor's content length
            // must match the bytes written, or the write fails with an IOException.
            urlConnection.setFixedLengthStreamingMode(descriptor.getContentLength());
            descriptor.writeRequestBody(urlConnection.getOutputStream());
        }
    }

    /**
     * Adds any headers to the connection.
     *
     * @param urlConnection Connection to add headers to.
     * @param descriptor Object with headers to add.
     */
    private void addHeaders(HttpURLConnection urlConnection, IWebServiceTaskDescriptor<T> descriptor) {
        urlConnection.addRequestProperty("X-Requested-With", "Android");
        urlConnection.addRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Example Vendor's PatientPortal is strictly prohibited");

        // Descriptor headers are added after the fixed headers. addRequestProperty appends rather
        // than replaces, so a repeated key sends both values.
        HashMap<String, String> headersMap = descriptor.getHeaders();
        if (headersMap != null) {
            for (String key : headersMap.keySet()) {
                urlConnection.addRequestProperty(key, headersMap.get(key));
            }
        }
    }

    /**
     * Fetches data from the server on a background thread.
     *
     * @param params Params passed into the AsyncTask.
     * @return Data retrieved from the server.
     */
    @Override
    @SafeVarargs
    protected final WebServiceResponse<T> doInBackground(IWebServiceTaskDescriptor<T>... params) {
        // AsyncTask passes its execute() arguments as this array; exactly one descriptor is
        // expected.
        if (params.length != 1) {
            Log.e("WebServiceTask", "Invalid number of parameters passed, must be 1.");
            return null;
        }

        IWebServiceTaskDescriptor<T> descriptor = params[0];

        // The Document check matches only URLs ending with the path, while the homepage checks
        // match the path anywhere in the URL. The first match wins.
        if (descriptor.getUrl().endsWith("Document/getDocument")) {
            // 600000 ms is 10 minutes, applied to both connecting and reading.
            return fetch(descriptor, 600000, 600000); //Document downloads wait up to 10 minutes.
        }
        else if(descriptor.getUrl().contains("homepage/getmixeditemfeed")){  //Wait up to 5 minutes for this request.
            // 300000 ms is 5 minutes for both connect and read.
            return fetch(descriptor, 300000, 300000);
        }
        else if(descriptor.getUrl().contains("homepage/getmenus")){  //Wait up to 5 minutes for this request.
            return fetch(descriptor, 300000, 300000);
        }
        else {                    //Default timeout
            // 15000 ms is 15 seconds for both connect and read.
            return fetch(descriptor, 15000, 15000);
        }
    }

    /**
     * Executed on the UI thread after the data has been retrieved on a separate thread.
     *
     * @param response Returned value or exception from the WebServiceTask.
     */
    @Override
    protected void onPostExecute(WebServiceResponse<T> response) {
        IWebServiceTaskDescriptor<T> descriptor = response.getDescriptor();
        T value = response.getValue();
        // A null value is treated as failure, so a response built with the exception constructor
        // always goes to notifyError.
        if (value != null) {
            descriptor.notifyComplete(value);
        } else {
            descriptor.notifyError(response.getException());
        }
    }

    /**
     * Contains a returned value or an exception.
     *
     * @param <T> Data type of the value which is returned.
     */
    static class WebServiceResponse<T> {
        /**
         * Each constructor sets either the value or the exception, leaving the other null. The
         * descriptor is kept so the result can be delivered back to it on the UI thread.
         */
        private IWebServiceTaskDescriptor<T> descriptor;
        private T value;
        private WebServiceFailedException exception;

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, WebServiceFailedException exception) {
            this.descriptor = descriptor;
            this.exception = exception;
        }

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, T value) {
            this.descriptor = descriptor;
            this.value = value;
        }

        T getValue() {
            return value;
        }
        IWebServiceTaskDescriptor<T> getDescriptor() { return descriptor; }
        public WebServiceFailedException getException() {
            return exception;
        }
    }
}
