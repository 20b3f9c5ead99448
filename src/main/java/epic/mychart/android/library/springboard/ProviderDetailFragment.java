/*
 * Shows one provider's details in an alert dialog and turns the view's schedule and message taps
 * into navigation. newInstance stores the Provider in the fragment arguments, and onCreate reads
 * it back into a field. onCreateDialog builds a ProviderDetailView from that field, registers this
 * fragment as its listener, and wraps the view in an AlertDialog with a single OK button. Each
 * action callback starts the next screen and then dismisses the dialog.
 */
package epic.mychart.android.library.springboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.careteam.R;
import com.google.gson.Gson;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.Provider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Displays provider details in a dialog.
 */
public class ProviderDetailFragment extends DialogFragment implements ProviderDetailView.ProviderActionListener {
    private Provider provider;

    public static ProviderDetailFragment newInstance(Provider provider) {
        ProviderDetailFragment providerDetailFragment = new ProviderDetailFragment();
        Bundle bundle = new Bundle();
        // onCreate reads the provider back with this same key string, so the two must stay
        // identical or provider stays null.
        bundle.putParcelable(".springboard.WPProviderDetailFragment#ARG_PROVIDER", provider);
        providerDetailFragment.setArguments(bundle);
        return providerDetailFragment;
    }

    @Override
    public void onScheduleClicked(Provider provider) {
        startActivity(WebSchedulingActivity.createCareTeamIntent(getContext(), provider.forDirectSchedule()));
        dismiss();
    }

    @Override
    public void onMessageClicked(Provider provider) {
        // Organization-enabled providers without access to the communication center get the
        // compose screen directly. Every other provider goes through a medadvice deep link that
        // carries the provider as URL-encoded JSON.
        if (provider.isOrganizationEnabled() && !provider.hasAccessToCommCenter()) {
            startActivity(ComposeActivity.createProviderIntent(getContext(), provider));
        } else {
            String providerString = new Gson().toJson(provider.forMessage());
            HashMap<String, String> parameters = new HashMap<>();
            try {
                // If encoding throws, no provider parameter is added and the deep link is built
                // without it.
                parameters.put("provider", URLEncoder.encode(providerString, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Do Nothing
            }
            DeepLinkManager.handleDeepLink(getActivity(), DeepLinkManager.buildEpicHttpUrl("medadvice", parameters), null);
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Reading from the arguments lets the provider be restored when the fragment is
            // recreated.
            provider = args.getParcelable(".springboard.WPProviderDetailFragment#ARG_PROVIDER");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both flags are true, so the buttons' visibility depends only on the provider and session
        // checks inside ProviderDetailView.
        ProviderDetailView providerDetailView = new ProviderDetailView(getContext(), provider, true, true);
        providerDetailView.setListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setView(providerDetailView.getView());
        return builder.create();
    }
}
