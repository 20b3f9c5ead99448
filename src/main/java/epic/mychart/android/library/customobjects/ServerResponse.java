/*
 * Collects the result of one HTTP exchange: the status code and message, the response body, an
 * exception and a few response headers. processResponse drives the flow. It captures the status
 * and marks the response processed. For a status from 200 to 300 it then reads the body; if
 * keepCookies is set, it first stores the authenticator header in Session and, when a feature is
 * enabled, reads the community link headers. isSuccessful combines the processed flag, the absence
 * of an exception and the status range. reportIssue packages these fields, together with the
 * current network state, into a ReportableIssue.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.NetworkUtil2;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.TicketDecryptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

public class ServerResponse {
	private String serverMessage;
	private String responseBody;
	/**
	 * Set to the body string by readBody, or to any object by setContent.
	 */
	private Object content;
	
	private int statusCode;
	private String statusMessage;
	private String label;
	private String communityLinkStatus;
	/**
	 * Written only by reportIssue and reset; the constructor leaves it null, which reportIssue
	 * reports as "NULL".
	 */
	private String networkState;
	private String networkType;
	private boolean dismissible;
	/**
	 * Set by processResponse or setResponseBody; isSuccessful requires it.
	 */
	private boolean processed;
	private boolean communityHasDxrLink;
	
	private Throwable exception = null;

	/**
	 * statusCode starts at -1, so a new response is not successful until it is processed.
	 */
	public ServerResponse() {
		serverMessage = "";

		label = "";
		responseBody = "";
		statusCode = -1;
		statusMessage = "";
		dismissible = false;
		communityLinkStatus = "";
		communityHasDxrLink = false;
		processed = false;
		content = null;
	}

	/**
	 * Stores the exception, so hasException returns true and isSuccessful returns false.
	 */
	public ServerResponse(Exception e) {
		this();
		setException(e);
	}

	/**
	 * Clears the per-request fields so the object can be reused; serverMessage, dismissible and
	 * the community link fields keep their values, and the network fields become empty strings.
	 */
	public void reset() {
		label = "";
		responseBody = "";
		statusCode = -1;
		statusMessage = "";
		exception = null;
		processed = false;
		content = null;
		networkState = "";
		networkType = "";
	}

	public String getCommunityLinkStatus() {
		return communityLinkStatus;
	}

	public Throwable getException() {
		return exception;
	}

	public String getServerMessage() {
		return serverMessage;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public Object getContent() {
		return content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean isDismissible() {
		return dismissible;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCommunityHasDxrLink() {
		return communityHasDxrLink;
	}

	public boolean hasException() {
		return exception != null;
	}

	/**
	 * Accepts codes 200 through 300 inclusive: 204 passes, while 301 and the default -1 fail.
	 */
	public boolean isSuccessful() {
		return processed && exception == null && statusCode >= 200 && statusCode <= 300;
	}

	public boolean hasSslError() {
		return isSslError(exception);
	}

	/**
	 * Walks the cause chain, so an IOException caused by an SSLException still counts as an SSL
	 * error.
	 */
	private boolean isSslError(Throwable exception) {
		if (exception == null) {
			return false;
		}
		else if (exception instanceof GeneralSecurityException || exception instanceof SSLException) {
			return true;
		}
		else {
			return isSslError(exception.getCause());
		}
	}

	public void reportIssue(Activity activity) {
		if(activity != null) {
			// The network fields are overwritten only when an activity and an active network both
			// exist; otherwise their earlier values are reported.
			NetworkInfo activeNetwork = NetworkUtil2.getActiveNetworkInfo(activity);
			if(activeNetwork != null) {
				networkState = activeNetwork.getDetailedState().name();
				networkType = activeNetwork.getTypeName();
			}
		}

		ReportableIssue reportableIssue = new ReportableIssue();
		reportableIssue.setUrl(getLabel());
		reportableIssue.setMethod(getServerMessage());
		reportableIssue.setHttpStatusCode(getStatusCode());
		reportableIssue.setHttpStatus(getStatusMessage());
		// Without an organization key, the report carries the ***PRELOGIN*** marker instead.
		reportableIssue.setOrgId(CustomStrings.getOrganizationKey() == null ? "***PRELOGIN***" : CustomStrings.getOrganizationKey());
		reportableIssue.setThrowable(getException());
		reportableIssue.setConnectionStatus(networkState == null ? "NULL" : networkState);
		reportableIssue.setConnectionType(networkType == null ? "NULL" : networkType);
		reportableIssue.submitReport();

	}

	/**
	 * A null connection leaves the status untouched. If getResponseCode throws, statusCode keeps
	 * its earlier value (-1 by default). Any failure is stored as the exception, which keeps
	 * isSuccessful false.
	 */
	private void captureStatus(HttpURLConnection connection) {
		if (connection != null) {
			try {
				statusCode = connection.getResponseCode();
				statusMessage = connection.getResponseMessage();
			}
			catch (Exception ex) {
				setException(ex);
			}
		}
	}

	/**
	 * Stores the authenticator header in Session under keep_sTicket; when Session holds a selected
	 * method, the header is first decrypted with the encryption method that value maps to.
	 */
	private void saveAuthTicket(HttpURLConnection connection) {
		String header = connection.getHeaderField("X-Epic-Authenticator");
		if (!StringUtils.isBlank(header)) {
			if (!StringUtilities.isEmpty(Session.getSelectedMethod())) {
				header = TicketDecryptor.decryptTicket(header, AuthenticateResponse.TicketEncryptionMethod.getEnum(Integer.valueOf(Session.getSelectedMethod())));
			}
			Session.put("keep_sTicket", header);
		}
	}

	private void readBody(HttpURLConnection connection) {
		if (connection != null) {
			InputStream inputStream = null;
			BufferedInputStream bufferedInputStream = null;
			InputStreamReader reader = null;

			try {
				inputStream = connection.getInputStream();
				bufferedInputStream = new BufferedInputStream(inputStream);

				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[8192];

				// Detect a UTF-16 Byte Order Mark (BOM)
				int b1 = 0;
				int b2 = 0;
				// Marking the stream and then resetting it lets the first two bytes be inspected
				// and still reach the reader.
				bufferedInputStream.mark(2);
				b1 = bufferedInputStream.read();
				// An empty stream, where the first read returns -1, leaves reader null, so the
				// body becomes an empty string.
				if (b1 >= 0) {
					b2 = bufferedInputStream.read();
					bufferedInputStream.reset();

					// Either byte order mark selects UTF-16; any other start, or a one-byte body,
					// is decoded as UTF-8.
					if ((b1 == 0xFE && b2 == 0xFF) || (b1 == 0xFF && b2 == 0xFE)) {
						reader = new InputStreamReader(bufferedInputStream, AndroidCompat.UTF16_CHARSET);
					}
					else {
						// If no BOM is found, assume UTF-8
						reader = new InputStreamReader(bufferedInputStream, AndroidCompat.UTF8_CHARSET);
					}
				}

				if (reader != null) {
					int read;
					while ((read = reader.read(buffer)) > -1) {
						sb.append(buffer, 0, read);
					}
				}

				responseBody = sb.toString();
				// content mirrors the body string, so getContent returns the text unless
				// setContent later replaces it.
				content = responseBody;
			}
			catch (IOException ex) {
				setException(ex);
			}
			finally {
				// Closes the reader, then the buffered stream, then the raw stream, each quietly,
				// so a failure while closing cannot hide the result already stored.
				SessionUtil.closeQuietly(reader);
				SessionUtil.closeQuietly(bufferedInputStream);
				SessionUtil.closeQuietly(inputStream);
			}
		}
	}

	public void processResponse(HttpURLConnection connection, boolean keepCookies) {
		captureStatus(connection);

		// Must be set before isSuccessful is called, because isSuccessful checks it.
		processed = true;
		if (isSuccessful()) {
			// The ticket and community headers are taken only when the caller asks to keep session
			// state.
			if (keepCookies) {
				saveAuthTicket(connection);

				if (Session.hasFeature2017(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
					communityLinkStatus = connection.getHeaderField("COMMUNITY_LINK_STATUS");
					// True only when the header is present and equals "true" ignoring case; a
					// missing header gives false.
					communityHasDxrLink = !StringUtilities.isEmpty(connection.getHeaderField("COMMUNITY_HAS_DXR_LINK")) && connection.getHeaderField("COMMUNITY_HAS_DXR_LINK").equalsIgnoreCase("true");
				}
			}

			// The body is read only for successful statuses, so an error response keeps its
			// earlier responseBody.
			readBody(connection);
		}
	}

	/**
	 * With setSuccess and a non-blank body, marks the response processed with status 200, so
	 * isSuccessful holds as long as no exception is stored; otherwise only the body changes.
	 */
	public void setResponseBody(String responseBody, boolean setSuccess) {
		this.responseBody = responseBody;
		if (setSuccess && !StringUtils.isBlank(responseBody)) {
			processed = true;
			statusCode = 200;
		}
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public void setDismissible(boolean dismissible) {
		this.dismissible = dismissible;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
