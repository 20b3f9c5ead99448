/*
 * Serializable model that Gson fills from three server fields: whether the query banner may be
 * shown, whether the registry may be queried, and the registry query status. It exposes them
 * through read-only getters.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegistryQueryInfo implements Serializable {
    @SerializedName("CanShowQueryBanner")
    private boolean canShowQueryBanner;

    @SerializedName("CanQueryRegistry")
    private boolean canQueryRegistry;

    @SerializedName("RegistryQueryStatus")
    private RegistryQueryStatus registryQueryStatus;

    public boolean getCanQueryRegistry() {
        return canQueryRegistry;
    }

    public boolean getCanShowQueryBanner() {
        return canShowQueryBanner;
    }

    public RegistryQueryStatus getRegistryQueryStatus() { return registryQueryStatus; }
}
