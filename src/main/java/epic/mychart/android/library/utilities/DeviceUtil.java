package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.LoadCallback;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A class for all functionality related to hardware/software on the user's device.
 *
 */
public final class DeviceUtil {

    /**
     * onSuccess here means the save picker was launched, not that bytes were written. onFailure
     * covers an unreadable source file or missing data or extension. onDeclined covers the user
     * refusing or cancelling the warning.
     */
    public interface DownloadCallback {
        public void onSuccess();
        public void onFailure();
        public void onDeclined();
    }

    /**
     * Enum for capturing which missing hardware (camera / microphone) is required for videos.
     */
    public enum VideoMissingHardware {
        ALL_HARDWARE_PRESENT,
        NO_CAMERA_OR_MICROPHONE,
        NO_CAMERA,
        NO_MICROPHONE
    }

    /**
     * Handles saving a file from the disk.
     *
     * @param activity The activity used to initiate the action.
     * @param outFile The file to export to.
     * @param extension Optional file extension.
     * @param internalFile The file on the disk to export.
     * @param callback The callback interface which handles the results.
     */
    public static void saveFileFromDisk(final MyChartActivity activity, final String outFile, final String extension, File internalFile, final DownloadCallback callback)
    {
        // Load bytes from file
        byte[] data = null;
        try {
            // An empty file yields a zero-length array, not null, so it still goes on to the save
            // flow.
            data = readFileBytes(internalFile);
        } catch (IOException e) {
            // On a read error data stays null, so the save below is skipped and onFailure is the
            // only callback.
            callback.onFailure();
        }

        // Save to local device
        if (data != null) {
            DeviceUtil.saveFileWithPermission(activity, outFile, extension, data, callback);
        }
    }

    /**
     * Saves a file in the external storage folder. The user will have to authorize storage permissions first.
     *
     * @param activity The current activity, used for accessing external storage APIs.
     * @param outFile The nice name of the file.
     * @param extension File extension.
     * @param data Bytes of the file.
     * @param callback The callback interface defining the results of the task.
     */
    public static void saveFileWithPermission(final MyChartActivity activity, final String outFile, final String extension, final byte[] data, final DownloadCallback callback) {
        // Only onGranted continues. Denied, retry and dismissed invoke no DownloadCallback method,
        // so the caller gets no result in those cases.
        PermissionUtil.checkForRequestedPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_storage_permission_error_title, R.string.wp_storage_permission_error_message, new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                promptAndSaveFile(activity, outFile, extension, data, callback);
            }

            @Override
            public void onDenied() {
                //do nothing
            }

            @Override
            public void onRetry() {
                //do nothing
            }

            @Override
            public void onDismissed() {
                //do nothing
            }

        });
    }

    /**
     * Writes the given byte[] to the file in the specified descriptor.
     *
     * @param fd The file descriptor to write to.
     * @param data The bytes of the file.
     */
    public static void writeToDescriptor(final ParcelFileDescriptor fd, final byte[] data) {
        // Null or empty input writes nothing and returns without any signal.
        if (fd == null || data == null || data.length == 0) {
            return;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fd.getFileDescriptor());
            out.write(data);
            out.flush();
        } catch (IOException e) {
        } finally {
            SessionUtil.closeQuietly(out);
        }
    }

    /** Same as writeToDescriptor. */
    public static void writeData(final ParcelFileDescriptor fd, final byte[] data) {
        writeToDescriptor(fd, data);
    }

    /**
     * Determines which of the front camera and microphone needed for video are missing.
     *
     * @param context the context in which to search
     * @return the missing hardware
     */
    public static VideoMissingHardware getVideoMissingHardware(Context context) {
        // Video needs the front camera specifically; a device with only a rear camera reports a
        // missing camera.
        boolean hasFrontCamera = hasFrontCameraFeature(context);
        boolean hasMicrophone = hasMicrophoneFeature(context);
        if (hasFrontCamera && hasMicrophone) {
            return VideoMissingHardware.ALL_HARDWARE_PRESENT;
        }
        if (hasFrontCamera) {
            return VideoMissingHardware.NO_MICROPHONE;
        }
        if (hasMicrophone) {
            return VideoMissingHardware.NO_CAMERA;
        }
        return VideoMissingHardware.NO_CAMERA_OR_MICROPHONE;
    }

    /**
     * Reads a file from disk and stores its bytes in a byte array.
     * @param f file to read
     * @return The bytes of the file.
     * @throws IOException File IO Error
     */
    public static byte[] readFileBytes(File f) throws IOException {
        // The buffer is sized from f.length() before opening. A missing file reports length 0, and
        // the open below then throws FileNotFoundException.
        byte[] fileData = new byte[(int) f.length()];

        FileInputStream fileStream = null;

        try {
            fileStream = new FileInputStream(f);
            fileStream.read(fileData);
        } finally {
            SessionUtil.closeQuietly(fileStream);
        }

        return fileData;
    }

    /**
     * Joins the file name with the given extension, if the extension is not null and the filename doesn't
     * already end with it.
     *
     * @param fileName Name to include extension on.
     * @param extension Extension to add, if not null.
     * @return Generated name with extension.
     */
    private static String buildFileName(String fileName, String extension) {
        // A blank name gives "" even when an extension is supplied.
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        if (StringUtils.isBlank(extension)) {
            return fileName;
        }

        // Accepts the extension with or without a leading dot.
        if (extension.charAt(0) == '.') {
            extension = extension.substring(1);
        }

        // If the fileName already ends with extension, don't add it again.
        if (fileName.toLowerCase().endsWith("." +extension.toLowerCase())) {
            return fileName;
        }

        // return filename
        return fileName + "." + extension;
    }

    /**
     * Returns the cursor positioned on its first row, or null if the query fails or is rejected.
     * The caller owns the cursor and must close it. An empty result still returns a cursor, so
     * check getCount() before reading columns.
     */
    public static Cursor queryFileCursor(Uri uri, Context context) {
        String projection[] = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, "_display_name", "title" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (IllegalArgumentException e) {
            cursor = null;
        }
        // The moveToFirst() result is not checked.
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    /**
     * Returns the MIME type for the given type extension. If extension could not be converted, it returns the
     * wildcard '*'.
     *
     * @param extension Extension of desired MIME type
     * @return MIME type of the extension
     */
    private static String getMimeType(String extension) {
        // Validate extension
        if (StringUtils.isBlank(extension)) {
            return "*/*";
        }

        // A leading dot is dropped and the lookup is lower-cased, so ".PDF" resolves as "pdf".
        if (extension.charAt(0) == '.') {
            extension = extension.substring(1);
        }

        // Get MIME type from extension
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

        if (type != null) {
            return type;
        }

        // Unknown extensions fall back to the wildcard type, so the picker accepts any file type.
        return "*/*";
    }

    // region Private APIs

    /**
     * Gets the path of the app's external files directory.
     *
     * @param context Device context.
     * @return Path to the external files directory.
     */
    private static String getExternalFilesPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; that null flows up
        // to the temp directory helpers.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return dir.getPath();
        } else{
            return null;
        }
    }

    /**
     * Gets the temporary device storage for file caching.
     *
     * @param context Device storage context.
     * @return Path to device temp directory.
     */
    private static File getTempDir(Context context) {
        // Get temp path.
        String tempPath = getTempDirPath(context);
        if (tempPath != null) {
            // Verify temp dir exists.
            return ensureDirectory(tempPath);
        } else {
            return null;
        }
    }

    /**
     * Gets the path to the temporary device storage directory.
     *
     * @param context Device storage context.
     * @return Path to the device temp directory.
     */
    private static String getTempDirPath(Context context) {
        // Get storage path.
        String sdPath = getExternalFilesPath(context);
        if (sdPath != null) {
            // Produces "<external files dir>/temp".
            return String.format("%s/temp", sdPath);
        } else {
            return null;
        }
    }

    private static File ensureDirectory(String path) {

        File dir = new File(path);
        if (!dir.exists()) {
            // The mkdirs() result is ignored, so the returned File may not exist if creation
            // failed.
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Checks if the given {@link Context} has a package with the {@link PackageManager#FEATURE_CAMERA} feature
     *
     * @param context the context in which to search
     * @return true if the FEATURE_CAMERA feature exists
     */
    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Checks if the given {@link Context} has a package with the {@link PackageManager#FEATURE_CAMERA_FRONT} feature
     *
     * @param context the context in which to search
     * @return true if the FEATURE_CAMERA_FRONT feature exists, false otherwise
     */
    public static boolean hasFrontCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Checks if the given {@link Context} has a package with {@link PackageManager#FEATURE_MICROPHONE} feature
     *
     * @param context the context in which to search
     * @return true if FEATURE_MICROPHONE feature exists
     */
    public static boolean hasMicrophoneFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    // endregion

    /**
     * Checks if external storage is mounted.
     *
     * @return True if external storage, false if unavailable.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks whether device rotation is off or on based on user settings
     * @param context Device context.
     * @return True if auto-rotate is off
     */
    public static boolean isAutoRotateOff(Context context) {
        // A missing setting defaults to 0, which counts as auto-rotate off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    /**
     * Checks if external storage is available for read and write
     * @return True if writable
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts as writable; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        return false;
    }

    public static boolean isNotTablet(Context context) {
        return !isTablet(context);
    }

    public static boolean isTablet(Context context) {
        // Comes from a boolean resource, so the answer follows the resource qualifiers chosen for
        // the current configuration.
        return context.getResources().getBoolean(R.bool.wp_is_tablet);
    }

    /**
     * Prompt the user with a dialog to ask if they want to save the file locally (unless the user
     * has already checked not to show the warning), then open the file picker to save the file.
     *
     * @param activity The activity used to initiate the action.
     * @param outFile The nice name of the file.
     * @param extension File extension.
     * @param data Bytes of the file.
     * @param callback The callback interface which handles the results.
     */
    private static void promptAndSaveFile(final Activity activity, final String outFile, final String extension, final byte[] data, final DownloadCallback callback) {
        // The warning is shown as a dialog fragment, which needs a FragmentActivity's fragment
        // manager. Other activities go straight to the picker without a warning.
        if (ThisDeviceUtil.isBooleanSettingSet() || !(activity instanceof FragmentActivity)) {
            //if the user has previously permanently acknowledged this warning, proceed without asking
            launchCreateDocument(activity, outFile, extension, data, callback);
        } else {
            // Warn the user that the data will leave the app before saving the file anywhere
            String alertMessage = activity.getString(R.string.wp_file_download_warning_message, MyChartManager.getApplicationName(activity));
            AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(activity, Session.getServer(), "", alertMessage, true);
            alert.setPositiveButton(activity.getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchCreateDocument(activity, outFile, extension, data, callback);
                }
            });

            alert.setNegativeButton(activity.getString(R.string.wp_generic_no),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onDeclined();
                }
            });

            alert.setNeutralButton(activity.getString(R.string.wp_file_download_warning_dont_warn_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The preference is stored before launching, so later saves skip the dialog.
                    ThisDeviceUtil.setBooleanSetting(true);
                    launchCreateDocument(activity, outFile, extension, data, callback);
                }
            });
            // Dismissing the dialog without choosing a button is treated the same as "No".
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onDeclined();
                }
            });

            alert.show(((FragmentActivity)activity).getSupportFragmentManager(), null);
        }
    }

    public static void loadExternalFileAsync(final Activity activity, AttachmentFile attachmentFile, final boolean isTemp, final LoadCallback callback) {
        (new AsyncTask<AttachmentFile, Integer, AttachmentFile>() {
            @Override
            protected AttachmentFile doInBackground(AttachmentFile... attachmentFiles) {
                final AttachmentFile attachmentFile = attachmentFiles[0];

                // Import the file from its URI
                Uri externalFileUri = attachmentFile.getFileUri();
                // The isTemp choice decides which directory the import lands in. TEMPORARY files
                // are among those deleteTempFiles removes.
                ExternalFile.FileType fileType = isTemp ? ExternalFile.FileType.TEMPORARY : ExternalFile.FileType.PERMANENT;
                ExternalFile internalFile = ExternalFile.importFromUri(activity, fileType, externalFileUri);

                if (internalFile == null || !internalFile.exists()) {
                    if (callback != null) {
                        // doInBackground runs off the main thread, so callbacks are posted to the
                        // UI thread. On failure only onError(null) fires and onComplete never
                        // does.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(null);
                            }
                        });
                    }
                    return null;
                }

                // Wrap the imported file
                final AttachmentFile result = new AttachmentFile(activity, internalFile);

                if (callback != null) {
                    // This is posted before doInBackground returns, so onSuccess runs on the UI
                    // thread ahead of onComplete in onPostExecute.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }

                return result;
            }

            @Override
            protected void onPostExecute(AttachmentFile result) {
                if (result != null && callback != null) {
                    callback.onComplete(result);
                }
            }
        }).execute(attachmentFile);
    }

    /**
     * Only direct children are deleted. A subdirectory is removed only if it is empty, since
     * File.delete fails on non-empty directories.
     */
    public static void deleteTempFiles(Context context) {
        // Delete the files in the temp directories
        File tempDir = getTempDir(context);
        if (tempDir != null) {
            File[] tempFiles = tempDir.listFiles();
            if (tempFiles != null) {
                for (File file : tempFiles) {
                    file.delete();
                }
            }
        }

        // The temporary directory used by ExternalFile imports is also cleared.
        File externalFilesDir = ExternalFile.getDirectory(context, ExternalFile.FileType.TEMPORARY);
        if (externalFilesDir != null) {
            File[] externalTempFiles = externalFilesDir.listFiles();
            if (externalTempFiles != null) {
                for (File file : externalTempFiles) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Convenience method for opening intent to create a file (to which data will be written), prompting user for location and filename on device storage.
     * The document picker is started with request code 733.
     *
     * @param activity The activity used to initiate the action.
     * @param outFile The nice file name to display on the device picker dialog.
     * @param extension File extension.
     * @param data Bytes of the file.
     * @param callback The callback interface which handles the results.
     */
    public static void launchCreateDocument(Activity activity, String outFile, String extension, byte[] data, final DeviceUtil.DownloadCallback callback) {
        // Fail when conditions aren't correct/ready
        if (data == null || StringUtils.isBlank(extension)) {
            callback.onFailure();
            return;
        }

        // Join outFile name with extension
        outFile = buildFileName(outFile, extension);
        String mime = getMimeType(extension);

        // Open!
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, outFile);
        // The data is not written here. The chosen document comes back through the activity result
        // with request code 733, and the caller must match that code to write the bytes.
        activity.startActivityForResult(i, 733);
        // This fires as soon as the picker is started, before the user picks a location or
        // cancels.
        callback.onSuccess();
    }

    // region the same helpers under the names other callers use

    public static void downloadFile(final MyChartActivity activity, final String outFile, final String extension, final byte[] data,
                                    final DownloadCallback callback) {
        saveFileWithPermission(activity, outFile, extension, data, callback);
    }

    public static VideoMissingHardware getHardwareState(Context context) {
        return getVideoMissingHardware(context);
    }

    public static VideoMissingHardware getMissingVideoHardware(Context context) {
        return getVideoMissingHardware(context);
    }

    public static boolean hasCameraHardware(Context context) {
        return hasCameraFeature(context);
    }

    /** Whether the app may use the camera (the device has one and the permission is granted). */
    public static boolean hasCameraAccess(Context context) {
        return hasCameraFeature(context) && PermissionUtil.isPermissionGranted(context, android.Manifest.permission.CAMERA);
    }

    /** Whether a camera can be opened (at least one camera is available). */
    @SuppressWarnings("deprecation")
    public static boolean isCameraEnabled() {
        return android.hardware.Camera.getNumberOfCameras() > 0;
    }

    public static boolean isExternalStorageAvailable() {
        return isExternalStorageWritable();
    }

    public static boolean isPhone(Context context) {
        return isNotTablet(context);
    }

    /** Phones keep data-entry screens in portrait. */
    public static boolean shouldLockPortrait(Context context) {
        return isNotTablet(context);
    }

    public static Cursor queryDisplayMetadata(Uri uri, Context context) {
        return queryFileCursor(uri, context);
    }

    public static void writeToFileDescriptor(final ParcelFileDescriptor fd, final byte[] data) {
        writeToDescriptor(fd, data);
    }

    public static void loadAttachment(final Activity activity, AttachmentFile attachmentFile, final boolean isTemp, final LoadCallback callback) {
        loadExternalFileAsync(activity, attachmentFile, isTemp, callback);
    }

    /** After a change on the server (e.g. a payment), the alerts of the patients are reloaded. */
    public static void refreshAppState(Context context) {
        epic.mychart.android.library.alerts.AlertCache.getInstance().refreshAll(context);
    }

    // endregion
}
