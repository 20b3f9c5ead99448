package com.brivitra.patientengagement.problemlist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import org.melledex.myeisenhower.AppDriver;

/** The problem list of a hospital stay (the "Now" encounter's problem list component). */
@RunWith(RobolectricTestRunner.class)
public class ProblemListJobTest {

    @Test
    public void problemListShowsTheEncountersProblems() throws Exception {
        AppDriver.signIn();
        Application app = RuntimeEnvironment.getApplication();
        ContextProvider provider = ContextProvider.getInstance();
        PatientContext patient = provider.getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // the Now component registers the patient's current encounter as it reads it from the server
        IPEEncounter encounter = new Gson().fromJson("{\"CSN\":\"CSN1\",\"UCI\":\"UCI1\"}", NowEncounter.class);
        provider.setEncounters(patient.getOrganization(), patient.getUser(), patient.getPatient(), Collections.singletonList(encounter));
        EncounterContext bedside = provider.buildBedsideContext(patient.getOrganization(), patient.getUser(), patient.getPatient(), "CSN1");
        assertNotNull("no encounter context", bedside);
        IProblemListComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
        Activity list = AppDriver.launch(ComponentActivity.createIntent(app, api.getProblemListFragment(bedside, "Problem List")));
        String screen = AppDriver.waitForText(list, "Dehydration", 10000);
        assertTrue(screen + AppDriver.logs(), screen.contains("Community acquired pneumonia") && screen.contains("Dehydration"));
    }
}
