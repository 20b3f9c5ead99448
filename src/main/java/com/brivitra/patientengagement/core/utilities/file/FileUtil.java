package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The class handling files assists in file conversions and finding file directories.
 */
public class FileUtil {
    private static Set<String> imageExtensions = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));
    private static Set<String> videoExtensions = new HashSet<>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));
    private static Set<String> documentExtensions = new HashSet<>(Arrays.asList("doc", "docx", "pdf"));

    public interface FileChooserTypeSelectionListener {
        /**
         * Called when a file chooser type was chosen and all of its necessary permissions are granted.
         *
         * @param fileChooserType The chosen type to open the file picker with.
         */
        void onFileChooserTypeSelected(FileChooserType fileChooserType);

        /**
         * Called when the necessary permissions for the chosen file chooser type were not granted.
         */
        void onPermissionsDenied();
    }

    /**
     * An enum for internal file types
     */
    public enum FileType {
        MYCHART_EXTERNAL_PERMANENT {
            @Override
            public String getChildPath() {
                return "mychartperm";
            }
        },
        MYCHART_EXTERNAL_TEMPORARY {
            @Override
            public String getChildPath() {
                return "mycharttemp";
            }
        };

        public abstract String getChildPath();
    }

    /**
     * Checks if supported file extensions in the mime type array contains supported document extensions.
     *
     * @param mimeTypes          Comma separated extensions to check against the supported document extensions.
     * @return                   If list contains supported document types
     */
    private static boolean containsDocumentExtension(String[] mimeTypes) {
        for (String mimeType : mimeTypes) {
            // Dots are stripped before splitting, so ".pdf, .DOC" yields "pdf" and "doc". An entry
            // in MIME form such as "application/pdf" never matches, because only bare extensions
            // are compared.
            String[] extensions = mimeType.replaceAll("\\.", "").split(",");
            for (String extension: extensions) {
                extension = extension.toLowerCase().trim();
                if (documentExtensions.contains(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A helper function to delete the files from the directory of the given file type.
     *
     * @param context  The application's environment.
     * @param fileType The internal file type, whose subpath is under getExternalFilesDir().
     */
    public static void clearFiles(Context context, FileType fileType) {
        File fileDirectory = getFileDirectory(context, fileType);
        if (fileDirectory != null) {
            File[] files = fileDirectory.listFiles();
            if (files != null) {
                // Only direct children are deleted, and failed deletes are ignored. A child
                // directory that still holds files stays in place.
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Converts a set of MIME types to unique set of internal-enumerated choosers.
     *
     * @param mimeTypes          Mime types or extensions such as image/jpg or png. An empty array yields no chooser types.
     * @return                   Unique FileChooserTypes
     */
    public static Set<FileChooserType> getChooserTypes(String[] mimeTypes) {
        Set<FileChooserType> typeSet = new HashSet<>();
        // An empty array returns an empty set at once, so no chooser is offered; the intent
        // builders instead read an empty array as "all types".
        if (mimeTypes.length == 0) {
            return typeSet;
        }

        // Each taker is paired with its chooser, and both are added whenever one image or video
        // type is accepted. The set makes repeats harmless.
        if (getImageMimeTypes(mimeTypes).length > 0) {
            typeSet.add(FileChooserType.ImageTaker);
            typeSet.add(FileChooserType.ImageChooser);
        }
        if (getVideoMimeTypes(mimeTypes).length > 0) {
            typeSet.add(FileChooserType.VideoTaker);
            typeSet.add(FileChooserType.VideoChooser);
        }
        if (containsDocumentExtension((mimeTypes))) {
            typeSet.add(FileChooserType.FileChooser);
        }
        return typeSet;
    }

    /**
     * @param context  The application's environment.
     * @param fileType The internal file type, whose subpath is under getExternalFilesDir().
     * @return The File object that represents that path that was passed in.
     */

    public static File getFileDirectory(Context context, FileType fileType) {
        // getExternalFilesDir(null) may be null, in which case File treats the child path as
        // relative. mkdir's result is ignored, so the returned directory may not exist.
        File result = new File(context.getExternalFilesDir(null), fileType.getChildPath());
        result.mkdir(); // Creates the FileType directory if necessary.


        return result;
    }

    /**
     * @return Intent that will open up the stock Android file chooser UI filtered on all file types
     */
    public static Intent createAnyFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //noinspection deprecation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // setFlags replaces the flags set above, so CLEAR_WHEN_TASK_RESET does not survive; only
        // the read and write grant flags end up on the intent. The same holds in every intent
        // builder here.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Drops the chooser types the device lacks hardware for. If a single type remains, its permissions
     * are checked and it is selected; if several remain, a dialog to pick one of them is shown.
     *
     * @param activity  The activity that we call the chooser for.
     * @param typeSet    The set of FileChooserTypes to offer.
     */
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void showFileChooser(T activity, Set<FileChooserType> typeSet) {
        // Remove the type if it is missing its necessary hardware.
        Iterator<FileChooserType> fileChooserTypeIterator = typeSet.iterator();
        while (fileChooserTypeIterator.hasNext()) {
            FileChooserType fileChooserType = fileChooserTypeIterator.next();
            if (!fileChooserType.hasNecessaryHardware(activity)) {
                // Types are removed through the iterator, so the caller's set is changed in place
                // and shows the result after the call.
                fileChooserTypeIterator.remove();
            }
        }

        // If no type has the hardware it needs, nothing happens and the listener is not called.
        if (typeSet.size() < 1) {
            return;
        }

        if (typeSet.size() == 1) {
            // A single remaining type skips the dialog and goes straight to the permission check.
            FileChooserType fileChooserType = typeSet.toArray(new FileChooserType[0])[0];
            checkPermissionsAndSelect(activity, fileChooserType);
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                FileChooserTypeSelectionDialogFragment.newInstance(typeSet).show(fragmentManager, null);
            }
        }
    }

    /**
     * Drops the chooser types the device lacks hardware for. If a single type remains, its permissions
     * are checked and it is selected; if several remain, a dialog to pick one of them is shown.
     *
     * @param fragment   The fragment that we call the chooser for.
     * @param typeSet    The set of FileChooserTypes to offer.
     */
    public static <T extends Fragment & FileChooserTypeSelectionListener> void showFileChooserFragment(T fragment, Set<FileChooserType> typeSet) {
        Context context = fragment.getContext();

        // A detached fragment has no context, so the call does nothing rather than fail later.
        if(context == null) {
            return;
        }

        // Remove the type if it is missing its necessary hardware.
        Iterator<FileChooserType> fileChooserTypeIterator = typeSet.iterator();
        while (fileChooserTypeIterator.hasNext()) {
            FileChooserType fileChooserType = fileChooserTypeIterator.next();
            if (!fileChooserType.hasNecessaryHardware(context)) {
                fileChooserTypeIterator.remove();
            }
        }

        if (typeSet.size() < 1) {
            return;
        }

        if (typeSet.size() == 1) {
            FileChooserType fileChooserType = typeSet.toArray(new FileChooserType[0])[0];
            checkPermissionsAndSelectFragment(fragment, fileChooserType);
        } else {
            FragmentManager fragmentManager = fragment.getFragmentManager();
            if (fragmentManager != null) {
                FileChooserTypeSelectionDialogFragment.newInstanceWithTarget(typeSet, fragment).show(fragmentManager, null);
            }
        }
    }

    /**
     * This intent will allow user to choose an image using a native Android image content picker.
     *
     * @param mimeTypes          Allows for selection of various types of image formats such as jpegs, jpgs and png. This is a set of mime types such as image/jpg. Leave empty to list all mime types.
     * @return                   Intent used to launch photo chooser, or null if none of the given types is an image type
     * */
    public static Intent createImageChooserIntent(String[] mimeTypes) {
        String[] validMimeTypes = getImageMimeTypes(mimeTypes);
        if (mimeTypes.length > 0 && validMimeTypes.length == 0) {
            // There was a non-zero number of MIME types passed in, but none of them were image types.
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //noinspection deprecation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (validMimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes);
        }

        intent.setType("image/*");
        // Unlike the other pickers, this one allows remote content.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * This intent will allow user to capture an image using the device's camera
     *
     * @param targetContext Not used.
     * @param uri           The location the captured image is written to.
     *
     * @return a media capture intent that will launch the device's camera and save the captured image to the given uri
     * */
    public static Intent createImageCaptureIntent(final Context targetContext, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /**
     * Used for validating the given mime types because the mime types can include other non image
     * mime types.
     *
     * @param mimeTypes The array of mime types to get only the image types. Instead of null, it should be an empty array.
     * @return Returns an array of specified image mime types.
     */
    private static String[] getImageMimeTypes(String[] mimeTypes) {
        List<String> newTypes = new ArrayList<>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Checks that the mime types in mimeTypes array are valid mime types.
        for (String type : mimeTypes) {
            // Each entry may hold several comma-separated values, so "image/png,.jpg" is checked
            // as "image/png" and "jpg". Real MIME types are turned into an extension first, so
            // both forms meet the same extension set.
            String[] subTypes = type.replaceAll("\\.", "").split(",");
            for (String subType : subTypes) {
                String checkedType = subType;
                if (mime.hasMimeType(subType)) {
                    // If the type is already a mime type convert it to an extension for the next if stmt.
                    checkedType = mime.getExtensionFromMimeType(checkedType);
                }
                // getExtensionFromMimeType can return null; the check avoids calling methods on
                // null, and a null value is never in the set, so the entry is skipped.
                if (checkedType != null) {
                    checkedType = checkedType.toLowerCase().trim();
                }
                if (imageExtensions.contains(checkedType)) {
                    // The type is an image type so add its mime type to array.
                    newTypes.add(mime.getMimeTypeFromExtension(checkedType));
                }
            }
        }
        return newTypes.toArray(new String[0]);
    }

    /**
     * @param context Context to get the package name.
     * @return The authority for the content provider to access the created files.
     */
    public static String getFileProviderAuthority(Context context) {
        // This string must match the android:authorities value of the FileProvider declared in the
        // manifest, or getUriForFile throws.
        return context.getPackageName() + ".epic.mychart.android.library.fileprovider";
    }

    /**
     * @param context  Activity context using this dialog.
     * @param userContext The userContext to display the dialog
     * @param fileChooserType The fileChooserType to change the message on the dialog.
     *
     * @return An alert for permission error dialog
     */
    private static DialogFragment createPermissionErrorDialog(final Context context,
            UserContext userContext, FileChooserType fileChooserType) {
        String title = context.getString(fileChooserType.getPermissionErrorTitle());
        String message = context.getString(fileChooserType.getPermissionErrorMessage());

        String goToSettings = context.getString(R.string.wp_core_permissions_set_permissions_button);
        String neverMind = context.getString(R.string.wp_core_permissions_nevermind_button);
        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.createAlertForOrganization(context, userContext, title, message, true);
        dialogFragment.setPositiveButton(goToSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener holds on to the context given to the dialog, so settings are opened
                // from that context.
                openAppSettings(context);
            }
        });
        dialogFragment.setNegativeButton(neverMind, null);

        return dialogFragment;
    }

    /**
     * This intent will allow the use to choose a video using a native Android video content picker.
     *
     * @param mimeTypes          Allows for selection of various types of video formats such as mov, mp4 and 3gp/3gpp. This is a set of mime types such as video/3gpp. Leave empty to list all mime types.
     * @return                   Intent used to launch video chooser, or null if none of the given types is a video type
     * */
    public static Intent createVideoChooserIntent(String[] mimeTypes) {
        String[] validMimeTypes = getVideoMimeTypes(mimeTypes);
        if (mimeTypes.length > 0 && validMimeTypes.length == 0) {
            // There was a non-zero number of MIME types passed in, but none of them were video types.
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //noinspection deprecation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (validMimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes);
        }
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * This intent will allow user to capture a video using the device's camera
     *
     * @return a media capture intent that will launch the device's camera in low video quality
     * */
    public static Intent createVideoCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 0 asks the camera for low-quality video.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        //noinspection deprecation
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Used for validating the user given mime types because the mime types can include other non video
     * mime types.
     *
     * @param mimeTypes The array of mime types to get only the video types. Instead of null, it should be an empty array.
     * @return Returns an array of specified video mime types.
     */
    private static String[] getVideoMimeTypes(String[] mimeTypes) {
        List<String> newTypes = new ArrayList<>();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Checks that the mime types in mimeTypes array are valid mime types.
        for (String type : mimeTypes) {
            // Same parsing as the image filter: dots are removed, entries are split on commas, and
            // MIME types are turned into extensions before the video set is checked.
            String[] subTypes = type.replaceAll("\\.", "").split(",");
            for (String subType : subTypes) {
                String checkedType = subType;
                if (mime.hasMimeType(subType)) {
                    // If the type is already a mime type convert it to an extension for the next if stmt.
                    checkedType = mime.getExtensionFromMimeType(checkedType);
                }
                if (checkedType != null) {
                    checkedType = checkedType.toLowerCase().trim();
                }
                // Only mov, mp4, 3gp and 3gpp pass; anything else, null included, is dropped.
                if (videoExtensions.contains(checkedType)) {
                    // The type is a video type so add its mime type to array.
                    newTypes.add(mime.getMimeTypeFromExtension(checkedType));
                }
            }
        }
        return newTypes.toArray(new String[0]);
    }

    /**
     * Opens the details page of this application in the system settings.
     *
     * @param context Application Context to use Intent.
     */
    private static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Creates a Uri representing a temporary image file.
     *
     * @param context Android context used to create the temporary image.
     * @return Uri representing a temporary image file, or null if it was not possible to create a Uri.
     */
    public static Uri createImageUri(Context context) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // This uses the same folder name as MYCHART_EXTERNAL_TEMPORARY, so clearFiles for that
        // type also removes these images. mkdirs creates any missing parents.
        File f = new File(context.getExternalFilesDir(null), "mycharttemp");
        if (!f.exists() && !f.mkdirs()) {
            return null;
        }

        File file;
        try {
            // The timestamp is only a prefix; createTempFile appends random characters, so two
            // calls in the same millisecond still get different files.
            file = File.createTempFile(timeStamp, ".jpg", f);
            // The file is deleted only when the JVM exits normally, and Android processes are
            // usually killed instead, so clearFiles is what really cleans up.
            file.deleteOnExit();
        } catch (IOException e) {
            return null;
        }

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            // We must end up here on devices 24 and greater
            String path = getFileProviderAuthority(context);
            uri = FileProvider.getUriForFile(context, path, file);
        }
        return uri;
    }

    /**
     * Handles the result of the permission request made for a FileChooserType by an activity.
     * Should be called from onRequestPermissionsResult in the requestor.
     *
     * @param requestCode  the request code, which is the value of the requested FileChooserType
     * @param permissions  the requested permissions
     * @param grantResults the grant results matching the indices of [permissions]
     * @param fileChooserTypeSelectionListener the activity that is notified of the outcome
     * @param userContext Current UserContext
     *
     */
    public static <T extends FragmentActivity & FileChooserTypeSelectionListener> void onRequestPermissionsResult(int requestCode,
                                                                                                                  String[] permissions,
                                                                                                                  int[] grantResults,
                                                                                                                  T fileChooserTypeSelectionListener,
                                                                                                                  UserContext userContext) {
        // The request code is the chooser type's value (see checkPermissionsAndSelect). Unknown
        // codes are ignored and no listener call is made.
        FileChooserType fileChooserType = FileChooserType.fromValue(requestCode);
        if (fileChooserType == null) {
            return;
        }

        // An empty result array means the request was interrupted, and it is treated as denied.
        if (grantResults.length > 0) {
            // Whether a denied permission can no longer be requested, so it must be set in the settings
            boolean permissionsNeeded = false;
            // Contains a boolean regarding whether all the features have been given permission
            boolean allGranted = true;

            // Parses grantResults to determine if all desired permissions were given for selected file type
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;

                    // A denied permission with no rationale to show was set to "don't ask again",
                    // so only the settings screen can grant it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(fileChooserTypeSelectionListener, permissions[i])) {
                        permissionsNeeded = true;
                    }
                }
            }

            // The settings dialog takes priority over plain denial. onPermissionsDenied is still
            // called, so the listener hears of the denial either way.
            if (permissionsNeeded) {
                FragmentManager fragmentManager = fileChooserTypeSelectionListener.getSupportFragmentManager();
                DialogFragment dialogFragment = createPermissionErrorDialog(fileChooserTypeSelectionListener, userContext, fileChooserType);
                // The dialog is added through a transaction and not by show(), with no tag.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(dialogFragment, null);
                ft.commitAllowingStateLoss();

                fileChooserTypeSelectionListener.onPermissionsDenied();
            } else if (allGranted) {
                fileChooserTypeSelectionListener.onFileChooserTypeSelected(fileChooserType);
            } else {
                fileChooserTypeSelectionListener.onPermissionsDenied();
            }
        } else {
            fileChooserTypeSelectionListener.onPermissionsDenied();
        }
    }

    /**
     * Created specially for FileUtil.showFileChooserFragment
     * Handles the result of the permission request made for a FileChooserType by a fragment.
     * Should be called from onRequestPermissionsResult in the requestor.
     *
     * @param requestCode  the request code, which is the value of the requested FileChooserType
     * @param permissions  the requested permissions
     * @param grantResults the grant results matching the indices of [permissions]
     * @param fileChooserTypeSelectionListener the fragment that is notified of the outcome
     * @param userContext Current UserContext
     *
     */
    public static <T extends Fragment & FileChooserTypeSelectionListener> void onRequestPermissionsResultFragment(int requestCode,
                                                                                                          String[] permissions,
                                                                                                          int[] grantResults,
                                                                                                          T fileChooserTypeSelectionListener,
                                                                                                          UserContext userContext) {
        FileChooserType fileChooserType = FileChooserType.fromValue(requestCode);
        if (fileChooserType == null) {
            return;
        }

        if (grantResults.length > 0) {
            // Whether a denied permission can no longer be requested, so it must be set in the settings
            boolean permissionsNeeded = false;
            // Contains a boolean regarding whether all the features have been given permission
            boolean allGranted = true;

            // Parses grantResults to determine if all desired permissions were given for selected file type
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;

                    // This mirrors the activity version but uses the fragment's own rationale
                    // check.
                    if (!fileChooserTypeSelectionListener.shouldShowRequestPermissionRationale(permissions[i])) {
                        permissionsNeeded = true;
                    }
                }
            }

            if (permissionsNeeded) {
                Context context = fileChooserTypeSelectionListener.getContext();
                FragmentManager fragmentManager = fileChooserTypeSelectionListener.getFragmentManager();
                // A detached fragment gets no dialog, but it is still told of the denial below.
                if (context != null && fragmentManager != null) {
                    DialogFragment dialogFragment = createPermissionErrorDialog(context, userContext, fileChooserType);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(dialogFragment, null);
                    ft.commitAllowingStateLoss();
                }

                fileChooserTypeSelectionListener.onPermissionsDenied();
            } else if (allGranted) {
                fileChooserTypeSelectionListener.onFileChooserTypeSelected(fileChooserType);
            } else {
                fileChooserTypeSelectionListener.onPermissionsDenied();
            }
        } else {
            fileChooserTypeSelectionListener.onPermissionsDenied();
        }
    }

    static <T extends FragmentActivity & FileChooserTypeSelectionListener> void checkPermissionsAndSelect(T activity, FileChooserType fileChooserType) {
        // Only permissions not yet granted are requested. If none are missing, the listener is
        // called at once and no result callback follows.
        String[] deniedPermissions = fileChooserType.getMissingPermissions(activity);
        if (deniedPermissions.length == 0) {
            activity.onFileChooserTypeSelected(fileChooserType);
        } else {
            int value = fileChooserType.getValue();
            // The type's value serves as the request code, so onRequestPermissionsResult can map
            // the result back through fromValue.
            ActivityCompat.requestPermissions(activity, deniedPermissions, value);
        }
    }

    static <T extends Fragment & FileChooserTypeSelectionListener> void checkPermissionsAndSelectFragment(T fragment, FileChooserType fileChooserType) {
        // getContext may be null if the fragment has detached.
        String[] deniedPermissions = fileChooserType.getMissingPermissions(fragment.getContext());
        if (deniedPermissions.length == 0) {
            fragment.onFileChooserTypeSelected(fileChooserType);
        } else {
            int value = fileChooserType.getValue();
            // Fragment.requestPermissions sends the result to this fragment's
            // onRequestPermissionsResult, which should call onRequestPermissionsResultFragment.
            fragment.requestPermissions(deniedPermissions, value);
        }
    }
}
