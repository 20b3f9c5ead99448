/*
 * A SparseArray of strings that can be written to a Parcel and rebuilt from one. writeToParcel
 * writes the entry count, then each key and value in index order. The Parcel constructor reads
 * that count, uses it as the initial capacity and then appends the same number of key/value pairs.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class SparseStringArray extends SparseArray<String> implements Parcelable {

	/**
	 * Kept so the Parcel constructor knows how many pairs to read; it is not updated as entries
	 * are added.
	 */
	private final int initialCapacity;
	
	public SparseStringArray() {
		// Defaults to room for 10 entries.
		this(10);
	}
	
	public SparseStringArray(int initialCapacity) {
		super(initialCapacity);
		this.initialCapacity = initialCapacity;
	}

	public SparseStringArray(Parcel parcel) {
		this(parcel.readInt());
		
		// Here initialCapacity equals the count that was written, so the loop reads exactly the
		// pairs written; for example, 3 entries mean three readInt/readString pairs. The keys
		// arrive in the ascending order keyAt produces, which suits append.
		for (int i = 0; i < initialCapacity; i++) {
			append(parcel.readInt(), parcel.readString());
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		
		// Pairs follow index order, so the keys are written in ascending order.
		for (int i = 0; i < size(); i++) {
			dest.writeInt(keyAt(i));
			dest.writeString(valueAt(i));
		}
	}
	
	public static final Parcelable.Creator<SparseStringArray> CREATOR = new Parcelable.Creator<SparseStringArray>() {
	    public SparseStringArray createFromParcel(Parcel in) {
	        return new SparseStringArray(in);
	    }
	
	    public SparseStringArray[] newArray(int size) {
	        return new SparseStringArray[size];
	    }
	};
}
