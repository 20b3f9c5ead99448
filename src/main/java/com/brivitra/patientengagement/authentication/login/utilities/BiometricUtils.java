/*
 * Shows the system biometric prompt for login and turns its outcome into calls on an
 * IOnBiometricLogin listener. Each showBiometricPrompt call builds fresh prompt text, a
 * main-thread executor and a callback, then starts authentication. isBiometricAvailable is a
 * separate check of whether strong biometrics can be used on the device. Success, cancellation,
 * lockout and other errors each reach the listener through a different method.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.R;

import java.util.concurrent.Executor;

public class BiometricUtils {
    @NonNull
    private static BiometricPrompt.AuthenticationCallback getAuthenticationCallback(final IOnBiometricLogin listener) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Cancellation codes go to onCancel and lockout codes to onMaxAttempts. Any other
                // error code reaches onFailure, so an unlisted code is treated as a plain failure.
                switch (errorCode) {
                    case 5:  // Operation canceled.
                    case 10: // User canceled.
                    case 13: // Negative button pressed.
                        listener.onCancel();
                        break;
                    case 7:  // Locked out.
                    case 9:  // Permanently locked out.
                        listener.onMaxAttempts();
                        break;
                    default:
                        listener.onFailure();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognized biometric only triggers this. The prompt stays open for
                // another try, so the listener hears nothing until success or an error.
                super.onAuthenticationFailed();
                //Do not need to do anything here.
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                listener.onSuccess();
            }
        };
    }

    @NonNull
    private static Executor getExecutor(Context context) {
        // Callbacks run on the main thread, so listener methods may update the UI directly.
        return ContextCompat.getMainExecutor(context);
    }

    @NonNull
    private static BiometricPrompt.PromptInfo getPromptInfo(Context context, String customerName) {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(context.getString(R.string.wp_login_biometric_popup_title, customerName));
        builder.setSubtitle(context.getString(R.string.wp_login_biometric_popup_subtitle));
        builder.setNegativeButtonText(context.getString(R.string.wp_generic_cancel));
        // With device credentials off, the library requires a negative button, which is why the
        // cancel text is always set. Pressing that button arrives as an error and is routed to
        // onCancel.
        builder.setDeviceCredentialAllowed(false);
        // Not requiring confirmation lets a passive biometric such as face succeed without an
        // extra tap.
        builder.setConfirmationRequired(false);
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return builder.build();
    }

    public static boolean isBiometricAvailable(Context context) {
        BiometricManager manager = BiometricManager.from(context);
        int biometricLogin = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        boolean availableOnCurrentDevice = false;
        // Only a success result counts; every other status means unavailable, except in the
        // Android 10 fallback below.
        if (biometricLogin == BiometricManager.BIOMETRIC_SUCCESS) {
            availableOnCurrentDevice = true;
        } else if (biometricLogin == -1 && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Status unknown on Android 10: check weak biometrics instead.
            availableOnCurrentDevice = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        }

        return availableOnCurrentDevice;
    }

    public static void showBiometricPrompt(Fragment fragment, String customer, IOnBiometricLogin listener) {
        Context context = fragment.getContext();
        // A detached fragment has no context; the method then returns without showing a prompt or
        // calling the listener.
        if (context == null)
            return;
        BiometricPrompt.PromptInfo info = getPromptInfo(context, customer);
        Executor executor = getExecutor(context);
        BiometricPrompt.AuthenticationCallback callback = getAuthenticationCallback(listener);

        BiometricPrompt prompt = new BiometricPrompt(fragment, executor, callback);

        prompt.authenticate(info);
    }

    public static void showBiometricPrompt(FragmentActivity activity, String customer, IOnBiometricLogin listener) {
        BiometricPrompt.PromptInfo info = getPromptInfo(activity, customer);
        Executor executor = getExecutor(activity);
        BiometricPrompt.AuthenticationCallback callback = getAuthenticationCallback(listener);

        BiometricPrompt prompt = new BiometricPrompt(activity, executor, callback);

        prompt.authenticate(info);
    }

    public interface IOnBiometricLogin {
        void onSuccess();
        void onCancel();
        void onFailure();
        void onMaxAttempts();
    }

    /**
     * Private constructor, because the class only offers static helpers.
     */
    private BiometricUtils(){}
}
