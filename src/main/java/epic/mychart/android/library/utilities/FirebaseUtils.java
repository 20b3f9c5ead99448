package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * Access to the app's Firebase app (for push notifications).
 */
public final class FirebaseUtils {

    private FirebaseUtils() {
    }

    /** The app's Firebase app, set up on first use; null if the app has no Firebase settings. */
    @Nullable
    public static FirebaseApp getFirebaseApp(Context context) {
        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        // Reuse an app already set up, so repeated calls never initialize a second default app.
        if (!apps.isEmpty()) {
            return apps.get(0);
        }
        return FirebaseApp.initializeApp(context);
    }
}
