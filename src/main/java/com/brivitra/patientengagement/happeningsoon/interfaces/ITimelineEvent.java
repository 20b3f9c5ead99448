package com.brivitra.patientengagement.happeningsoon.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/**
 * Interface to be implemented by any object that will be shown on a timeline.
 */
public interface ITimelineEvent extends Parcelable {
    /**
     * Implementations must also be Parcelable, since sections write their events into a parcel.
     */
    Drawable getIcon(Context context);

    String getTitle(Context context);

    String getTimeLabel(Context context);   // Denotes when the event takes place

    String getDayLabel(Context context);    // Denotes the day

    String getDetailText(Context context);  // Text shown on the details page
}
