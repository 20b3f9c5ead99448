package epic.mychart.android.library.googlefit;

import android.net.Network;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class consisting of helper methods for interfacing with Google Fit REST endpoints.
 */
final class GoogleFitApiClient {
    /**
     * Exchanges a refresh token for a new access token.
     * @param clientId The client id used to identify the app with Google.
     * @param clientSecret The client secret used to authenticate the app with Google.
     * @param refreshToken The refresh token gained from the OAuth flow with Google.
     * @return The access token (and related metadata) based on the refresh token provided, with a failure result if an error occurred.
     */
    static GoogleFitTokens refreshAccessToken(String clientId, String clientSecret, String refreshToken, Network network) {
        String result = "";
        String contentType = "&grant_type=refresh_token";
        // The values are joined into the form body as given, without URL encoding.
        String post = "client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + refreshToken + contentType;
        JSONObject tokenObject;
        GoogleFitTokens.GoogleFitTokenFetchResult fetchResult;
        String accessToken = "";
        long expiresIn = 0L;
        try {
            result = postTokenRequest(post, network);
            tokenObject = new JSONObject(result);
            if (tokenObject.has("access_token") && tokenObject.has("expires_in")) {
                accessToken = tokenObject.getString("access_token");
                // expires_in is read as a string and parsed as int; a non-numeric value throws
                // NumberFormatException, which none of these catches handle.
                expiresIn = Integer.parseInt(tokenObject.getString("expires_in"));
                fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.SUCCESS;
            }
            else
                return new GoogleFitTokens(GoogleFitTokens.GoogleFitTokenFetchResult.FAILURE);
        }
        catch (SocketException socketException) {
            fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.CONNECTION_FAILED;
        }
        catch (com.google.android.gms.auth.GoogleAuthException | IOException | JSONException error) {
            fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.FAILURE;
        }
        return new GoogleFitTokens(accessToken, expiresIn, fetchResult);
    }

    /**
     * Fetches flowsheet data as a JSON String.
     * @param accessToken Access token needed for authenticated requests to the Google Fit REST API.
     * @param startTime Earliest time of the data needed.
     * @param endTime Latest time of the data needed.
     * @param dataTypeToFetch Type of data desired.
     * @return The flowsheet data as a JSON String.
     * @throws com.google.android.gms.auth.GoogleAuthException Exception occurring for IO errors from the Google Fit API.
     * @throws IOException Exception occurring for IO errors from the Google Fit API.
     */
    static String fetchFlowsheetData(String accessToken, Date startTime, Date endTime, int dataTypeToFetch, String pageToken, Network network) throws com.google.android.gms.auth.GoogleAuthException, IOException {
        // Empty strings returned here mean no request was made; the caller treats them the same as
        // a failed fetch.
        if (StringUtils.isBlank(accessToken))
            return "";
        FlowsheetDataType flowsheetType = FlowsheetDataType.toDataType(dataTypeToFetch);
        if (flowsheetType == FlowsheetDataType.UNKNOWN)
            return "";
        // A blank pageToken is passed through, and the URL built for it decides whether paging
        // applies.
        String uri = flowsheetType.getGoogleFitRestRequestUrl(startTime, endTime, pageToken);
        if (StringUtils.isBlank(uri))
            return "";
        return httpGetString(accessToken, uri, network);
    }

    /**
     * Exchanges an authorization code for a refresh and access tokens.
     * @param clientId The client id used to identify the app with Google.
     * @param clientSecret The client secret used to authenticate the app with Google.
     * @param code The authorization code gained from the OAuth flow with Google.
     * @return The refresh and access tokens (and related metadata) based on the authorization code provided.
     */
    static GoogleFitTokens exchangeAuthCode(String clientId, String clientSecret, String code) {
        final String ACCESS_TOKEN_KEY = "access_token";
        final String REFRESH_TOKEN_KEY = "refresh_token";
        final String EXPIRES_IN_KEY = "expires_in";
        String result = "";
        // The redirect_uri parameter is sent with an empty value.
        String contentType = "&grant_type=authorization_code&redirect_uri=";
        String post = "code=" + code + "&client_id=" + clientId + "&client_secret=" + clientSecret + contentType;
        JSONObject tokenObject;
        GoogleFitTokens.GoogleFitTokenFetchResult fetchResult;
        String refreshToken = "";
        String accessToken = "";
        long expiresIn = 0L;
        try {
            // Always goes over the default network, with no network to retry on.
            result = postTokenRequest(post, null);
            tokenObject = new JSONObject(result);
            if (tokenObject.has(REFRESH_TOKEN_KEY) && tokenObject.has(ACCESS_TOKEN_KEY) && tokenObject.has(EXPIRES_IN_KEY)) {
                refreshToken = tokenObject.getString(REFRESH_TOKEN_KEY);
                accessToken = tokenObject.getString(ACCESS_TOKEN_KEY);
                expiresIn = Integer.parseInt(tokenObject.getString(EXPIRES_IN_KEY));
                fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.SUCCESS;
            }
            else
                return new GoogleFitTokens(GoogleFitTokens.GoogleFitTokenFetchResult.FAILURE);
        }
        catch (SocketException socketException) {
            fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.CONNECTION_FAILED;
        }
        catch (com.google.android.gms.auth.GoogleAuthException | IOException | JSONException error) {
            fetchResult = GoogleFitTokens.GoogleFitTokenFetchResult.FAILURE;
        }
        // On a connection or auth failure the tokens are empty strings and expiresIn is zero, with
        // the result telling which case applies.
        return new GoogleFitTokens(refreshToken, accessToken, expiresIn, fetchResult);
    }

    /**
     * Fetches tokens by sending a POST request.
     * @param postAtString The String holding post information.
     * @param network Previous network that was connected on attempt if present. This allows for us
     *                to retry over mobile data if we originally failed over wifi. Will be null if
     *                not retry.
     * @return The response body.
     * @throws com.google.android.gms.auth.GoogleAuthException Exception thrown if the http response code is 400 or 401.
     * @throws IOException Exception thrown based on the buffered reader has an IO error.
     */
    private static String postTokenRequest(String postAtString, Network network) throws com.google.android.gms.auth.GoogleAuthException, IOException {
        final String fetchUrl = "https://www.googleapis.com/oauth2/v4/token";
        URL url = new URL(fetchUrl);
        StringBuilder result = new StringBuilder();
        HttpsURLConnection conn = null;
        BufferedOutputStream streamWriter = null;
        BufferedWriter writer = null;
        InputStreamReader inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            if (network != null) {
                conn = (HttpsURLConnection)network.openConnection(url);
            }
            else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.connect();

            streamWriter = new BufferedOutputStream(conn.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(streamWriter, StandardCharsets.UTF_8));
            writer.write(postAtString);
            writer.flush();

            // 400 and 401 are raised as the auth exception so callers can tell rejected
            // credentials from network errors.
            if (conn.getResponseCode() == 400 ||
                    conn.getResponseCode() == 401) {
                throw new com.google.android.gms.auth.GoogleAuthException();
            }
            // Other error statuses make getInputStream throw IOException, which callers handle as
            // failure.
            inputStream = new InputStreamReader(conn.getInputStream());
            bufferedReader = new BufferedReader(inputStream);
            String line;
            // Lines are joined without separators, which is fine for JSON but drops newlines.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            //clean stuff up
            if (inputStream != null)
                inputStream.close();
            if (bufferedReader != null)
                bufferedReader.close();
            if (streamWriter != null)
                streamWriter.close();
            if (writer != null)
                writer.close();
            if (conn != null)
                conn.disconnect();
        }

        return result.toString();
    }

    /**
     * Performs a http GET request for some byte data with the given access token.
     * @param accessToken Access token needed for authenticated requests to the Google Fit REST API.
     * @param urlString URL for the service being accessed.
     * @param network Previous network that was connected on attempt if present. This allows for us
     *                to retry over mobile data if we originally failed over wifi. Will be null if
     *                not retried.
     * @return Byte data of the request output.
     * @throws com.google.android.gms.auth.GoogleAuthException Exception occurring for IO errors from the Google Fit API.
     * @throws IOException Exception occurring for IO errors from the Google Fit API.
     */
    private static byte[] httpGetBytes(String accessToken, String urlString, Network network) throws com.google.android.gms.auth.GoogleAuthException, IOException {
        HttpsURLConnection conn = null;
        InputStream stream = null;
        URL url = new URL(urlString);
        ByteArrayOutputStream streamOutput = null;
        try {
            if (network != null) {
                conn = (HttpsURLConnection)network.openConnection(url);
            }
            else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Reading the response code here sends the request; 400 and 401 become the auth
            // exception before any body is read.
            conn.setRequestProperty("Content-length", "0");
            conn.setRequestMethod("GET");
            if(conn.getResponseCode() == 400 ||
                    conn.getResponseCode() == 401) {
                throw new com.google.android.gms.auth.GoogleAuthException();
            }
            stream = conn.getInputStream();
            streamOutput = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reading stops when read returns 0 or less; end of stream is signalled by -1.
            while ((len = stream.read(buffer)) > 0) {
                streamOutput.write(buffer, 0, len);
            }

            return streamOutput.toByteArray();
        } finally {
            if (conn != null)
                conn.disconnect();
            if (stream != null)
                stream.close();
            if (streamOutput != null)
                streamOutput.close();
        }
    }

    /**
     * Performs a http GET request for some String data with the given access token.
     * @param accessToken Access token needed for authenticated requests to the Google Fit REST API.
     * @param urlString URL for the service being accessed.
     * @param network Previous network that was connected on attempt if present. This allows for us
     *                to retry over mobile data if we originally failed over wifi. Will be null if
     *                not retried.
     * @return String form of the request output.
     * @throws com.google.android.gms.auth.GoogleAuthException Exception occurring for IO errors from the Google Fit API.
     * @throws IOException Exception occurring for IO errors from the Google Fit API.
     */
    private static String httpGetString(String accessToken, String urlString, Network network) throws com.google.android.gms.auth.GoogleAuthException, IOException {
        byte[] data = httpGetBytes(accessToken, urlString, network);
        // Bytes are decoded with the platform default charset.
        return new String(data);
    }
}
