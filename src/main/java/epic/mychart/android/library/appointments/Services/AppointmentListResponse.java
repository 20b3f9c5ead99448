package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlReadable;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the appointments, wait list entries and incremental loading trackers read from the server's XML.
 */
public class AppointmentListResponse implements XmlReadable
{
	public ArrayList<Appointment> getAppointments()
	{
		return appointments;
	}
	/**
	 * Contents from repeated appointments or appointmentlist elements are appended, not replaced.
	 */
	private final ArrayList<Appointment> appointments = new ArrayList<>(0); // no initial capacity means the ArrayList won't try to allocate any memory until an Appointment is added to it.

	public ArrayList<WaitListEntry> getWaitListEntries()
	{
		return waitListEntries;
	}
	private final ArrayList<WaitListEntry> waitListEntries = new ArrayList<>(0);

	public List<IncrementalLoadingTracker> getIncrementalLoadingTrackers()
	{
		return incrementalLoadingTrackers;
	}
	private final List<IncrementalLoadingTracker> incrementalLoadingTrackers = new ArrayList<>();

	@Override
	public void readFromXml(XmlPullParser p, String endTag) throws XmlPullParserException, IOException
	{
		int event = p.next();
		while (XmlUtils.isBeforeEndTag(p, event, endTag))
		{
			if (event == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getTagName(p).toLowerCase(Locale.US);

				// Both element names feed the same list, and each is read with its own name as
				// its end tag.
				if (tagName.equals("appointments") || tagName.equals("appointmentlist"))
				{
					appointments.addAll(XmlUtils.readList(p, "Appointment", XmlUtils.getTagName(p), Appointment.class).getItems());
				}

				else if (tagName.equals("waitlistentries"))
				{
					waitListEntries.addAll(XmlUtils.readList(p, "WaitListEntry", "WaitListEntries", WaitListEntry.class).getItems());
				}

				else if (tagName.equals("nextappointmentmap"))
				{
					// Trackers are replaced rather than appended, so only the last
					// nextAppointmentMap element is kept.
					incrementalLoadingTrackers.clear();
					// The end tag passed here is "nextAppointmentMap", matching the element's own
					// name case.
					incrementalLoadingTrackers.addAll(XmlUtils.readList(p, "IncrementalLoadingTracker", "nextAppointmentMap", IncrementalLoadingTracker.class).getItems());
				}
			}

			event = p.next();
		}
	}
}
