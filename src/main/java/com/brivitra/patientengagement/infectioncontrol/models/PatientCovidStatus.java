/*
 * Carries the patient's whole covid picture as Gson fills it from the server response: screening
 * results, vaccine doses, test results, health card availability, PDF and registry query info.
 * fetchPatientCovidStatus builds the request, and CovidStatusViewModel runs it and attaches the
 * organization list afterwards. Most members are plain getters. A few derive answers from the dose
 * and result lists, and several replace a missing enum with a fixed default, so callers need not
 * check for null.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Used for identifying the patient covid status
 */
public class PatientCovidStatus implements Serializable
{
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    /**
     * Stored as the server's string; no getter in this class parses it.
     */
    @SerializedName("ScreeningAnswerDateISO")
    private String screeningAnswerDateIso;
    /**
     * A primitive, so a missing key reads as 0 hours.
     */
    @SerializedName("ScreeningAnswerHoursAgo")
    private int screeningAnswerHoursAgo;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;
    @SerializedName("PreviousScreeningSubmissions")
    private List<PreviousScreeningSubmission> previousScreeningSubmissions;
    @SerializedName("ResourceLinks")
    private List<ResourceLink> resourceLinks;
    @SerializedName("EmergencyPhoneNumber")
    private String emergencyPhoneNumber;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    /**
     * Has no SerializedName. CovidStatusViewModel sets it from the web service's community links
     * after each successful load.
     */
    private List<PEOrganizationInfo> organizationInfoList;

    /**
     * Filled from JSON but replaceable through setVaccinePdfInfo.
     */
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    @SerializedName("CanDownloadPDF")
    private boolean canDownloadPdf;

    @SerializedName("VaccinationHealthCardAvailable")
    private boolean vaccinationHealthCardAvailable;
    @SerializedName("TestResultHealthCardAvailable")
    private boolean testResultHealthCardAvailable;

    /**
     * Null when the key is absent; getVaccinationHealthCardBanner then returns NoBanner instead.
     */
    @SerializedName("VaccinationHealthCardBanner")
    private HealthCardUnavailableBannerType vaccinationHealthCardBanner;

    @SerializedName("TestResultHealthCardBanner")
    private HealthCardUnavailableBannerType testResultHealthCardBanner;

    @SerializedName("HealthWalletLink")
    private ResourceLink healthWalletLink;

    /**
     * Filled from JSON and replaceable through setQueryInfo.
     */
    @SerializedName("QueryInfo")
    private RegistryQueryInfo queryInfo;

    @SerializedName("CanReconcileDirectly")
    private boolean canReconcileDirectly;

    @SerializedName("VaccineQuestionnaireEpicHttp")
    private String vaccineQuestionnaireEpicHttp;

    @SerializedName("HasPendingPatientUpdate")
    private boolean hasPendingPatientUpdate;

    @SerializedName("CovidDisplayOptions")
    private CovidDisplayOptions covidDisplayOptions;

    @SerializedName("PatientDisplayName")
    private String patientDisplayName;

    @SerializedName("PatientDOB")
    private String patientDob;

    /**
     * May be null when the key is absent; hasVaccineStatus reports exactly that case.
     */
    @SerializedName("VaccineStatus")
    private CovidVaccineStatus vaccineStatus;

    @SerializedName("VaccineDosesAdministered")
    private int vaccineDosesAdministered;
    @SerializedName("VaccineDosesRequired")
    private int vaccineDosesRequired;

    /**
     * Null or empty makes countReconciledWalletVaccines return 0 and both hasUnreconciledVaccine
     * and hasReconcilableVaccine return false.
     */
    @SerializedName("AdministeredVaccines")
    private List<AdministeredVaccine> administeredVaccines;
    @SerializedName("VaccineStatusOrganizationInfo")
    private PEOrganizationInfo vaccineStatusOrganizationInfo;
    @SerializedName("NextVaccineDueDate")
    private String nextVaccineDueDate;

    @SerializedName("ShowVaccineGreenLight")
    private boolean showVaccineGreenLight;

    @SerializedName("TestingStatus")
    private CovidTestingStatus testingStatus;

    /**
     * Null or empty makes hasResultedTest return false.
     */
    @SerializedName("SupportingTestResults")
    private List<CovidTestResult> supportingTestResults;

    @SerializedName("HasMoreResults")
    private boolean hasMoreResults;

    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;

    /**
     * Null when absent; getNonScoredScreeningStatus substitutes ScreenedError.
     */
    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;

    /**
     * Fetch the patient Covid status
     *
     * @param pContext - The PatientContext to be fetched
     */
    public static WebService<PatientCovidStatus> fetchPatientCovidStatus(PatientContext pContext)
    {
        // Builds the request through the provider singleton with the fixed arguments "Android" and
        // true. The raw cast adapts the provider's return type to WebService<PatientCovidStatus>.
        // CovidStatusViewModel sets its listeners on the result and then calls run().
        return (WebService) InfectionControlWebServiceProvider.getInstance()
                .getCovidStatus(pContext, "Android", true);
    }

    public CovidVaccineStatus getVaccineStatus()
    {
        return this.vaccineStatus;
    }

    public CovidTestingStatus getTestingStatus()
    {
        return this.testingStatus;
    }

    public RegistryQueryInfo getQueryInfo()
    {
        return queryInfo;
    }

    public ResourceLink getHealthWalletLink() {
        return healthWalletLink;
    }

    public HealthCardUnavailableBannerType getTestResultHealthCardBanner()
    {
        // A missing key gives NoBanner, so callers can call isPartialGeneration without a null
        // check.
        if (testResultHealthCardBanner == null) {
            return HealthCardUnavailableBannerType.NoBanner;
        }

        return testResultHealthCardBanner;
    }

    public HealthCardUnavailableBannerType getVaccinationHealthCardBanner()
    {
        if (vaccinationHealthCardBanner == null) {
            return HealthCardUnavailableBannerType.NoBanner;
        }

        return vaccinationHealthCardBanner;
    }

    public boolean isTestResultHealthCardAvailable()
    {
        return testResultHealthCardAvailable;
    }

    public boolean isVaccinationHealthCardAvailable()
    {
        return vaccinationHealthCardAvailable;
    }

    public String getVaccineQuestionnaireEpicHttp()
    {
        return vaccineQuestionnaireEpicHttp;
    }

    /**
     * Counts doses that are both wallet-supported and reconciled. For example, three doses where
     * two are wallet-supported and only one of those is reconciled give 1; a null list gives 0.
     */
    public int countReconciledWalletVaccines()
    {
        int count = 0;
        if (administeredVaccines == null) {
            return count;
        }
        for (AdministeredVaccine vaccine : administeredVaccines) {
            if (vaccine.isHealthWalletSupported() && vaccine.isReconciled()) {
                count++;
            }
        }
        return count;
    }

    public PEOrganizationInfo getVaccineStatusOrganizationInfo()
    {
        return vaccineStatusOrganizationInfo;
    }

    /**
     * Returns at the first Detected or NotDetected result, the same pair
     * CovidTestingStatus.isResulted accepts. For statuses [Pending, NotDetected] it returns true
     * on the second; [Unknown, Pending] gives false.
     */
    public boolean hasResultedTest() {
        if (supportingTestResults == null || supportingTestResults.isEmpty()) {
            return false;
        }

        for (CovidTestResult result : supportingTestResults) {
            if (result.getStatus() == CovidTestingStatus.Detected || result.getStatus() == CovidTestingStatus.NotDetected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first dose whose reconciled flag is false, so one unreconciled dose
     * among many is enough; a null or empty list gives false.
     */
    public boolean hasUnreconciledVaccine()
    {
        if (administeredVaccines == null || administeredVaccines.isEmpty()) {
            return false;
        }

        for (AdministeredVaccine vaccine : administeredVaccines) {
            if (!vaccine.isReconciled()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPendingPatientUpdate() { return hasPendingPatientUpdate; }

    public int getVaccineDosesRequired()
    {
        return this.vaccineDosesRequired;
    }

    /**
     * False only when the VaccineStatus key was absent or null. Any constant, including Unknown or
     * Hidden, counts as having a status.
     */
    public boolean hasVaccineStatus()
    {
        if (vaccineStatus == null) {
            return false;
        }

        return true;
    }

    public boolean hasScreeningLink() {
        // Whether the link counts as present depends on StringUtils.isBlank applied to the
        // screening link.
        if (StringUtils.isBlank(this.getScreeningEpicHttp())) {
            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as any dose has canBeReconciled set; a null or empty list gives false.
     */
    public boolean hasReconcilableVaccine()
    {
        if (administeredVaccines == null || administeredVaccines.isEmpty()) {
            return false;
        }

        for (AdministeredVaccine vaccine : administeredVaccines) {
            if (vaccine.isCanBeReconciled()) {
                return true;
            }
        }

        return false;
    }

    public void setQueryInfo(RegistryQueryInfo queryInfo)
    {
        this.queryInfo = queryInfo;
    }

    public void setVaccinePdfInfo(VaccinePdfInfo info)
    {
        this.vaccinePdfInfo = info;
    }

    public VaccinePdfInfo getVaccinePdfInfo()
    {
        return this.vaccinePdfInfo;
    }

    public boolean isCanDownloadPdf()
    {
        return canDownloadPdf;
    }

    public boolean isShowVaccineGreenLight()
    {
        return showVaccineGreenLight;
    }

    public boolean isCanReconcileDirectly()
    {
        return canReconcileDirectly;
    }

    public void setOrganizationInfoList(List<PEOrganizationInfo> newOrganizationInfoList)
    {
        this.organizationInfoList = newOrganizationInfoList;
    }

    public List<PEOrganizationInfo> getOrganizationInfoList()
    {
        return this.organizationInfoList;
    }

    public String getEmergencyPhoneNumber()
    {
        return this.emergencyPhoneNumber;
    }

    /**
     * Whether the COVID status is offered before login (quick access): on unless the display
     * options hide it.
     */
    public boolean isPreloginEnabled()
    {
        // With no display options this returns true; with options whose HideQuickAccess is true it
        // returns false.
        return covidDisplayOptions == null || !covidDisplayOptions.isHideQuickAccess();
    }

    public CovidDisplayOptions getCovidDisplayOptions()
    {
        return this.covidDisplayOptions;
    }

    public List<AdministeredVaccine> getAdministeredVaccines()
    {
        return this.administeredVaccines;
    }

    public int getVaccineDosesAdministered()
    {
        return this.vaccineDosesAdministered;
    }

    /**
     * Each call parses the stored string again through DateUtil; the same applies to
     * getPatientDob.
     */
    public Date getNextVaccineDueDate()
    {
        return DateUtil.parseDate(this.nextVaccineDueDate);
    }

    public List<CovidTestResult> getSupportingTestResults()
    {
        return this.supportingTestResults;
    }

    public String getPatientDisplayName()
    {
        return this.patientDisplayName;
    }

    public Date getPatientDob()
    {
        return DateUtil.parseDate(this.patientDob);
    }

    public PEOrganizationInfo getOrganizationInfo()
    {
        return this.organizationInfo;
    }

    public String getScreeningEpicHttp()
    {
        return this.screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus()
    {
        return this.screeningStatus;
    }

    public int getScreeningAnswerHoursAgo()
    {
        return this.screeningAnswerHoursAgo;
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus()
    {
        // Substitutes ScreenedError for a missing value, so the result is never null.
        if (nonScoredScreeningStatus == null) {
            return CovidQuestionnaireScreenStatusNoScore.ScreenedError;
        }
        return nonScoredScreeningStatus;
    }

    public List<PreviousScreeningSubmission> getPreviousScreeningSubmissions()
    {
        return this.previousScreeningSubmissions;
    }

    public String getScreeningStatusDescription()
    {
        return this.screeningStatusDescription;
    }

    public List<ResourceLink> getResourceLinks()
    {
        return this.resourceLinks;
    }
}
