package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.fragments.ProviderDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.JobSession;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.StubServer;

/** The care team, opened from home: its members, a provider's details, and a message to that provider. */
@RunWith(RobolectricTestRunner.class)
public class CareTeamJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = JobSession.signIn();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The provider detail dialog the activity shows, or null. */
    private static Dialog detailDialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof ProviderDetailFragment) {
                    return ((DialogFragment) child).getDialog();
                }
            }
            if (f instanceof ProviderDetailFragment) {
                return ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup ? containsText((ViewGroup) row, text) : false) {
                return row;
            }
        }
        return null;
    }

    private static boolean containsText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                    || (v instanceof ViewGroup && containsText((ViewGroup) v, text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void careTeamMembersOpenToTheirDetailsAndMessageTheProvider() throws Exception {
        ComponentActivity careTeam = JobSession.open(ComponentActivity.class,
                SpringboardFeatureItem.createIntent(RuntimeEnvironment.getApplication(), BaseFeatureType.CARE_TEAM_ACTIVITY),
                "Dr. Ben Ortiz");
        String list = JobSession.screen(careTeam);
        assertTrue(list, list.contains("Dr. Alice Grant") && list.contains("Dr. Ben Ortiz"));

        RecyclerView providers = careTeam.findViewById(R.id.wp_careteam_providerlist_recyclerview);
        rowWithText(providers, "Dr. Ben Ortiz").performClick();
        JobSession.waitUntil(() -> detailDialog(careTeam) != null);
        Dialog details = detailDialog(careTeam);
        assertNotNull("no provider details", details);
        View detailView = details.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        assertTrue(((TextView) detailView).getText().toString(), "Dr. Ben Ortiz".contentEquals(((TextView) detailView).getText()));

        details.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton).performClick();
        Activity compose = JobSession.next("Dr. Ben Ortiz");
        assertTrue(JobSession.screen(compose), compose.getClass().getSimpleName().equals("ComposeActivity")
                && JobSession.screen(compose).contains("Dr. Ben Ortiz"));
    }
}
