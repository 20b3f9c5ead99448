/*
 * Describes a provider attached to inpatient events as Gson deserializes it, and supplies the
 * photo and organization data that IProviderImageDataSource asks for. Organization info arrives as
 * a list under "orgInfo", but only its first entry is exposed. When that entry is missing, a
 * default organization is returned with empty strings, link status 0 and not external. Provider
 * IDs are trimmed on read, and InstructionDetails compares these trimmed IDs when it removes
 * duplicates.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class Provider2 implements IProviderImageDataSource {

    @SerializedName("HasPhotoOnBlob")
    private Boolean hasPhotoOnBlob;

    @SerializedName("Name")
    private String name;

    @SerializedName("PhotoURL")
    private String photoUrl;

    @SerializedName("orgInfo")
    private ArrayList<ProviderOrganization> organizations;

    @SerializedName("ProviderID")
    private String providerId;

    /** A model class for holding an organization's information */
    private class ProviderOrganization implements IOrganizationInfo {
        /**
         * These field initializers supply the defaults seen in the fallback instance that
         * getOrganization creates.
         */
        @SerializedName("IsExternal")
        private Boolean isExternal = false;
        @SerializedName("LinkStatus")
        private int linkStatus = 0;
        @SerializedName("LogoUrl")
        private String logoUrl = "";
        @SerializedName("OrganizationID")
        private String organizationId = "";
        @SerializedName("OrganizationName")
        private String organizationName = "";

        /**
         * No refresh date or link type is stored, so these two getters return null and 0.
         */
        @Override
        public Date getLastRefreshDate() {
            return null;
        }

        @Override
        public int getLinkStatus() {
            return linkStatus;
        }

        @Override
        public String getLogoUrl() {
            return logoUrl;
        }

        @Override
        public String getOrganizationID() {
            return organizationId;
        }

        @Override
        public String getOrganizationName() {
            return organizationName;
        }

        @Override
        public int getOrganizationLinkType() {
            return 0;
        }

        @Override
        public boolean isExternal() {
            return isExternal;
        }
    }

    /*
     * Accessor Methods
     */

    @Override
    public ProviderOrganization getOrganization() {
        // Only index 0 is considered, so a null first entry yields the default even if later
        // entries exist.
        if (this.organizations != null && this.organizations.size() > 0 && this.organizations.get(0) != null) {
            return this.organizations.get(0);
        } else {
            return new ProviderOrganization();
        }
    }

    @Override
    public String getImageURL() {
        return this.photoUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getProviderID() {
        return this.providerId.trim();
    }

    @Override
    public boolean hasImageOnBlob() {
        return hasPhotoOnBlob;
    }

    /**
     * Provider IDs in this model are plain, so this returns false.
     */
    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }
}
