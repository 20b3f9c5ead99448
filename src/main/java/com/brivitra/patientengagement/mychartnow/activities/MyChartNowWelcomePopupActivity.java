package com.brivitra.patientengagement.mychartnow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * An activity which presents MyChartNowWelcomeFragment in a popup-style view.
 */
public class MyChartNowWelcomePopupActivity extends FragmentActivity implements MyChartNowWelcomeFragment.DoneClickListener {
    /**
     * The two extra keys are private, so callers are expected to build the launch intent through
     * createIntent.
     */
    private static final String KEY_NOW_INFO = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_PATIENT_CONTEXT";

    private NowInfo getNowInfo() {
        if (getIntent() != null && getIntent().hasExtra(KEY_NOW_INFO)) {
            return getIntent().getParcelableExtra(KEY_NOW_INFO);
        }
        return null;
    }

    private PatientContext getPatientContext() {
        if (getIntent() != null && getIntent().hasExtra(KEY_PATIENT_CONTEXT)) {
            return getIntent().getParcelableExtra(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * Creates an intent for this activity.
     * @param context The context to create the activity in
     * @param patientContext The PatientContext passed to the welcome fragment
     * @param nowInfo The NowInfo passed to the welcome fragment
     * @return Intent that can be used to launch the Activity.
     */
    public static Intent createIntent(Context context, PatientContext patientContext, NowInfo nowInfo) {
        Intent intent = new Intent(context, MyChartNowWelcomePopupActivity.class);
        intent.putExtra(KEY_PATIENT_CONTEXT, patientContext);
        intent.putExtra(KEY_NOW_INFO, nowInfo);
        return intent;
    }

    /**
     * Result code 1 tells the launcher that the user finished through the welcome fragment's done
     * button.
     */
    @Override
    public void onDoneClicked() {
        setResult(1);
        finish();
    }

    /**
     * Back is reported as result code 2 so the launcher can tell it apart from a done click, which
     * returns 1.
     */
    @Override
    public void onBackPressed() {
        setResult(2);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because window features can't be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wp_mychart_now_welcome_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null || savedInstanceState != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentTransaction == null) {
            return;
        }
        // Either argument may be null when the intent lacks that extra, and the fragment then
        // receives the null.
        Fragment fragment = MyChartNowWelcomeFragment.newInstance(getPatientContext(), getNowInfo());
        fragmentTransaction.add(R.id.welcome_fragment_holder, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        // Use the slide-out animation when this activity finishes.
        super.onPause();
        // Plain pauses, such as another activity covering this one, keep the default transition;
        // only a finishing activity slides out.
        if (this.isFinishing()) {
            // Only animate on finish
            overridePendingTransition(0, R.anim.slide_out);
        }
    }
}
