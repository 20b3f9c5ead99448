/*
 * Lists the keys under which ComponentAPIProvider registers and looks up component APIs. Each key
 * holds at most one API: registering a second one under the same key throws, and looking up a
 * missing key returns null.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Key to use when looking up a component API.
 */
public enum ComponentAPIKey {
    /**
     * ContinuingCareFragmentManager looks this key up as IMyChartRefComponentAPI to reset
     * MyChartRef on refresh.
     */
    MyChartRef,
    /**
     * ContinuingCareFragmentManager looks this key up as IMyChartNowComponentAPI to launch
     * MyChartNow on refresh.
     */
    MyChartNow,
    ShareEverywhere,
    ToDo,
    Questionnaires,
    QuestionnairesBridging,
    EducationWebView,
    Appointment,
    TrackMyHealth,
    HomePage,
    CareTeam,
    HappeningSoon,
    Authentication,
    ProblemList,
    Education,
    HealthSummaryBridging,
    PreventiveCare,
    TestResults,
    TestResultDetail,
    Medications,
    MedicationsBridging,
    HappyTogether,
    HappyTogetherOrgPopup,
    Application,
    DeepLinkManager,
    InfectionControl,
    SharingHub,
    UpcomingOrders,
    Messages,
    NativeMessages,
    WebUploadBridging,
    ContinuingCare,
    Billing,
    MyDocuments,
    Requests,
}
