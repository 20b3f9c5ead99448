/*
 * Holds the provider fields shared by the parcelable provider models: photo data, organizations,
 * object ID and name, mapped from the JSON keys named in the Gson @SerializedName annotations.
 * Getters turn null into non-null defaults. writeToParcel and the Parcel constructor handle these
 * fields in one fixed order that must stay matched.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.google.gson.annotations.SerializedName;

/**
 * Base class for parcelable providers, never used by itself.
 */
public abstract class BaseParcelableProvider implements IProviderImageDataSource, Parcelable {
    @SerializedName("HasPhotoOnBlob")
    private final boolean hasPhotoOnBlob;
    @SerializedName("PhotoURL")
    private final String photoUrl;
    @SerializedName("orgInfo")
    private OrganizationInfo[] organizations;
    @SerializedName("ObjectID")
    private String objectId;
    @SerializedName("Name")
    private String name;

    /**
     * The final photo fields get false and null here; the other fields stay null until set or
     * deserialized.
     */
    BaseParcelableProvider() {
        hasPhotoOnBlob = false;
        photoUrl = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    @NonNull
    public OrganizationInfo getOrganization() {
        // Only the first organization is used; a null or empty array, or a null first entry,
        // yields a new empty OrganizationInfo rather than null.
        if (organizations == null || organizations.length <= 0 || organizations[0] == null) {
            return new OrganizationInfo();
        }
        return organizations[0];
    }
    @Nullable
    public OrganizationInfo[] getOrganizations() {
        return organizations;
    }
    public void setOrganizations(@Nullable OrganizationInfo[] orgs) {
        organizations = orgs;
    }


    public void setObjectId(@NonNull String objectId) {
        this.objectId = objectId;
    }

    @Override
    @NonNull
    public String getImageURL() {
        return photoUrl !=null ? photoUrl : "";
    }
    @NonNull
    public String getName() {
        return name !=null ? name : "";
    }
    @NonNull
    public String getProviderID() {
        // The ID is trimmed, so " abc " returns "abc"; a null ID gives an empty string.
        return objectId !=null ? objectId.trim() : "";
    }
    @Override
    public boolean hasImageOnBlob() {
        return hasPhotoOnBlob;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly: organizations, objectId, name, the
        // photo flag as one byte, then photoUrl.
        dest.writeTypedArray(organizations, flags);
        dest.writeString(objectId);
        dest.writeString(name);
        dest.writeByte((byte) (hasPhotoOnBlob ? 1 : 0));
        dest.writeString(photoUrl);
    }

    BaseParcelableProvider(BaseParcelableProvider toCopy) {
        // The organizations array reference is shared with the copied object, not duplicated.
        organizations = toCopy.organizations;
        objectId = toCopy.objectId;
        name = toCopy.name;
        hasPhotoOnBlob = toCopy.hasPhotoOnBlob;
        photoUrl = toCopy.photoUrl;
    }

    BaseParcelableProvider(Parcel in) {
        organizations = in.createTypedArray(OrganizationInfo.CREATOR);
        objectId = in.readString();
        name = in.readString();
        hasPhotoOnBlob = in.readByte() != 0;
        photoUrl = in.readString();
    }
}
