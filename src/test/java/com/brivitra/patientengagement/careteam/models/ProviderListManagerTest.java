/*
 * Builds ProviderListManager instances from JSON arrays of care team members parsed with
 * TestSession.GSON. It checks the lists the manager hands out: visible, remaining and flagged
 * members, featured and time-frame ordering, hidden providers and sort options. Hospital encounter
 * members and outpatient providers go through separate constructors. Filters are switched with
 * setBypassFilter, setShowHiddenProviders and setSortOption between assertions on the same
 * instance.
 */
package com.brivitra.patientengagement.careteam.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Care team member lists: who is shown, who is set apart and in which order, for a hospital
 * encounter's care team and for the patient's outpatient providers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderListManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps a name and optional extra JSON fields in one object. For example, name Dr A with
     * fields "TimeFrame":"1" gives {"Name":"Dr A","TimeFrame":"1"}, and an empty fields string
     * leaves just the name.
     */
    private static String encounterMember(String name, String fields) {
        return "{\"Name\":\"" + name + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    /**
     * Joins the members into one JSON array so that Gson yields the array type the manager's
     * constructor takes.
     */
    private ProviderListManager encounterTeam(String... members) {
        EncounterSpecificListableProvider[] providers = TestSession.GSON.fromJson("[" + String.join(",", members) + "]",
                EncounterSpecificListableProvider[].class);
        return new ProviderListManager(context, providers);
    }

    private ProviderListManager outpatientTeam(String... providers) {
        OutpatientProvider[] parsed = TestSession.GSON.fromJson("[" + String.join(",", providers) + "]", OutpatientProvider[].class);
        return new ProviderListManager(context, parsed);
    }

    private static List<String> names(List<IListableProvider> providers) {
        List<String> names = new ArrayList<>();
        for (IListableProvider provider : providers) {
            names.add(provider.getName());
        }
        return names;
    }

    @Test
    public void membersFoundByRoomTrackingAreSetApartAndThoseThereNowFlagged() {
        // Tech Bob is current but was added through room tracking, and Dr Cole is past, with a
        // last-in-room time in the /Date(milliseconds)/ form. Both are expected in the remaining
        // list. Nurse Ann, current and there now, is the only member visible and flagged.
        ProviderListManager team = encounterTeam(
                encounterMember("Nurse Ann", "\"TimeFrame\":\"1\",\"IsThereNow\":true"),
                encounterMember("Tech Bob", "\"TimeFrame\":\"1\",\"WasAddedViaRTLS\":true"),
                encounterMember("Dr Cole", "\"TimeFrame\":\"0\",\"LastInRoom\":\"/Date(1773100800000)/\""));

        assertEquals(List.of("Nurse Ann"), names(team.getVisibleProviders()));
        assertEquals(List.of("Tech Bob", "Dr Cole"), names(team.getRemainingProviders()));
        assertEquals(List.of("Nurse Ann"), names(team.getFlaggedProviders()));
        assertTrue(team.hasEncounterLinkedProvider());
    }

    @Test
    public void pastMembersShowOnlyWhenFeaturedOrWhenTheFilterIsBypassed() {
        ProviderListManager team = encounterTeam(
                encounterMember("Dr Past", "\"TimeFrame\":\"0\""),
                encounterMember("Dr Star", "\"TimeFrame\":\"0\",\"IsFeatured\":true"),
                encounterMember("Dr Now", "\"TimeFrame\":\"1\""));
        // Dr Past has TimeFrame 0 and no feature flag, so it is the one left out. Bypassing the
        // filter brings the count to all three.
        assertEquals(List.of("Dr Star", "Dr Now"), names(team.getVisibleProviders()));

        team.setBypassFilter(true);

        assertEquals(3, team.getVisibleProviders().size());
    }

    @Test
    public void encounterTeamIsOrderedFeaturedFirstThenCurrentThenNewest() {
        ProviderListManager team = encounterTeam(
                encounterMember("Dr Old", "\"TimeFrame\":\"1\",\"StartInstant\":\"/Date(1000)/\""),
                encounterMember("Dr Past", "\"TimeFrame\":\"0\",\"StartInstant\":\"/Date(9000)/\""),
                encounterMember("Dr Second", "\"TimeFrame\":\"0\",\"IsFeatured\":true,\"FeaturePriority\":2"),
                encounterMember("Dr New", "\"TimeFrame\":\"1\",\"StartInstant\":\"/Date(5000)/\""),
                encounterMember("Dr First", "\"TimeFrame\":\"0\",\"IsFeatured\":true,\"FeaturePriority\":1"));
        // The filter is bypassed so that Dr Past, which is past and not featured, is kept and its
        // position can be checked.
        team.setBypassFilter(true);

        // Featured members come first, by ascending FeaturePriority (1 before 2). Current members
        // follow, newest StartInstant first (5000 before 1000). The past member comes last, even
        // though its start of 9000 is the largest.
        assertEquals(List.of("Dr First", "Dr Second", "Dr New", "Dr Old", "Dr Past"), names(team.getVisibleProviders()));
    }

    @Test
    public void hiddenProvidersAreLeftOutUntilThePatientAsksToSeeThem() {
        // Both providers can be hidden; ProviderCareTeamStatus "1" is what sets Dr Hidden apart
        // from Dr Shown.
        ProviderListManager team = outpatientTeam(
                "{\"Name\":\"Dr Shown\",\"CanHideProvider\":true}",
                "{\"Name\":\"Dr Hidden\",\"CanHideProvider\":true,\"ProviderCareTeamStatus\":\"1\"}");
        assertEquals(List.of("Dr Shown"), names(team.getVisibleProviders()));
        assertFalse(team.isShowingHiddenProviders());

        team.setShowHiddenProviders(true);

        assertTrue(team.isShowingHiddenProviders());
        // Once hidden providers are shown, Dr Hidden is listed after Dr Shown, in input order.
        assertEquals(List.of("Dr Shown", "Dr Hidden"), names(team.getVisibleProviders()));
    }

    @Test
    public void outpatientProvidersKeepTheServersOrderUntilSortedByName() {
        ProviderListManager team = outpatientTeam("{\"Name\":\"Dr Young\"}", "{\"Name\":\"dr adams\"}", "{\"Name\":\"Dr Baker\"}");
        // With no sort option chosen, the list keeps the order the array gave.
        assertEquals(List.of("Dr Young", "dr adams", "Dr Baker"), names(team.getVisibleProviders()));

        team.setSortOption(team.getSortOptions(context).get(1));

        // The second sort option orders by name and ignores case. A case-sensitive comparison
        // would put "Dr Baker" before "dr adams", because uppercase D sorts before lowercase d.
        assertEquals(List.of("dr adams", "Dr Baker", "Dr Young"), names(team.getVisibleProviders()));
    }
}
