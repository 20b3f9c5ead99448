/*
 * Builds one audit record when constructed and renders it as a WPLog element. The constructor
 * fixes all five values at creation: the account id (picked from Session by the web-based flag), a
 * server-format timestamp of the current time, the type and action codes, and a comment prefixed
 * with device details. toLogString returns the record as a plain concatenated XML string, while
 * serialize writes it through a caller-supplied XmlWriter in the MyChart 2010 service namespace.
 * Both outputs emit the same five child elements in the same order.
 */
package epic.mychart.android.library.general;

import android.os.Build;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Every field is final and set only in the constructor, so the timestamp records when the item was
 * created, not when it is written.
 */
public class AuditLogItem
{
    /**
     * Comes from either Session.getAccountId or Session.getChildWprId, depending on the
     * constructor flag.
     */
    private final String accountId;
    private final String timestamp;
    private final CommandActionType commandAction;
    private final LogType logType;
    private final String comment;

    /**
     * Audit log type for the android devices
     */
    public enum LogType
    {
        /**
         * The numeric codes, not the constant order, are written to the Type element. They skip 73
         * and 100 and jump to 145, 184 and 246, so ordinal() does not match getValue(). DoNotLog
         * carries -1.
         */
        DoNotLog(-1), Other(0), Login(1), Medication(2), Allergies(3), LabResults(4), Immunizations(5), HealthMaintenance(6), HealthSnapshot(7), Histories(8), EncounterReview(9), Demographics(10), ProblemList(11), AppointmentReview(12), AccountInquiry(13), Messaging(14), ReferralReview(15),
        WalletCard(16), Insurance(17), AuditTrail(18), ChangePassword(19), Logout(20), PatientNotes(21), TermsandConditions(22), AccountPayment(23), AppointmentSchedule(24), AppointmentAutoschedule(25), AppointmentCancel(26), AppointmentConfirm(27), ClassesReview(28),
        ClassesSchedule(29), ReferralRequest(30), CustomerServiceRequest(31), MedicalAdviceRequest(32), MedicationRenewalRequest(33), HealthMaintenanceSchedule(34), AddressChangeRequest(35), ContextRelavancy(36), ProviderSearch(37), ProviderDetails(38),
        DrivingDirections(39), RecentPayments(40), LabTests(41), AccountDetails(42), BenefitDetails(43), AppointmentDetails(44), EncounterDetails(45), PHRAllergies(46), PHRHealthissues(47), PHRImmunizations(48), PHRInsurance(49), PHRMeds(50), PHRProviders(51), Claims(52), Eligibility(53),
        CCLIST(54), CCCSummary(55), CRMSummary(56), PatPrefs(57), ProfileReview(58), ProfileChange(59), GlucoList(60), GlucoMeter(61), PatientReport(62), Letters(63), PrefsUpdate(64), PasswordHint(65), IPAdmissions(66), ProxyAccess(67), SwitchContext(68), RevokeProxyAccess(69), ProxySignup(70),
        AccountSignup(71), AccountSignupForProxyUse(72),
        HBAccountDetails(74), HospitalAccountDetails(75), HospitalStatementDetails(76), ResultComponentGraphing(77), FlowsheetReportsList(78), FlowsheetReportDetail(79), CoverageView(80), PasswordResetQuesAns(81),
        HistoryQuestionnaire(82), PatientEnteredFlowsheet(83), PBStatementDetails(84), HealthPlanAccessControl(85), HealthPlanAddDep(86), HealthPlanTermDep(87), HealthPlanTermCvg(88), HealthPlanOpenEnrollApplication(89),
        HealthPlanRequest(90), HealthPlandetail(91), HealthPlanSelectPeriod(92), HealthPlanSelectApplication(93), HealthPlanChgAddr(94), HealthPlanChgPCP(95), HealthPlanMemDemog(96), ViewTicketList(97),
        AppointmentDirCancel(98), Questionnaire(99), ViewScan(101), ProxyEnter(102), ProxyExit(103), GetPCP(104),
        EVisitPayment(105), GrowthChart(106), CopayPayment(107), PatInitQuestionnaire(108), EVisit(109), CreditCardManagement(110), AlertsRetrievedByRemoteSystem(111), LoginFromRemoteSystem(112),
        RemoteCharts(113), SwitchToRemoteSite(114), DownloadCCD(115), CreateExternalLink(116), RemoveExternalLink(117), SendDocumentToRemoteSystem(118),
        UpdateInsurance(119), UpdateAllergies(120), UpdateMedications(121), UpdateProblems(122), StreamingStatusUpdate(145),
        ViewDocument(184),
        DeclineTermsAndConditions(246);

        private int value;

        LogType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum CommandActionType
    {
        /**
         * These values go into the Action element: Get writes 1 and Put writes 2.
         */
        Get(1), Put(2);

        private int value;

        CommandActionType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public AuditLogItem(LogType logType, CommandActionType commandAction, String comment)
    {
        // Passes false for the web-based flag, so items built here take the child WPR id as their
        // account id.
        this(logType, commandAction, comment, false);
    }

    public AuditLogItem(LogType logType, CommandActionType commandAction, String comment, boolean isWebBasedMyChart)
    {
        // Web-based items log against the session account id. All other items log against the
        // child WPR id.
        if (isWebBasedMyChart)
        {
            accountId = Session.getAccountId();
        }
        else
        {
            accountId = Session.getChildWprId();
        }

        // Captured once here in the server date format, so every later call to toLogString or
        // serialize repeats the same time.
        this.timestamp = DateUtil.formatDateOfType(null, new Date(), DateUtil.DateFormatType.SERVER);
        this.commandAction = commandAction;
        this.logType = logType;
        // For example, a comment "Viewed" on release "13" and model "Pixel 7" becomes "Android 13
        // Pixel 7 Viewed". A null comment is formatted as the text "null".
        this.comment = String.format("Android %s %s %s", Build.VERSION.RELEASE, Build.MODEL, comment);
    }

    public String getAccountId()
    {
        return accountId;
    }

    public String toLogString()
    {
        // Elements appear in the order AccountID, TimeStamp, Type, Action, Comment, with no
        // namespace, unlike serialize.
        return XmlUtils.startTag("WPLog")
                + XmlUtils.element("AccountID", accountId)
                + XmlUtils.element("TimeStamp", timestamp)
                + XmlUtils.element("Type", String.valueOf(logType.getValue()))
                + XmlUtils.element("Action", String.valueOf(commandAction.getValue()))
                + XmlUtils.element("Comment", comment)
                + XmlUtils.endTag("WPLog");
    }

    /**
     * Writes the same five elements as toLogString, but each one is namespaced. Any IOException
     * from the writer passes to the caller, possibly leaving a partly written element.
     */
    public void serialize(XmlWriter xmlSerializer) throws IOException
    {
        // The opening tag and every child element use the same MyChart 2010 service namespace, and
        // the closing tag must use it as well to match.
        xmlSerializer.startTagInNamespace("WPLog", CustomAsyncTask.Namespace.MyChart_2010_Service);

        xmlSerializer.writeNamespacedElement("AccountID", accountId, CustomAsyncTask.Namespace.MyChart_2010_Service);
        xmlSerializer.writeNamespacedElement("TimeStamp", timestamp, CustomAsyncTask.Namespace.MyChart_2010_Service);
        xmlSerializer.writeNamespacedElement("Type", String.valueOf(logType.getValue()), CustomAsyncTask.Namespace.MyChart_2010_Service);
        xmlSerializer.writeNamespacedElement("Action", String.valueOf(commandAction.getValue()), CustomAsyncTask.Namespace.MyChart_2010_Service);
        xmlSerializer.writeNamespacedElement("Comment", comment, CustomAsyncTask.Namespace.MyChart_2010_Service);

        xmlSerializer.endTagInNamespace("WPLog", CustomAsyncTask.Namespace.MyChart_2010_Service);
    }
}
