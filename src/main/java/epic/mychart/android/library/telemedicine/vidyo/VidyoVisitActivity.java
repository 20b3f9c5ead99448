package epic.mychart.android.library.telemedicine.vidyo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.telemedicine.InitVideoResponse;

public class VidyoVisitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Calling finish right after super.onCreate ends the activity before any content is shown.
        finish();
    }

    public static boolean isVideoEnabled() { return false; }

    /**
     * Callers always get null and must check for it before starting an activity.
     */
    public static Intent createVideoVisitIntent(Context context, Appointment appointment, InitVideoResponse initVideoReport) { return null; }
}
