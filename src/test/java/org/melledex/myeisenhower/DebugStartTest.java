package org.melledex.myeisenhower;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugStartTest {
    @Test
    public void debug() throws Exception {
        Activity login = AppDriver.start();
        LocalBroadcastManager.getInstance(login).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                System.out.println("EVENT " + i.getExtras());
            }
        }, new IntentFilter(LoginHelper.loginEventAction));
        androidx.lifecycle.ViewModelProviders.of((androidx.fragment.app.FragmentActivity) login).get(com.brivitra.patientengagement.authentication.login.models.LoginLiveModel.class);
        com.brivitra.patientengagement.authentication.login.models.OrganizationLogin orgL = androidx.lifecycle.ViewModelProviders.of((androidx.fragment.app.FragmentActivity) login).get(com.brivitra.patientengagement.authentication.login.models.LoginLiveModel.class).getOrganizationsLiveData().getValue().get(0);
        System.out.println("URL " + orgL.getPhonebookEntry().getUrl());
        com.brivitra.patientengagement.authentication.login.utilities.AuthenticationService2.getInstance().createLoginService(
            new com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest(orgL.getPhonebookEntry(), "jdoe", "secret1", com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, false, false),
            r -> System.out.println("RESP " + r.getStatus()),
            e -> { System.out.println("ERR " + e.getErrorType() + " " + e.getMessage()); if (e.getCause() != null) e.getCause().printStackTrace(System.out); e.printStackTrace(System.out);}).run();
        AppDriver.settle(3000);
        AppDriver.typeAndLogIn(login, "jdoe", "secret1");
        AppDriver.settle(5000);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : AppDriver.screen(d.getOwnerActivity() == null ? login : login)));
        if (d != null) { StringBuilder sb = new StringBuilder(); System.out.println("DLG " + dump(d.getWindow().getDecorView())); }
        android.content.Intent ni = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println("NEXT " + ni + " " + (ni == null ? "" : ni.getExtras() + " flags=" + Integer.toHexString(ni.getFlags())));
        System.out.println("NEXTL " + org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity());
        System.out.println(AppDriver.screen(login));
    }
    static String dump(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append("|");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
