/*
 * Round-trips a server list result through a Bundle. toBundle writes the item list and the
 * extra-element map under two fixed keys, and the Bundle constructor reads them back from those
 * same keys.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.util.HashMap;

/** A ServerListResult whose contents can be stored in and restored from a Bundle. */

public class ParcelableList<T extends IParcelable> extends ServerListResult<T> {

    @SuppressWarnings("unused")
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("Parcel extraElements", getExtraElements());
        bundle.putParcelableArrayList("Parcel objectList", this.getObjectList());

        return bundle;
    }

    public ParcelableList(Bundle parcel){
        // The implicit super() call has already set an empty list and map, and the setters ignore
        // null, so a missing key leaves those empties in place.
        this.setObjectList(parcel.<T>getParcelableArrayList("Parcel objectList"));
        //noinspection unchecked
        this.setExtraElements((HashMap<String, String>)parcel.getSerializable("Parcel extraElements"));
    }

    public ParcelableList() {
        super();
    }

    public ParcelableList(int size) {
        super(0);
    }
}
