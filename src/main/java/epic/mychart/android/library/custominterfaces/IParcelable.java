/*
 * Joins XML reading and Android Parcelable, so objects parsed from server XML can also travel in a
 * Parcel.
 */
package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

public interface IParcelable extends XmlReadable, Parcelable {
}
