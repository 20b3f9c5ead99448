/*
 * Requests the open appointment slots for one date and stores them on that date's SlotDate. The
 * constructor fixes the reason-for-visit index, the team flag and the provider-to-departments map.
 * loadSlots builds the request XML and posts it asynchronously; on success it parses the Slot list
 * into the current SlotDate and calls back, and on failure it resets the date to Unknown and lets
 * the activity handle the error. cancel stops a pending request, and setSlotDate changes which
 * date the next request and any pending result use.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlotsLoader {

    private final long reasonForVisitIndex;
    private final boolean useTeams;
    /**
     * Maps each provider ID to its department IDs; every key needs a list, since the request loop
     * iterates the value directly.
     */
    private final HashMap<String, ArrayList<String>> providerDepartments;

    private CustomAsyncTask<String> task;
    private SlotDate slotDate;

    public SlotsLoader(
            long reasonForVisitIndex,
            SlotDate slotDate,
            boolean useTeams,
            HashMap<String, ArrayList<String>> providerDepartments)
    {
        this.reasonForVisitIndex = reasonForVisitIndex;
        this.useTeams = useTeams;
        this.providerDepartments = providerDepartments;
        this.slotDate = slotDate;
    }

    private String buildRequestXml()
    {
        StringBuilder xml = new StringBuilder();
        xml.append(XmlUtils.openTagWithNamespace("SlotsRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));
        xml.append(XmlUtils.buildElement("ReasonForVisitIndex", Long.toString(reasonForVisitIndex)));
        // Start and end are the same date, so each request covers exactly one day.
        xml.append(XmlUtils.buildElement("StartDate", DateUtil.formatDateOfType(null, slotDate.getDate(), DateUtil.DateFormatType.SERVER_DATE)));
        xml.append(XmlUtils.buildElement("EndDate", DateUtil.formatDateOfType(null, slotDate.getDate(), DateUtil.DateFormatType.SERVER_DATE)));

        xml.append(XmlUtils.buildElement("UseTeams", useTeams ? "true" : "false"));

        xml.append(XmlUtils.openTag("ProviderDepartments"));
        // HashMap iteration order is unspecified, so providers may appear in any order in the
        // request.
        for (String providerId : providerDepartments.keySet())
        {
            xml.append(XmlUtils.openTag("SlotRequestProvider"));
            xml.append(XmlUtils.buildElement("ProviderID", providerId));

            xml.append(XmlUtils.openTag("Departments"));
            for (String deptId : providerDepartments.get(providerId))
            {
                xml.append(XmlUtils.openTag("SlotDepartment"));
                xml.append(XmlUtils.buildElement("ID", deptId));
                // Departments are sent by ID only, with an empty Name element.
                xml.append(XmlUtils.buildElement("Name", ""));
                xml.append(XmlUtils.closeTag("SlotDepartment"));
            }
            xml.append(XmlUtils.closeTag("Departments"));

            xml.append(XmlUtils.closeTag("SlotRequestProvider"));
        }
        xml.append(XmlUtils.closeTag("ProviderDepartments"));
        xml.append(XmlUtils.closeTag("SlotsRequest"));
        return xml.toString();
    }

    public void cancel()
    {
        // A date still Loading goes back to Unknown, so it is fetched again later and the date
        // strip shows no indicator for it. This does not depend on what task.cancel returns: it
        // returns false when the request has finished but its result is still queued, and that
        // result is then dropped as well.
        if (slotDate != null && slotDate.getStatus() == SlotDate.SlotStatus.Loading)
        {
            slotDate.setStatus(SlotDate.SlotStatus.Unknown);
        }
        if (task != null)
        {
            // cancel(false) lets a running request finish.
            task.cancel(false);
        }
    }

    public SlotDate getSlotDate()
    {
        return slotDate;
    }

    public void loadSlots(
            final MyChartActivity activity,
            final epic.mychart.android.library.custominterfaces.OnLoadCallback callback)
    {
        // The callbacks read the slotDate field when they run, not when the task is made, so a
        // setSlotDate call before the response arrives sends the result to the new date.
        task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String xmlContent) throws XmlPullParserException
            {
                XmlPullParser xpp = XmlUtils.createParser(xmlContent);
                ServerListResult<Slot> serverSlots = XmlUtils.parseList(xpp, "Slot", "Slots", Slot.class);
                        // Any status change on success comes from SlotDate.setSlots; this class
                        // itself only sets Unknown.
                        slotDate.setSlots(serverSlots.getItems());
                callback.onLoaded(slotDate);
            }

            @Override
            public void onFailure(ServerResponse serverResponse)
            {
                // Unknown rather than Loading, so the strip shows no indicator and the date can be
                // requested again.
                slotDate.setStatus(SlotDate.SlotStatus.Unknown);
                activity.handleErrorResult(serverResponse, false);
            }
        });

        // No loading overlay is requested, and the task uses the same service namespace that
        // buildRequestXml declares on the root element.
        task.setShowLoading(false);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        // The XML is built at post time, so it uses slotDate as it stands when loadSlots is
        // called.
        task.postWithTimeout("scheduling/slots", buildRequestXml(), Session.getLocalUserIndex());
    }

    public void setSlotDate(SlotDate slotDate) {
        this.slotDate = slotDate;
    }
}
