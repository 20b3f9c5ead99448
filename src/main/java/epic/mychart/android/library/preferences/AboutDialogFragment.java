/*
 * Builds the About dialog for the preferences screen. newInstance binds it to the About preference
 * key and to the calling preferences fragment. onCreateDialog then assembles an alert with a
 * version-and-year message and an OK button that dismisses through onClick. A privacy policy
 * button is added only when a non-empty session token exists.
 */
package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.MyChartTheme;

import java.util.Calendar;

/**
 * Dialog showing information about the app.
 */
public class AboutDialogFragment extends PreferenceDialogFragmentCompat implements DialogInterface.OnClickListener{
    public static AboutDialogFragment newInstance(Fragment fragment) {
        Bundle args = new Bundle();
        AboutDialogFragment aboutDialog = new AboutDialogFragment();
        // The base class reads ARG_KEY to find its preference, so this key must match the About
        // entry in the preferences XML.
        args.putString(ARG_KEY, fragment.getString(R.string.wp_key_preferences_about));
        aboutDialog.setArguments(args);
        // The base class looks up that preference through this target fragment.
        aboutDialog.setTargetFragment(fragment, 0);
        return aboutDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // If the package lookup throws, the message stays unset and the dialog shows only its
        // title and buttons. The year comes from the device clock when the dialog is built.
        try {
            builder.setMessage(getString(R.string.wp_menuabout_text,
                    getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName,
                    String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        } catch (PackageManager.NameNotFoundException e){
            // do nothing
        }
        builder.setTitle(R.string.wp_menu_about);
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        IApplicationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The token is read again inside the click handler, so the click uses the session as it is
        // at that moment.
        if (componentAPI != null && !StringUtils.isNullOrEmpty(componentAPI.getSessionToken())) {
            builder.setNeutralButton(R.string.wp_privacy_policy_button_title, (dialogInterface, i) -> {
                // The click can arrive after the fragment has detached, when getContext returns
                // null.
                if (getContext() == null) {
                    return;
                }
                WebUtil.openCustomTab(getContext(), componentAPI.getSessionToken(), MyChartTheme.getInstance());
            });
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * The base class requires this method; nothing is persisted because the dialog edits no value.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // do nothing
    }
}
