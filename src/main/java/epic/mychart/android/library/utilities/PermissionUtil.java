package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for managing permission requests in MyChart.
 */
public final class PermissionUtil
{
    /**
     * A callback for permission request results
     */
    public interface PermissionCallback
    {
        /**
         * Called when the permissions have been granted.
         */
        void onGranted();

        /**
         * Called when the permissions have been denied.
         */
        void onDenied();

        /**
         * Called when the permission dialog was dismissed without the user clicking on the button.
         */
        void onDismissed();

        /**
         * Called when the user chooses to request the permissions again from the denied error.
         */
        void onRetry();
    }

    /**
     * A callback for permission request results that handles callbacks specific to receiving permission denied response(s).
     */
    public interface ExtendedPermissionCallback extends PermissionCallback
    {
        /**
         * Called when an error needs to appear stating that the permission(s) were denied.
         */
        void onShowError();
    }

    public enum DeniedPermissionBehaviorEnum
    {
        NEVER_SHOW_ERROR,
        SHOW_IF_NEVER_ASK_AGAIN,
        ALWAYS_SHOW_ERROR
    }


    /**
     * Requests a set of permissions. If a permission is previously granted, that permission is not added to the request. If no permissions need to be granted,
     * this immediately calls callback.onGranted(). Otherwise, this requests the permissions without showing an explanation dialog first.
     *
     * @param activity The activity to use for displaying native authorization dialogs.
     * @param permissions The permissions to request.
     * @param deniedBehave The behavior to use if the permission was denied.
     * @param deniedTitle The title string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param deniedMessage The message string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param callback The callback to notify with the result of the request.
     */
    public static void requestPermissionsSimple(@NonNull final MyChartActivity activity, @NonNull String[] permissions,
                                                @NonNull final DeniedPermissionBehaviorEnum deniedBehave, @StringRes int deniedTitle,
                                                @StringRes int deniedMessage, @NonNull final PermissionCallback callback)
    {
        requestPermissionsWithDefaultDialog(activity, permissions, 0, 0, deniedBehave, deniedTitle, deniedMessage, callback);
    }

    /**
     * Requests a set of permissions. If a permission is previously granted, that permission is not added to the request. If no permissions need to be granted,
     * this immediately calls callback.onGranted(). Otherwise, this shows a prompt to the user to request permissions (prompt depends on the current state of the
     * permission).
     *
     * This uses default strings for the dialog buttons. If you want to supply custom strings, call the method that accepts all string ids.
     *
     * @param activity The activity to use for displaying native authorization dialogs.
     * @param permissions The permissions to request.
     * @param deniedBehave The behavior to use if the permission was denied.
     * @param rationaleTitle The title of the explanation dialog to show.
     * @param rationaleMessage The message of the explanation dialog to show.
     * @param deniedTitle The title string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param deniedMessage The message string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param callback The callback to notify with the result of the request.
     */
    public static void requestPermissionsWithDefaultDialog(@NonNull final MyChartActivity activity, @NonNull String[] permissions,
                                                           @StringRes int rationaleTitle, @StringRes int rationaleMessage,
                                                           @NonNull final DeniedPermissionBehaviorEnum deniedBehave, @StringRes int deniedTitle,
                                                           @StringRes int deniedMessage, @NonNull final PermissionCallback callback)
    {
        requestPermissions(activity, permissions, rationaleTitle, rationaleMessage, deniedBehave, deniedTitle, deniedMessage,
                           R.string.wp_utils_permission_set_permissions, R.string.wp_utils_permission_nevermind, callback);
    }

    /**
     * Requests a set of permissions. If a permission is previously granted, that permission is not added to the request. If no permissions need to be granted,
     * this immediately calls callback.onGranted(). Otherwise, this shows a prompt to the user to request permissions (prompt depends on the current state of the
     * permission).
     *
     * @param activity The activity to use for displaying native authorization dialogs.
     * @param permissions The permissions to request.
     * @param rationaleTitle The title of the explanation dialog to show.
     * @param rationaleMessage The message of the explanation dialog to show.
     * @param deniedBehave The behavior to use if the permission was denied.
     * @param deniedTitle The title string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param deniedMessage The message string id for the error to show in this case. Not shown if both denied ids are 0.
     * @param callback The callback to notify with the result of the request.
     */
    public static void requestPermissions(@NonNull final MyChartActivity activity, @NonNull String[] permissions,
                                          @StringRes int rationaleTitle, @StringRes int rationaleMessage, @NonNull final DeniedPermissionBehaviorEnum deniedBehave,
                                          @StringRes int deniedTitle, @StringRes int deniedMessage, @StringRes int okString, @StringRes int nevermindString, @NonNull final PermissionCallback callback)
    {
        //Get the array of permissions that are not granted yet.
        List<String> ungrantedPermissions = new ArrayList<>();
        // Permissions are checked one at a time, so a mix of granted and ungranted entries yields
        // a request for only the ungranted ones.
        for (String permission : permissions)
        {
            if (!isPermissionGranted(activity, permission))
            {
                ungrantedPermissions.add(permission);
            }
        }
        //If all of the permissions are already granted, we can just immediately call onGranted and exit early.
        if (ungrantedPermissions.size() == 0)
        {
            callback.onGranted();
            return;
        }

        // Only this filtered array is handed to the system request; the rationale check below
        // still looks at the full input array.
        final String[] finalPermissions = ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);

        // Wraps the caller's callback so that denials can be turned into an error dialog before
        // the caller hears about them.
        ExtendedPermissionCallback permissionCallback = new ExtendedPermissionCallback()
        {
            @Override
            public void onDismissed()
            {
                callback.onDismissed();
            }

            @Override
            public void onDenied()
            {
                // A plain denial shows the error only under ALWAYS_SHOW_ERROR, and only when at
                // least one denied string id is nonzero. Otherwise the denial goes straight to the
                // caller.
                if ((deniedTitle != 0 || deniedMessage != 0) && deniedBehave == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR)
                {
                    // Passing false makes the dialog's positive button call onRetry instead of
                    // opening app settings.
                    showPermissionDeniedDialog(activity, deniedTitle, deniedMessage, okString, nevermindString, false, callback);
                }
                else
                {
                    callback.onDenied();
                }
            }

            @Override
            public void onShowError()
            {
                // onShowError shows the dialog for both SHOW_IF_NEVER_ASK_AGAIN and
                // ALWAYS_SHOW_ERROR. NEVER_SHOW_ERROR, or two zero string ids, falls back to
                // onDenied.
                if ((deniedTitle != 0 || deniedMessage != 0) &&
                    (deniedBehave == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR || deniedBehave == DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN))
                {
                    // Passing true makes the positive button open the app settings screen, since
                    // the system dialog is not shown again in this state.
                    showPermissionDeniedDialog(activity, deniedTitle, deniedMessage, okString, nevermindString, true, callback);
                }
                else
                {
                    callback.onDenied();
                }
            }

            // A retry never reaches this wrapper, because the denied dialog is given the caller's
            // callback directly. The caller owns re-requesting.
            @Override
            public void onRetry()
            {
                //Intentionally empty.
            }

            @Override
            public void onGranted()
            {
                callback.onGranted();
            }
        };

        //If a rationale is given and should be shown, show a message to the user explaining what this permission is necessary for.
        //Otherwise, show a request to the user for the item.
        if (rationaleTitle != 0 || rationaleMessage != 0)
        {
            // The rationale dialog appears only when the system reports that some permission
            // warrants an explanation. Otherwise the request goes out with no extra dialog.
            if (shouldShowRationale(activity, permissions))
            {
                DialogHelper.createConfirmDialog(activity, rationaleTitle, rationaleMessage, okString, nevermindString, new DialogHelper.YesNoListener()
                {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int i)
                    {
                        activity.requestPermissionsFor(finalPermissions, permissionCallback);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int i)
                    {
                        // Declining the rationale reports onDenied directly, bypassing the
                        // denied-error dialog, because no system request was made.
                        callback.onDenied();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        callback.onDismissed();
                    }
                });
            }
            else
            {
                activity.requestPermissionsFor(finalPermissions, permissionCallback);
            }
        }
        else
        {
            activity.requestPermissionsFor(finalPermissions, permissionCallback);
        }
    }

    /**
     * Returns true if the permission is granted, and false otherwise.
     */
    public static boolean isPermissionGranted(Context context, @NonNull String permission)
    {
        // Uses the compat check so the same call works on every API level, including those where
        // permissions are granted at install.
        return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Every button and dismissal path ends in exactly one call on requestCallback.
     */
    private static void showPermissionDeniedDialog(final Context context, @StringRes int title, @StringRes int message, @StringRes int okString, @StringRes int nevermindString,
                                                   final boolean isNeverAskAgainEnabled, final PermissionCallback requestCallback)
    {
        DialogHelper.createConfirmDialog(context, title, message, okString, nevermindString, new DialogHelper.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialogInterface, int i)
            {
                if (isNeverAskAgainEnabled)
                {
                    // onDismissed is sent before leaving for settings, because the permission
                    // outcome is not known at this point.
                    requestCallback.onDismissed();
                    context.startActivity(createAppSettingsIntent(context));
                }
                else
                {
                    requestCallback.onRetry();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialogInterface, int i)
            {
                requestCallback.onDenied();
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                requestCallback.onDismissed();
            }
        });
    }

    /**
     * @return An intent that will take the user to the app settings for this app.
     */
    public static Intent createAppSettingsIntent(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's package name makes the settings screen open on this
        // app's own details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Returns true if any one permission warrants a rationale; an empty array returns false.
     */
    private static boolean shouldShowRationale(MyChartActivity activity, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                return true;
            }
        }
        return false;
    }

    // region the same requests under the names other callers use

    public static void checkForRequestedPermissions(@NonNull final MyChartActivity activity, @NonNull String[] permissions,
                                                    @NonNull final DeniedPermissionBehaviorEnum deniedBehave, @StringRes int deniedTitle,
                                                    @StringRes int deniedMessage, @NonNull final PermissionCallback callback)
    {
        requestPermissionsSimple(activity, permissions, deniedBehave, deniedTitle, deniedMessage, callback);
    }

    public static void requestPermissionsWithoutRationale(@NonNull final MyChartActivity activity, @NonNull String[] permissions,
                                                          @NonNull final DeniedPermissionBehaviorEnum deniedBehave, @StringRes int deniedTitle,
                                                          @StringRes int deniedMessage, @NonNull final PermissionCallback callback)
    {
        requestPermissionsSimple(activity, permissions, deniedBehave, deniedTitle, deniedMessage, callback);
    }

    public static boolean hasPermission(Context context, @NonNull String permission)
    {
        return isPermissionGranted(context, permission);
    }

    public static Intent getAppSettingsIntent(Context context)
    {
        return createAppSettingsIntent(context);
    }

    // endregion
}
