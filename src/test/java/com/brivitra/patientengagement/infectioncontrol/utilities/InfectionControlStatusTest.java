/*
 * Tests how the COVID status screen's choices follow from a server status response and the patient
 * context: whether the vaccine and test-result cards show, which health card types are offered,
 * whether wallet export is possible, which defaults absent fields get, and which organization a
 * test result names. Each case builds a PatientCovidStatus by parsing a small JSON object, built
 * from the fragment helpers below, with TestSession.GSON. It then pairs that status with a
 * PatientContext made from a feature set and a list of strings. Each assertion calls
 * InfectionControlUtilities or a getter on the parsed status.
 */
package com.brivitra.patientengagement.infectioncontrol.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatusNoScore;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardUnavailableBannerType;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

/**
 * The COVID status screen as decided from the server's status response and the patient's
 * security: which cards (vaccine, test result) show, wallet export, and the defaults of missing
 * fields.
 */
@RunWith(RobolectricTestRunner.class)
public class InfectionControlStatusTest {

    /**
     * A field list without braces, so it can be joined to other fragments with a comma, as in the
     * health card and wallet cases. Its single empty vaccine object makes the administered
     * vaccines list non-empty.
     */
    private static final String VACCINATED = "\"VaccineStatus\":\"2\",\"VaccineDosesAdministered\":2,\"VaccineDosesRequired\":2,"
            + "\"AdministeredVaccines\":[{}]";

    /**
     * Wraps the fragments in braces before parsing, so status("") parses "{}" and every field is
     * left out.
     */
    private static PatientCovidStatus status(String fields) {
        return TestSession.GSON.fromJson("{" + fields + "}", PatientCovidStatus.class);
    }

    /**
     * Builds the test results array, giving each entry an Id from its position. For example,
     * tests("3", "2") yields
     * "SupportingTestResults":[{"Id":"R0","Status":"3"},{"Id":"R1","Status":"2"}]. With no
     * arguments it yields an empty array.
     */
    private static String tests(String... statuses) {
        StringBuilder json = new StringBuilder("\"SupportingTestResults\":[");
        for (int i = 0; i < statuses.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"Id\":\"R").append(i).append("\",\"Status\":\"").append(statuses[i]).append("\"}");
        }
        return json.append("]").toString();
    }

    @Test
    public void testCardShowsOnlyForAResultedTest() {
        // No features and only LABDETAILS, so whether the card shows depends on the test result
        // statuses alone.
        PatientContext patient = TestSession.patientContext(TestSession.features(), "LABDETAILS");

        // 3 is Pending.
        assertFalse(InfectionControlUtilities.canShowTestResultCard(status(tests("3")), patient));
        // 2 is Not detected.
        assertTrue(InfectionControlUtilities.canShowTestResultCard(status(tests("3", "2")), patient));
    }

    /**
     * With COVID_TEST_RESULTS among the features, LABDETAILS by itself no longer shows the card,
     * and adding COVIDTESTRESULTS does. In the resulted-test case above, which has no features,
     * LABDETAILS alone was enough.
     */
    @Test
    public void testCardNeedsTheCovidResultsPointWhereTheOrganizationHasThatFeature() {
        PatientCovidStatus detected = status(tests("1"));
        PatientContext labOnly = TestSession.patientContext(TestSession.features(SupportedFeature.COVID_TEST_RESULTS), "LABDETAILS");
        assertFalse(InfectionControlUtilities.canShowTestResultCard(detected, labOnly));

        PatientContext both = TestSession.patientContext(TestSession.features(SupportedFeature.COVID_TEST_RESULTS), "LABDETAILS", "COVIDTESTRESULTS");
        assertTrue(InfectionControlUtilities.canShowTestResultCard(detected, both));
    }

    @Test
    public void vaccineCardNeedsAVaccineStatusAndTheImmunizationsPoint() {
        PatientContext noPoint = TestSession.patientContext(TestSession.features(), "LABDETAILS");
        assertFalse(InfectionControlUtilities.canShowVaccineCard(status(VACCINATED), noPoint));

        PatientContext immunizations = TestSession.patientContext(TestSession.features(), "IMMUNIZATIONS");
        // A status with only test results and no vaccine fields gives no vaccine card, even with
        // IMMUNIZATIONS granted.
        assertFalse(InfectionControlUtilities.canShowVaccineCard(status(tests("1")), immunizations));
        assertTrue(InfectionControlUtilities.canShowVaccineCard(status(VACCINATED), immunizations));
    }

    @Test
    public void healthCardsAreOfferedForEachCardShown() {
        PatientContext patient = TestSession.patientContext(TestSession.features(), "IMMUNIZATIONS", "LABDETAILS");

        // The patient holds both strings, so both cards can show, and the set has exactly one type
        // for each card.
        assertEquals(EnumSet.of(InfectionControlUtilities.HealthCardType.VACCINE, InfectionControlUtilities.HealthCardType.TEST_RESULT),
                InfectionControlUtilities.getHealthCardTypes(status(VACCINATED + "," + tests("1")), patient));
    }

    @Test
    public void walletExportNeedsAShownCardAndAnAvailableHealthCard() {
        PatientContext patient = TestSession.patientContext(TestSession.features(), "IMMUNIZATIONS");

        // A shown vaccine card alone is not enough without VaccinationHealthCardAvailable, and
        // that flag alone is not enough without vaccine fields to show the card.
        assertFalse(InfectionControlUtilities.canExportToWallet(status(VACCINATED), patient));
        assertTrue(InfectionControlUtilities.canExportToWallet(status(VACCINATED + ",\"VaccinationHealthCardAvailable\":true"), patient));
        assertFalse(InfectionControlUtilities.canExportToWallet(status("\"VaccinationHealthCardAvailable\":true"), patient));
    }

    @Test
    public void missingBannersAndScreeningStatusGetTheirDefaults() {
        PatientCovidStatus status = status(VACCINATED);

        // None of these fields are in VACCINATED, so each getter returns the default for an absent
        // field: NoBanner for both banners and ScreenedError for screening.
        assertEquals(HealthCardUnavailableBannerType.NoBanner, status.getVaccinationHealthCardBanner());
        assertEquals(HealthCardUnavailableBannerType.NoBanner, status.getTestResultHealthCardBanner());
        assertEquals(CovidQuestionnaireScreenStatusNoScore.ScreenedError, status.getNonScoredScreeningStatus());
        assertEquals(HealthCardUnavailableBannerType.SomeUnavailableBanner,
                status("\"VaccinationHealthCardBanner\":\"3\"").getVaccinationHealthCardBanner());
        // a patient without vaccines: the list is left out
        assertEquals(0, status(tests("1")).countReconciledWalletVaccines());
    }

    @Test
    public void testResultSourceIsTheResultsOwnOrganizationElseTheStatuses() {
        // A result's own OrganizationInfo wins over the status-level one. Without its own, the
        // result takes the status-level organization.
        PatientCovidStatus own = status("\"OrganizationInfo\":{\"OrganizationName\":\"Home clinic\"},"
                + "\"SupportingTestResults\":[{\"Status\":\"1\",\"OrganizationInfo\":{\"OrganizationName\":\"Test site\"}}]");
        PatientCovidStatus inherited = status("\"OrganizationInfo\":{\"OrganizationName\":\"Home clinic\"},"
                + "\"SupportingTestResults\":[{\"Status\":\"1\"}]");

        assertEquals("Test site", InfectionControlUtilities.getTestResultOrganizationInfo(own).getOrganizationName());
        assertEquals("Home clinic", InfectionControlUtilities.getTestResultOrganizationInfo(inherited).getOrganizationName());
    }
}
