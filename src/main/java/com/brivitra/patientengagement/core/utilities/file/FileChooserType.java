/*
 * Lists the attachment sources a user can pick, each with an integer code, a button label and a
 * permission-error message as string resources. The code is what travels in fragment arguments and
 * is turned back into a constant with fromValue. The per-type switches decide which Android
 * permissions and device features a source needs before it can be offered or launched.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration of possible types of file choosers
 */
public enum FileChooserType {

    /**
     * Codes 10–14 must stay unique and match the cases in fromValue.
     */
    ImageTaker(10, R.string.wp_core_filechooser_takenewphoto, R.string.wp_core_permissions_photo_take_error_message),
    ImageChooser(11, R.string.wp_core_filechooser_choosephoto, R.string.wp_core_permissions_photo_select_error_message),
    VideoTaker(12, R.string.wp_core_filechooser_takenewvideo, R.string.wp_core_permissions_video_take_error_message),
    VideoChooser(13, R.string.wp_core_filechooser_choosevideo, R.string.wp_core_permissions_video_select_error_message),
    FileChooser(14, R.string.wp_core_filechooser_choosefile, R.string.wp_core_permissions_file_select_error_message);

    private int _value;
    private int _buttonText;
    private int _permissionErrorMessage;

    FileChooserType(int value, int buttonText, int permissionErrorMessage){
        _value = value;
        _buttonText = buttonText;
        _permissionErrorMessage = permissionErrorMessage;
    }

    /**
     * Any code outside 10–14 gives null; the selection dialog skips such codes.
     */
    @Nullable
    public static FileChooserType fromValue(int value) {
        switch (value) {
            case 10:
                return ImageTaker;
            case 11:
                return ImageChooser;
            case 12:
                return VideoTaker;
            case 13:
                return VideoChooser;
            case 14:
                return FileChooser;
        }
        return null;
    }

    public int getValue() {
        return _value;
    }

    int getButtonText() {
        return _buttonText;
    }

    int getPermissionErrorMessage() {
        return _permissionErrorMessage;
    }

    /**
     * The same title resource serves every type; only the message differs.
     */
    int getPermissionErrorTitle() { return R.string.wp_core_permissions_error_title; }

    /**
     * Camera types need CAMERA plus WRITE_EXTERNAL_STORAGE; the pickers need storage only.
     */
    @Nullable
    private String[] getRequiredPermissions() {
        switch (this) {
            case ImageTaker:
            case VideoTaker:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            default:
                return null;
        }
    }

    /**
     * Never null: a missing context or no required permissions yields an empty array. Otherwise
     * the missing ones keep the order of getRequiredPermissions, so CAMERA granted but storage not
     * gives just the storage permission.
     */
    @NonNull
    String[] getMissingPermissions(@Nullable Context context) {
        final String[] requiredPermissions = getRequiredPermissions();
        final List<String> missingPermissions = new ArrayList<>();
        if (context == null || requiredPermissions == null) {
            return missingPermissions.toArray(new String[0]);
        }

        for (final String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions.toArray(new String[0]);
    }

    /**
     * Camera types also need a camera and read the context's package manager, so context must be
     * non-null for them; the pickers only need mounted external storage.
     */
    boolean hasNecessaryHardware(@Nullable final Context context){

        switch (this) {
            case ImageTaker:
            case VideoTaker:
                //Make sure we have a camera and external storage, so we can take a picture with it.
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            default:
                return false;
        }
    }
}
