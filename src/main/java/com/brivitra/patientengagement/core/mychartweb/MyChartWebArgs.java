/*
 * Packs the user and patient context, a URL, a list of Parameter objects and organization info
 * into a Parcelable so they can travel between Android components. The constructors guarantee a
 * non-null parameter list, and addParameter appends to that same list. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order: user, patient, url,
 * parameters, organization.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments used to open a MyChart web view.
 */
public class MyChartWebArgs implements Parcelable{

    private final UserContext userContext;
    private final PatientContext patientContext;
    private final String url;
    private final List<Parameter> parameters;
    private final PEOrganizationInfo organizationInfo;

    /**
     * Android needs this static field to rebuild instances; it delegates to the private Parcel
     * constructor.
     */
    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel in) {
            return new MyChartWebArgs(in);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };

    /**
     * Appends to the exact list object the constructor stored, which may be the caller's own list.
     */
    void addParameter(Parameter param){
        parameters.add(param);
    }

    public String getUrl() {
        return url;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String url, List<Parameter> parameters) {
        // Supplies a default-constructed PEOrganizationInfo so organizationInfo is not null on
        // this path.
        this(userContext, patientContext, url, parameters, new PEOrganizationInfo());
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String url, List<Parameter> parameters, PEOrganizationInfo organizationInfo) {
        this.userContext = userContext ;
        this.patientContext = patientContext;
        this.url = url;
        // A null list becomes a new ArrayList, so getParameters and addParameter never receive
        // null.
        if(parameters != null){
            this.parameters = parameters;
        } else{
            this.parameters = new ArrayList<>();
        }
        this.organizationInfo = organizationInfo;
    }

    private MyChartWebArgs(Parcel in) {
        this.userContext = in.readParcelable(UserContext.class.getClassLoader());
        this.patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        this.url = in.readString();
        List<Parameter> params = new ArrayList<>();
        in.readTypedList(params, Parameter.CREATOR);
        if (!params.isEmpty()) {
            this.parameters = params;
        } else {
            this.parameters = new ArrayList<>();
        }
        this.organizationInfo = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parceled contents carry no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or fields
        // would be read into the wrong slots.
        dest.writeParcelable(this.userContext, flags);
        dest.writeParcelable(this.patientContext, flags);
        dest.writeString(url);
        dest.writeTypedList(parameters);
        dest.writeParcelable(organizationInfo, flags);
    }
}
