/*
 * Drives the inpatient timeline: handleAction fetches the patient's schedule for a window around
 * today from InpatientEventServiceProvider, stores the sections built from the response, and then
 * runs the success or failure runnable, after which getSections returns those sections. bindEvent
 * opens a details popover whose fragment is chosen by the event's type, and isEventSelectable
 * decides which events can be tapped. The encounter context and the fetched sections are the only
 * state, and both are written to and read back from a Parcel so the delegate can be restored.
 * getSections returns null until a fetch succeeds, unless the instance came from a Parcel.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientEventServiceProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.AppointmentDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.MedAdminDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.TaskDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.UserEventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class InpatientTimelineDelegate implements ITimelineDelegate, Parcelable {

    /**
     * Supplies the encounter whose identifier and UCI key the schedule request; the same context
     * is handed to every details fragment.
     */
    private EncounterContext encounterContext;
    /**
     * Set only by a successful fetch or by restoring from a Parcel; each successful fetch replaces
     * it wholesale rather than merging.
     */
    private ArrayList<TimelineSection> timelineSections;

    /**
     * Leaves timelineSections null, so getSections returns null until handleAction succeeds.
     */
    public InpatientTimelineDelegate(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    /**
     * Maps an event type to its details fragment, with the three appointment-like types sharing
     * AppointmentDetailsFragment; a type not listed here reaches default and throws
     * IllegalStateException.
     */
    private Fragment createFragment(InpatientEvent event) {
        switch (event.getType()) {
            case      APPOINTMENT:
            case         SURGERY:
            case HOV_APPOINTMENT:
                return AppointmentDetailsFragment.newInstance(encounterContext, event);
            case      USER_EVENT:
                return UserEventDetailsFragment.newInstance(encounterContext, event);
            case    NURSING_TASK:
                return TaskDetailsFragment.newInstance(encounterContext, event);
            case MEDICATION_ADMINISTRATION:
                return MedAdminDetailsFragment.newInstance(encounterContext, event);
            default:
                throw new IllegalStateException("Unable to create popup for schedule event with no type");
        }
    }

    /**
     * Casts to InpatientEvent, so any other ITimelineEvent implementation fails with
     * ClassCastException. A null event does nothing; with a null host the fragment is still built
     * but never shown.
     */
    @Override
    public void bindEvent(ITimelineEvent timelineEvent, IComponentHost componentHost) {
        InpatientEvent event = (InpatientEvent)timelineEvent;
        if (event != null) {
            Fragment viewFragment = createFragment(event);
            if (componentHost != null) {
                componentHost.navigateTo(viewFragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    /**
     * Requests the schedule from the day before today through two days after it: for day D, start
     * is D-1 and end is D+2, both at the time DateUtil.truncateToDay gives today, and Calendar.add
     * carries across month and year ends.
     */
    @Override
    public void handleAction(final Runnable successRunnable, final Runnable failureRunnable, final Context context) {
        Date today = DateUtil.truncateToDay(new Date());
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date startDate = calendar.getTime();

        // Resetting to today before adding keeps the end date relative to today rather than to
        // startDate.
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        Date endDate = calendar.getTime();

        // With no encounter, nothing is fetched and failureRunnable runs straight away.
        if (encounterContext.getEncounter() != null) {
            String patientID = encounterContext.getEncounter().getIdentifier();
            String uci = encounterContext.getEncounter().getUci();
            InpatientEventServiceProvider.getInstance()
                    .getInpatientSchedule(encounterContext, patientID, uci, startDate, endDate)
                    .addOnCompleteListener(new OnWebServiceCompleteListener<ScheduleResponse>() {
                        @Override
                        public void onWebServiceComplete(ScheduleResponse response) {
                            // A null response or one without a schedule counts as failure;
                            // sections are stored before successRunnable runs so a caller reading
                            // getSections from it sees the new data.
                            if(response != null && response.getSchedule() != null) {
                                timelineSections = response.getSchedule().buildSections(context);
                                successRunnable.run();
                            } else {
                                failureRunnable.run();
                            }
                        }
                    })
                    .addOnErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            // The exception is not passed on; callers learn only that the fetch
                            // failed.
                            failureRunnable.run();
                        }
                    })
                    .run();
        } else {
            failureRunnable.run();
        }
    }

    @Override
    public ArrayList<TimelineSection> getSections() {
        return timelineSections;
    }

    //Override for logic on if specific items have action that require an event to be selectable
    @Override
    public Boolean isEventSelectable(ITimelineEvent event) {
        // A null event is not selectable; for any other event every switch branch returns true, so
        // the type does not restrict selection.
        if (event == null) {
            return false;
        }

        // The cast assumes only InpatientEvent instances reach this delegate; any other type
        // throws ClassCastException.
        InpatientEvent scheduleEvent = (InpatientEvent)event;
        switch (scheduleEvent.getType()) {
            case      APPOINTMENT:
            case         SURGERY:
            case HOV_APPOINTMENT:
                return true;
            case      USER_EVENT:
                return true;
            case    NURSING_TASK:
                return true;
            case MEDICATION_ADMINISTRATION:
                return true;
            default:
                return true;
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so the two must change together.
     * The list is created empty first because readTypedList fills an existing list.
     */
    @SuppressWarnings("WeakerAccess")
    private InpatientTimelineDelegate(Parcel in) {
        encounterContext = in.readParcelable(EncounterContext.class.getClassLoader());
        timelineSections = new ArrayList<>();
        in.readTypedList(timelineSections, TimelineSection.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: the encounter context first, then the sections.
        dest.writeParcelable(encounterContext, flags);
        dest.writeTypedList(timelineSections);
    }

    /**
     * Lets Android recreate the delegate from a Parcel through the private constructor.
     */
    public static final Creator<InpatientTimelineDelegate> CREATOR = new Creator<InpatientTimelineDelegate>() {
        @Override
        public InpatientTimelineDelegate createFromParcel(Parcel in) {
            return new InpatientTimelineDelegate(in);
        }

        @Override
        public InpatientTimelineDelegate[] newArray(int size) {
            return new InpatientTimelineDelegate[size];
        }
    };
}
