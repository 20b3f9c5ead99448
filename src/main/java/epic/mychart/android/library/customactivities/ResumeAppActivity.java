package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a notification: brings the app back to the front as the user left it (or starts
 * it if it is not running), then goes away.
 */
public class ResumeAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null if the package declares no launcher activity; then nothing starts and the
        // activity just closes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Clearing the package makes the intent match the one the launcher starts the app
            // with, so the running task is brought forward instead of a new one being started.
            launch.setPackage(null);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        // The activity always closes, whether or not the app was started.
        finish();
    }
}
