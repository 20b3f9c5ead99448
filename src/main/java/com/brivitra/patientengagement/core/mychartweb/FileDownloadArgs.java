/*
 * Carries the details of a file download that the web view asked for and turns them into a
 * DownloadManager request that reuses the web view's cookies and user agent. It implements
 * Parcelable so the details can travel in a Bundle, as ExternalJumpDialogFragment does with its
 * arguments, and be rebuilt through CREATOR.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * Arguments to pass to the file download manager for downloading a file that MyChart web wants to download.
 */
public class FileDownloadArgs implements Parcelable {
    private Uri uri;
    private String userAgent;
    private String contentDisposition;
    private String mimeType;
    private long contentLength;

    /**
     * @param context The context
     * @param organizationContext The org context
     * @return A request for passing to the DownloadManager
     */
    public DownloadManager.Request buildRequest(Context context, OrganizationContext organizationContext) {
        // uri must be non-null here, because both the request constructor and the cookie lookup
        // below read it.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        CookieManager cookieManager = CookieManager.getInstance();
        // Copies the web view's cookies for this URL onto the request, so the download runs in the
        // same signed-in session as the page that started it.
        String cookie = cookieManager.getCookie(uri.toString());
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The description is set only when an organization is known; otherwise the request gets no
        // description.
        if(organizationContext != null && organizationContext.getOrganization() != null) {
            request.setDescription(context.getString(R.string.wp_core_mychartweb_download_description, organizationContext.getOrganization().getName()));
        }
        // The title is the filename guessed from the URL, the Content-Disposition value and the
        // MIME type, so a filename given in the header can win over the URL's last segment.
        request.setTitle(URLUtil.guessFileName(uri.toString(), contentDisposition, mimeType));
        request.setMimeType(mimeType);
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FileDownloadArgs(Uri uri, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    private FileDownloadArgs(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        userAgent = in.readString();
        contentDisposition = in.readString();
        mimeType = in.readString();
        contentLength = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(uri, flags);
        out.writeString(userAgent);
        out.writeString(contentDisposition);
        out.writeString(mimeType);
        out.writeLong(contentLength);
    }

    public static final Parcelable.Creator<FileDownloadArgs> CREATOR = new Parcelable.Creator<FileDownloadArgs>() {
        @Override
        public FileDownloadArgs createFromParcel(Parcel in) {
            return new FileDownloadArgs(in);
        }

        @Override
        public FileDownloadArgs[] newArray(int size) {
            return new FileDownloadArgs[size];
        }
    };
}
