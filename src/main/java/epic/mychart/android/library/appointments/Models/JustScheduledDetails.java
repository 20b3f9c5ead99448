package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a scheduling workflow that just finished reported: whether it succeeded, in which mode,
 * and how many appointments it scheduled. It is passed between screens so the appointment
 * details show the just-scheduled banner once.
 */
public class JustScheduledDetails implements Parcelable
{
    public enum ScheduleWebViewMode
    {
        Unknown,
        Schedule,
        Reschedule,
        ApptRequest
    }

    private final boolean successful;
    private final ScheduleWebViewMode mode;
    private final int numberScheduled;
    /**
     * Starts true. A false value survives parceling, so the next screen does not show the banner
     * again.
     */
    private boolean shouldShowBanner = true;

    public JustScheduledDetails(boolean successful, ScheduleWebViewMode mode, int numberScheduled)
    {
        this.successful = successful;
        // A null mode is stored as Unknown, so writeToParcel always has an ordinal to write.
        this.mode = mode == null ? ScheduleWebViewMode.Unknown : mode;
        this.numberScheduled = numberScheduled;
    }

    protected JustScheduledDetails(Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them: byte, int, int, byte.
        successful = in.readByte() != 0;
        // The mode travels as its ordinal. Reordering or inserting constants changes what a
        // written parcel decodes to.
        mode = ScheduleWebViewMode.values()[in.readInt()];
        numberScheduled = in.readInt();
        shouldShowBanner = in.readByte() != 0;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public ScheduleWebViewMode getMode()
    {
        return mode;
    }

    public int getNumberScheduled()
    {
        return numberScheduled;
    }

    /**
     * Whether the banner for this scheduling result is still to be shown.
     */
    public boolean shouldShowBanner()
    {
        return shouldShowBanner;
    }

    public void setShouldShowBanner(boolean shouldShowBanner)
    {
        this.shouldShowBanner = shouldShowBanner;
    }

    /**
     * A successful scheduling result whose banner has not been dismissed yet.
     */
    public boolean isJustScheduled()
    {
        // A failed result never counts, whatever the banner flag says.
        return successful && shouldShowBanner;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (successful ? 1 : 0));
        dest.writeInt(mode.ordinal());
        dest.writeInt(numberScheduled);
        dest.writeByte((byte) (shouldShowBanner ? 1 : 0));
    }

    public static final Parcelable.Creator<JustScheduledDetails> CREATOR = new Parcelable.Creator<JustScheduledDetails>()
    {
        @Override
        public JustScheduledDetails createFromParcel(Parcel in)
        {
            return new JustScheduledDetails(in);
        }

        @Override
        public JustScheduledDetails[] newArray(int size)
        {
            return new JustScheduledDetails[size];
        }
    };
}
