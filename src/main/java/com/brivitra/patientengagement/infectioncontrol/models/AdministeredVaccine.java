/*
 * Holds one administered vaccine dose as Gson fills it from the JSON keys named in the
 * SerializedName annotations, and exposes it through read-only getters. The administration date
 * stays a raw string until it is read. PatientCovidStatus walks its list of these doses and reads
 * the reconciliation and wallet flags to count and test them.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Defines the Administered Vaccine model
 */
public class AdministeredVaccine implements Serializable
{
    /**
     * Kept as the string the server sent; getAdministrationDate parses it through DateUtil on
     * every call rather than once at deserialization.
     */
    @SerializedName("AdministrationDate")
    private String administrationDate;
    @SerializedName("DoseNumber")
    private int doseNumber;
    @SerializedName("Name")
    private String name;
    @SerializedName("Manufacturer")
    private String manufacturer;
    @SerializedName("LotNumber")
    private String lotNumber;
    @SerializedName("Location")
    private String location;
    @SerializedName("GivenBy")
    private String givenBy;
    /**
     * PatientCovidStatus.countReconciledWalletVaccines counts a dose only when this flag and
     * reconciled are both true.
     */
    @SerializedName("IsHealthWalletSupported")
    private boolean healthWalletSupported;
    @SerializedName("IsReconciled")
    private boolean reconciled;
    /**
     * Read by PatientCovidStatus.hasReconcilableVaccine, which returns true as soon as any dose
     * has this set; a missing key leaves it false.
     */
    @SerializedName("CanBeReconciled")
    private boolean canBeReconciled;
    @SerializedName("HasPendingReconciliation")
    private boolean hasPendingReconciliation;
    @SerializedName("URI")
    private String uri;
    @SerializedName("HasJustBeenAdded")
    private boolean justAdded;
    @SerializedName("HasJustBeenDiscarded")
    private boolean justDiscarded;

    public boolean isCanBeReconciled() { return canBeReconciled; }

    public Date getAdministrationDate() {
        return DateUtil.parseDate(administrationDate);
    }

    public int getDoseNumber() {
        return doseNumber;
    }

    public String getGivenBy() { return givenBy; }

    public boolean isHealthWalletSupported() {
        return healthWalletSupported;
    }

    public boolean isReconciled() {
        return reconciled;
    }

    public String getLocation() {
        return location;
    }

    public String getLotNumber() {
        return lotNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getUri() { return uri; }

    public boolean isJustAdded() { return justAdded; }

    public boolean isJustDiscarded() { return justDiscarded; }

    public boolean hasPendingReconciliation() { return hasPendingReconciliation; }
}
