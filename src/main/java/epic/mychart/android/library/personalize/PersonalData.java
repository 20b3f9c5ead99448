package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.utilities.Session;

/**
 * PersonalData - models data to show & save what a user chooses in Personalize
 */

public class PersonalData {
    @SerializedName("PatientIndex") private int patientIndex;
    /**
     * Null for color and name means unchanged; a value means the user picked one on this screen.
     */
    @SerializedName("ColorIndex") private Integer colorIndex;
    @SerializedName("DisplayName") private String displayName;
    @SerializedName("Photo") private PhotoPayload photo;
    @SerializedName("PhotoStatus") private PersonalPhotoStatus photoStatus;
    private transient IPEPerson person;

    /**
     * Construct PersonalData from a PEPerson.
     */
    public PersonalData(Context context, final IPEPerson person) {
        if (person instanceof IPEPatientIndex) {
            this.patientIndex = ((IPEPatientIndex)person).getPatientIndex();
        } else {
            // A person without a patient index gets -1.
            this.patientIndex = -1;
        }
        this.person = person;
        // Reads the current photo once, so the status reflects the photo at construction.
        if (person.getPhoto(context, false) != null) {
            photoStatus = PersonalPhotoStatus.PHOTO_SET;
        } else {
            photoStatus = PersonalPhotoStatus.NO_PHOTO;
        }
    }

    /**
     * Return true if selected color is different from person's color.
     */
    private boolean isColorChanged(Context context) {
        if (colorIndex == null) {
            return false;
        }

        // This compares an Integer with an int, which unboxes, so it is a value comparison.
        if (colorIndex != Session.getServer().getBrandingConfiguration().findPersonColorIndex(context, person.getColor(context))) {
            return true;
        }
        return false;
    }

    /**
     * Return true if selected nickname is different from person's nickname.
     */
    private boolean isNicknameChanged() {
        if (displayName == null) {
            return false;
        }

        return !displayName.equals(person.getNickname());
    }

    /**
     * Return true if photo has been set/deleted.
     */
    private boolean isPhotoChanged() {
        // Any picked photo counts as a change, even one that looks the same as the current one.
        return (photo != null || photoStatus == PersonalPhotoStatus.PHOTO_DELETED);
    }

    /**
     * Saves the changes that have been made in the Personalize screen.
     */
    public void saveChanges() {
        if (displayName != null) {
            person.updateNickname(displayName);
        }

        if (colorIndex != null) {
            person.updateColorIndex(colorIndex);
        }

        // A new photo wins over a delete; deletePhoto clears photo so both are not set at once.
        if (photo != null) {
            person.updatePhoto(photo.getBitmap());
        } else if (photoStatus == PersonalPhotoStatus.PHOTO_DELETED) {
            person.updatePhoto(null);
        }
    }

    /**
     * Deletes stored photo when Delete Photo button is clicked.
     */
    public void deletePhoto() {
        photo = null;
        photoStatus = PersonalPhotoStatus.PHOTO_DELETED;
    }

    /**
     * Gets the color of the person saved in the Personalize screen.
     */
    public int getColor(Context context) {
        if (colorIndex != null) {
            return Session.getServer().getBrandingConfiguration().getPersonColor(context, colorIndex);
        } else {
            return person.getColor(context);
        }
    }

    /**
     * Gets the display name of the person saved in the Personalize screen.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }

        return person.getNickname();
    }

    /**
     * Get the person whose information this contains.
     */
    public IPEPerson getPerson() {
        return person;
    }

    /**
     * Gets the photo of the person saved in the Personalize screen.
     */
    public Bitmap getPhoto(Context context) {
        // Delete is checked first so the person's stored photo is hidden until the delete is
        // saved.
        if (photoStatus == PersonalPhotoStatus.PHOTO_DELETED) {
            return null;
        }
        if (photo != null) {
            return photo.getBitmap();
        }
        return person.getPhoto(context, false);
    }

    /**
     * Gets the PersonalPhotoStatus saved in the personalize screen.
     */
    public PersonalPhotoStatus getPhotoStatus() { return photoStatus; }

    /**
     * Return true if the nickname, color or photo differ from the person's current values.
     */
    public boolean hasChanges(Context context) {
        return isNicknameChanged() || isColorChanged(context) || isPhotoChanged();
    }

    /**
     * Sets the color of the person saved in the Personalize screen.
     */
    public void setColorIndex(Integer index) {
        this.colorIndex = index;
    }

    /**
     * Sets the display name of the person saved in the Personalize screen.
     */
    public void setDisplayName(String name) {
        // A null name throws here.
        name = name.trim();
        if (StringUtils.isBlank(name)) {
            // A blank entry stores the full name, which bind then shows as an empty field with the
            // full name as hint.
            displayName = person.getFullname();
        } else {
            displayName = name;
        }
    }

    /**
     * Sets the photo of the person saved in the Personalize screen.
     */
    public void setPhoto(Bitmap photo) {
        // A new payload is built even for a null bitmap, which still counts as a changed photo.
        this.photo = new PhotoPayload(photo);
        this.photoStatus = PersonalPhotoStatus.PHOTO_SET;
    }
}
