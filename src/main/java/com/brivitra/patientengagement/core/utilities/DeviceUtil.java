package com.brivitra.patientengagement.core.utilities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.pdfviewer.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
**  Utility class for operations specific to device configuration
*/
public class DeviceUtil {
    /**
     * Held in a static field only, so it is shared process-wide and reads false again after the
     * process restarts.
     */
    private static boolean overrideFlag = false;
    /**
     * Get whether the override flag is enabled.
     */
    public static boolean getOverrideFlag(){
        return overrideFlag;

    }

    /**
    * Method to get the Device ID from the User.
    * @param user object for the user whose deviceID is being fetched.
    * @return returns the user's device ID 
    */

    public static  String getUserIdentifier(IPEUser user){
        // The refresh token is what serves as the identifier here. A null user throws
        // NullPointerException.
        return user.getRefreshToken();
    }

    /**
     * @return Returns the friendly name of the device
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.trim(); 
        String model = Build.MODEL;
        
        // The match is case-sensitive, and only the manufacturer is trimmed. For example,
        // manufacturer "samsung" with model "SM-G991B" gives "Samsung SM-G991B".
        if(model.startsWith(manufacturer)){ 
            //The model generally starts with the manufacturer
            return model; // We don't include the manufacturer since it's part of the model string.
        }else{
            // Capitalize the manufacturer then concatenate and return
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }
    
    /**
     * @return Returns the details about the device
     */
    public static String getDeviceDescription() {
        // NOTE: This returns the same as getDeviceName
        return getDeviceName();
    }

    /**
     * Checks if the device has support for Custom Tabs
     *
     * @param context A Context instance
     * @return True if any app that handles http links also provides a Custom Tabs service
     */
    public static boolean hasCustomTabsSupport(Context context) {
        PackageManager pm = context.getPackageManager();
        // An "http:" URI with an empty body matches any activity that opens plain http links.
        Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(viewIntent, 0);
        List<ResolveInfo> resolvedServiceList = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // An app counts only if its package also resolves a service for the custom tabs
            // action.
            if (pm.resolveService(serviceIntent, 0) != null) {
                resolvedServiceList.add(info);
            }
        }
        // The list is only counted, so no browsing app, or none with the service, gives false.
        return resolvedServiceList.size() > 0;
    }

    /**
     * Returns whether "Don't Keep Activities" (always finish activities) is enabled in the developer settings.
     * @param context The current Context
     * @return True if "Always Finish Activities" is turned on
     */
    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        // A missing setting reads as 0, which counts as disabled.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    /**
     * Copies a file to the Android Downloads directory
     * @param context The current context
     * @param fileUri The URI for the file to copy
     */
    public static void copyUriToDownloads(Context context, Uri fileUri) {
        // Only the URI's path is used, so the URI has to name a file on local storage.
        File sourceFile = new File(fileUri.getPath());
        copyFileToDownloads(context, sourceFile);
    }

    /**
     * Copies a file to the Android Downloads directory
     * @param context The current context
     * @param sourceFile The file to copy
     */
    public static void copyFileToDownloads(Context context, File sourceFile) {
        // Replace the file's extension with .pdf
        String fileName = sourceFile.getName();
        // Only the last extension is swapped: "a.b.html" becomes "a.b.pdf". A name with no dot
        // throws StringIndexOutOfBoundsException.
        fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";

        File downloadFile = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), fileName);

        try {
            FileUtils.copy(sourceFile, downloadFile);
            DownloadManager dl = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The length is read after the copy, so it is the copied size. Registering makes the
            // file show in the system Downloads list with a notification.
            dl.addCompletedDownload(downloadFile.getName(), downloadFile.getName(), true, "application/pdf", downloadFile.getAbsolutePath(), downloadFile.length(), true);
            ToastUtil.makeSuccessToast(context, R.string.wp_pdf_download_success, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Only IOException is caught. Other failures reach the caller, and no toast is shown.
            e.printStackTrace();
            ToastUtil.makeErrorToast(context, R.string.wp_pdf_download_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**Sets the override flag.
     * @param skippedDidSetup the boolean value for the overrideFlag.
     */
    public static void setOverrideFlag(boolean skippedDidSetup){
        DeviceUtil.overrideFlag = skippedDidSetup;
    }

    
}
