package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A lightweight class representing a specific user.
 */
public class UserContext extends OrganizationContext implements Parcelable {

    /**
     * Parcel order is organization fields first, then this id; the constructor and writeToParcel
     * must keep the same order.
     */
    String userId;

    UserContext() {

    }

    /**
     * Protected constructor.
     * @param organizationId the ID for the organization the user belongs to.
     * @param userId the user id for the user within the organization context.
     */
    protected UserContext(String organizationId, String userId) {
        super(organizationId);
        this.userId = userId;
    }

    /**
     * Restores an instance of the {@link UserContext} class from a {@link Parcel}.
     *
     * @param in The {@link Parcel} to read from.
     */
    UserContext(Parcel in) {
        // Reads in the order writeToParcel writes: the superclass fields first, then userId.
        super(in);
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(userId);
    }

    /**
     * Creator for the UserContext class.
     */
    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel in) {
            return new UserContext(in);
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };

    /**
     * @return A list of all patients of this user.
     */
    @SuppressWarnings("WeakerAccess")
    public List<IPEPatient> getPatients() {
        // Looks the patients up each time the method is called, so a change in the provider is
        // seen on the next call.
        return ContextProvider.getInstance().findPatients(getOrganization(), getUser());
    }

    /**
     * @return The person for this user, potentially multiple based on their relationships.
     */
    @SuppressWarnings("WeakerAccess")
    public List<IPEPerson> getPersons() {
        List<IPEPerson> persons = new ArrayList<>();
        // The user is listed as a person only when it has no linked patient, so a user who is also
        // a patient is not counted twice.
        if (getUser() != null && getUser().getPatient() == null) {
            persons.add(getUser());
        }
        // getPatients is called twice here and each call repeats the lookup; an empty or null
        // result adds nothing.
        if (getPatients() != null && getPatients().size() > 0) {
            persons.addAll(getPatients());
        }
        return persons;
    }

    /**
     * @return A user representing this user within an organization context.
     */
    public IPEUser getUser() {
        IPEOrganization organization = getOrganization();
        // With no organization there is no identifier to look up, so the method returns null.
        if (organization == null) {
            return null;
        }

        return ContextProvider.getInstance().findUser(organization.getIdentifier(), userId);
    }

    @Override
    public boolean equals(Object otherUserContext) {
        // Null means not equal.
        if (otherUserContext == null) {
            return false;
        }

        // Deal with base type.
        if (otherUserContext.getClass().equals(UserContext.class)) {
            return this.isSameUser((UserContext) otherUserContext);
        }

        // Deal with other types.
        return false;
    }

    /**
     * @return True if this user is associated with multiple people, false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean hasMultiplePersons() {
        // Counts the user alone (when it has no patient) together with its patients, so one user
        // plus one patient gives two.
        return getPersons().size() > 1;
    }

    /**
     * @param otherUserContext The otherUserContext to compare.
     * @return Returns whether this OrganizationContext refers to the same UserContext.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isSameUser(UserContext otherUserContext) {
        if (otherUserContext == null) {
            return false;
        }
        // Two null userIds, or two null organizationIds, count as a match.
        return (StringUtils.equalsNullSafe(otherUserContext.userId, userId)
                && StringUtils.equalsNullSafe(otherUserContext.organizationId, organizationId));
    }
}
