/*
 * Checks how the ContextProvider singleton hands out patient and bedside contexts for an
 * organization, user and patient built by TestSession. It also checks what happens to those
 * contexts when patients, organization or encounters are set again. Each test registers its
 * session first, and the provider is cleared after every test because its state lives in the
 * singleton and would otherwise carry over.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextProviderTest {

    @After
    public void clear() {
        ContextProvider.getInstance().clear();
    }

    @Test
    public void switchingPatientGivesAContextForTheOtherPatient() {
        IPEOrganization organization = TestSession.organization("org1");
        IPEUser user = TestSession.user("user1", null);
        IPEPatient self = TestSession.patient("self", 0);
        IPEPatient child = TestSession.patient("child", 1);
        TestSession.register(organization, user, self);
        // Both patients are set together so that a context can be asked for either one.
        ContextProvider.getInstance().setPatients(organization, user, Arrays.asList(self, child));

        PatientContext selfContext = ContextProvider.getInstance().getPatientContext(organization, user, self);
        PatientContext childContext = ContextProvider.getInstance().getPatientContext(organization, user, child);

        assertSame(self, selfContext.getPatient());
        assertSame(child, childContext.getPatient());
        // Contexts for two different patients of the same user and organization do not match.
        assertFalse(selfContext.matchesPatient(childContext));
    }

    @Test
    public void switchingOrganizationInvalidatesContextsOfTheOldOne() {
        IPEOrganization first = TestSession.organization("org1");
        IPEUser user = TestSession.user("user1", null);
        IPEPatient patient = TestSession.patient("pat1", 0);
        TestSession.register(first, user, patient);
        PatientContext context = ContextProvider.getInstance().getPatientContext(first, user, patient);
        // The context is checked to be live before the switch, so the nulls below come from
        // setOrganization.
        assertNotNull(context.getUser());

        // Setting a second organization empties the old context in place. Its organization and
        // patient read null, it reports the patient changed, and asking for a context under the
        // first organization now gives null.
        ContextProvider.getInstance().setOrganization(TestSession.organization("org2"));

        assertNull(context.getOrganization());
        assertNull(context.getPatient());
        assertNull(ContextProvider.getInstance().getPatientContext(first, user, patient));
        assertTrue(context.isPatientChanged());
    }

    @Test
    public void encounterContextIsFoundInAMapAfterTheEncountersAreReloaded() {
        IPEOrganization organization = TestSession.organization("org1");
        IPEUser user = TestSession.user("user1", null);
        IPEPatient patient = TestSession.patient("pat1", 0);
        TestSession.register(organization, user, patient);
        // The name-value pairs give the fake encounter its getIdentifier and getCsn answers.
        IPEEncounter encounter = TestSession.fake(IPEEncounter.class, "getIdentifier", "enc1", "getCsn", "1001");
        ContextProvider.getInstance().setEncounters(organization, user, patient, Collections.singletonList(encounter));
        BedsideContext context = ContextProvider.getInstance().getBedsideContext(organization, user, patient, encounter);
        // The context is used as a hash map key, which relies on its hashCode and equals staying
        // the same while the provider's encounters change.
        Map<BedsideContext, String> titlesByEncounter = new HashMap<>();
        titlesByEncounter.put(context, "titles");

        // Clearing the encounters with null must not change how the stored key hashes or compares;
        // otherwise the lookup below would miss.
        ContextProvider.getInstance().setEncounters(organization, user, patient, null);

        assertEquals("titles", titlesByEncounter.get(context));
    }
}
