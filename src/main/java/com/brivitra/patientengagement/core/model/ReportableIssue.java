/*
 * Collects diagnostics about a failed request and posts them as JSON to a fixed report endpoint:
 * organization, URL, HTTP status, response body, exception, network type and device details. The
 * no-arg constructor fills defaults and device data. The organization-and-connection constructor
 * then reads the body, the status and the network type in that order, storing any read failure as
 * the throwable. Setters adjust fields afterwards, and submitReport copies the getters into
 * request parameters of a service built by createReportService and runs it. Only some of the
 * fields are written to a Parcel.
 */
package com.brivitra.patientengagement.core.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.NetworkUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

/**
 * A necessary set of information to report an application error
 */
public class ReportableIssue implements Parcelable {

    private Date timestamp;
    private String orgId;
    private String orgName;
    private String url;
    private String method;
    // Diagnostic Info
    private String responseBody;
    /**
     * Holds -1 until a status is read or set.
     */
    private int httpStatusCode;
    private String httpStatus;
    /**
     * Holds the last failure seen while reading the connection, or one supplied by the caller; a
     * later failure replaces an earlier one.
     */
    private Throwable throwable;
    private String connectionType;
    private String connectionStatus;
    private String deviceModel;
    private String osVersion;
    private String appVersion;

    /**
     * The fixed destination of submitReport; createReportService itself accepts any URL.
     */
    private static final String PROD_REPORT_ENDPOINT = "https://reports.example/web/Report";

    public ReportableIssue() {
        timestamp = new Date();
        orgId = "";
        orgName = "";
        url = "";
        method = "";
        responseBody = "";
        httpStatusCode = -1;
        httpStatus = "";
        throwable = null;
        connectionStatus = "";
        connectionType = "";
        // Device fields are taken from the platform at construction time, not at submission.
        deviceModel = Build.MODEL;
        // Whitespace becomes underscores, so a release string "14 beta" is stored as "14_beta".
        osVersion = Build.VERSION.RELEASE.replaceAll("\\s", "_");
        appVersion = "9.9.5";
    }

    /**
     * Creates a ReportableIssue with attributes from the given organization and connection.
     * @param org The organization to read relevant data from so it can be reported back.
     * @param connection the raw httpUrlConnection to read the data from
     */
    public ReportableIssue(IAuthenticationComponentAPI.IPhonebookEntry org, HttpURLConnection connection, Context context) {
        // Runs the defaults first, so anything the reads below cannot obtain keeps the value set
        // there.
        this();
        // org must not be null here, while a null connection or context only skips the matching
        // read.
        this.orgId = org.getIdentifier();
        this.orgName = org.getName();
        // The body is read before the status, so if both reads fail, the status failure is the one
        // kept in throwable.
        readResponseBody(connection);
        readResponseStatus(connection);
        readConnectionType(context);
    }

    /**
     * Reads and stores the response status from the provider HttpUrlConnection.
     * @param connection the raw httpUrlConnection to read the data from
     */
    private void readResponseStatus(HttpURLConnection connection) {
        if (connection != null) {
            try {
                // Both values come from the connection. An exception on the first call leaves the
                // code at -1 and the status text empty.
                httpStatusCode = connection.getResponseCode();
                httpStatus = connection.getResponseMessage();
            } catch (Exception e) {
                setThrowable(e);
            }
        }
    }

    /**
     * Reads and stores the response body and URL from the provided HttpUrlConnection
     * @param connection the raw httpUrlConnection to read the data from
     */
    private void readResponseBody(HttpURLConnection connection) {
        if(connection == null) {
            return;
        }

        // The URL is captured before reading, so it is recorded even when the stream read fails.
        url = String.valueOf(connection.getURL());
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // HttpURLConnection throws an IOException here for error status codes. In that case
            // the body stays empty and the exception is stored.
            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);

            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int numCharsRead;

            // Mark current position so that we can move BufferedInputStream back to here later
            bufferedInputStream.mark(2);

            // Check for BOM
            int read1 = bufferedInputStream.read();
            // Two bytes are peeked after mark(2), and reset puts them back, so the reader below
            // still sees any byte order mark. An empty stream (read1 is -1) creates no reader and
            // leaves the body as an empty string.
            if (read1 >= 0) {
                int read2 = bufferedInputStream.read();
                bufferedInputStream.reset();

                // Both byte order marks select the UTF_16 charset, which takes the byte order from
                // the mark and consumes it. Any other start, including a single-byte body, is
                // decoded as UTF-8.
                if (read1 == 0xFE && read2 == 0xFF) {
                    // UTF-16 Big Endian
                    inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_16);
                } else if (read1 == 0xFF && read2 == 0xFE) {
                    // UTF-16 Little Endian
                    inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_16);
                } else {
                    //default to UTF-8
                    inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8);
                }
            }

            // Read character data into a buffer and append to builder
            if (inputStreamReader != null) {
                // Appends in chunks of up to 8192 chars until read returns -1.
                while ((numCharsRead = inputStreamReader.read(buffer)) > -1) {
                    builder.append(buffer, 0, numCharsRead);
                }
            }
            responseBody = builder.toString();
        } catch (IOException e) {
            setThrowable(e);
        } finally {
            // Closes the reader, then the buffered wrapper, then the raw stream. Any of them may
            // still be null, and close errors are swallowed.
            closeQuietly(inputStreamReader);
            closeQuietly(bufferedInputStream);
            closeQuietly(inputStream);
        }
    }

    /**
     * Returns false when close throws; the callers here ignore the result.
     */
    private static boolean closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    public void setHttpStatus(String httpStatus) {
        this.httpStatus = httpStatus;
    }
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
    public void setMethod(String method) {
        this.method = method;
    }
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public Date getTimestamp() {
        return timestamp;
    }
    public String getUrl() {
        return url;
    }
    public String getMethod() {
        return method;
    }
    public int getHttpStatusCode() {
        return httpStatusCode;
    }
    public String getHttpStatus() {
        return httpStatus;
    }
    public String getAppVersion() {
        return appVersion;
    }
    public String getOrgName() {
        return orgName;
    }
    public String getOrgId() {
        return orgId;
    }
    public String getOsVersion() {
        return osVersion;
    }
    public String getDeviceModel() {
        return deviceModel;
    }
    public String getConnectionType() {
        return connectionType;
    }
    public String getConnectionStatus() {
        return connectionStatus;
    }
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Sets the ConnectionType based on the network type reported by NetworkUtil
     */
    public void readConnectionType(Context context) {
        // A null context leaves connectionType at its empty default instead of "NULL".
        if (context==null) {
            return;
        }

        int netType = NetworkUtil.getConnectionType(context);

        // Codes other than 1, 2 and 3 all map to the text "NULL".
        switch (netType) {
            case 2:
                setConnectionType("WIFI");
                break;
            case 3:
                setConnectionType("VPN");
                break;
            case 1:
                setConnectionType("MOBILE");
                break;
            default:
                setConnectionType("NULL");
                break;
        }
    }

    /**
     * Sets the connection status
     */
    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Submits the report to the report servlet
     */
    public void submitReport() {
        // Each field parameter below is sent whether or not it was set, so unset values go out as
        // their defaults: empty strings and a status code of -1.
        WebService<ReportableIssue> webService = createReportService(PROD_REPORT_ENDPOINT);

        webService.putParameter("OrgID", getOrgId());
        webService.putParameter("URL", getUrl());
        webService.putParameter("TimeStamp", getTimestamp());
        webService.putParameter("HttpStatusCode", getHttpStatusCode());
        webService.putParameter("HttpStatus", getHttpStatus());

        webService.putParameter("Method", getMethod());
        webService.putParameter("OSVersion", getOsVersion());
        webService.putParameter("DeviceModel", getDeviceModel());
        webService.putParameter("AppVersion", getAppVersion());
        webService.putParameter("ConnectionStatus", getConnectionStatus());
        webService.putParameter("ConnectionType", getConnectionType());

        //Call standard throwable functions nested under Throwable in request
        if (getThrowable() != null) {
            ArrayList<String> stackTraceList = new ArrayList<>();
            StackTraceElement[] stackTrace = getThrowable().getStackTrace();
            // StackTrace is added only when the trace has elements, while ToString is always sent
            // for a throwable.
            if (stackTrace.length > 0) {
                for (StackTraceElement element : stackTrace) {
                    stackTraceList.add(element.toString());
                }
                webService.putParameter("StackTrace", stackTraceList);
            }
            webService.putParameter("ToString", getThrowable().toString());
            // A blank message is sent as null rather than as empty or whitespace text.
            webService.putParameter("Message", !StringUtils.isBlank(getThrowable().getMessage()) ? getThrowable().getMessage() : null);
        }

        // Run the webservice created
        webService.run();
    }

    /**
     * Creates an error report webservice set up to the given URL
     * @param url The URL the report should be sent to
     */
    WebService<ReportableIssue> createReportService(String url) {
        // The raw WebService type lets the Object-typed response processor be set on a service
        // returned as WebService<ReportableIssue>.
        WebService webService = new WebService<>(true);
        webService.setUrl(url);
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        webService.setRequestProcessor(new JsonRequestProcessor());
        // The reply is parsed into a plain Object, since submitReport does not read the reply.
        webService.setResponseProcessor(new MyChartJsonResponseProcessor<>(Object.class));

        return webService;
    }

    //************** Parcelable Functions ***********************//
    public static final Creator<ReportableIssue> CREATOR = new Creator<ReportableIssue>() {
        @Override
        public ReportableIssue createFromParcel(Parcel in) {
            return new ReportableIssue(in);
        }

        @Override
        public ReportableIssue[] newArray(int size) {
            return new ReportableIssue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the timestamp, organization, URL, status, connection type and device fields,
        // and the order must match the Parcel constructor.
        dest.writeLong(timestamp.getTime());
        dest.writeString(orgId);
        dest.writeString(orgName);
        dest.writeString(url);
        dest.writeInt(httpStatusCode);
        dest.writeString(httpStatus);
        dest.writeString(connectionType);
        dest.writeString(deviceModel);
        dest.writeString(osVersion);
        dest.writeString(appVersion);
    }

    protected ReportableIssue(Parcel in) {
        // Calling this() first gives the fields not in the parcel (method, response body,
        // throwable, connection status) their constructor defaults. It also sets a fresh
        // timestamp, which the next line replaces.
        this();
        timestamp = new Date(in.readLong());
        orgId = in.readString();
        orgName = in.readString();
        url = in.readString();
        httpStatusCode = in.readInt();
        httpStatus = in.readString();
        connectionType = in.readString();
        deviceModel = in.readString();
        osVersion = in.readString();
        appVersion = in.readString();
    }


}
