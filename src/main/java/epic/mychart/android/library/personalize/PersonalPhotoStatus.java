package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

/**
 * Serialized as the strings "0", "1" and "2"; changing a value breaks parsing of stored or server
 * data.
 */
enum PersonalPhotoStatus {

    /**
     * No photo is associated with this person.
     */

    @SerializedName("0")
    NO_PHOTO,

    /**
     * A photo is associated with this person.
     */

    @SerializedName("1")
    PHOTO_SET,

    /**
     * A photo WAS associated with this person and has been deleted.
     */

    @SerializedName("2")
    PHOTO_DELETED
}
