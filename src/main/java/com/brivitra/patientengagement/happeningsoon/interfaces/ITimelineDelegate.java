/*
 * Contract for supplying a timeline's sections, deciding whether an event can be selected, binding
 * an event with a component host, and taking an action runnable, a completion runnable and a
 * Context; it is Parcelable.
 */
package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;

public interface ITimelineDelegate extends Parcelable {
    ArrayList<TimelineSection> getSections();
    Boolean isEventSelectable(ITimelineEvent event);
    void bindEvent(ITimelineEvent item, IComponentHost componentHost);
    void handleAction(Runnable runnable, Runnable completionRunnable, Context context);
}
