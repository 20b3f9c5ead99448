package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

/**
 * Arguments describing a direct link into the MyChart web.
 */
public class DirectUrlArgs implements Parcelable {
    private final String url;
    private ArrayList<String> hostList;

    private final String extra;
    private UserContext userContext;

    public ArrayList<String> getHostList() {
        return hostList;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra() {
        return extra;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the wire format that the parcel constructor reads back, so reorder
        // both together or neither.
        out.writeString(url);
        out.writeStringList(hostList);
        out.writeString(extra);
        out.writeParcelable(userContext, flags);
    }

    /**
     * @param url The full MyChartWeb url to jump to
     * @param hosts The list of hosts that this url may navigate to.
     */
    public DirectUrlArgs(String url, ArrayList<String> hosts) {
        this(url, hosts, null, null);
    }

    /**
     * @param url The full MyChartWeb url to jump to
     * @param hosts The list of hosts that this url may navigate to.
     * @param extra The extra for the jump
     * @param userContext The user context for the jump
     */
    public DirectUrlArgs(String url, ArrayList<String> hosts, String extra, UserContext userContext) {
        this.url = url;
        // The list is stored by reference, so later changes the caller makes to it are visible
        // through getHostList.
        hostList = hosts;
        this.extra = extra;
        this.userContext = userContext;
    }

    /**
     * Rebuilds an instance from a parcel. The fields must be read in the same order writeToParcel
     * writes them: url, host list, extra, user context.
     */
    private DirectUrlArgs(Parcel in) {
        url = in.readString();
        ArrayList<String> list = new ArrayList<>();
        in.readStringList(list);
        // The host list is never null after unparceling, even if a null list was written. A list
        // that is null or empty on the sending side arrives as an empty list.
        if(!list.isEmpty()) {
            hostList = list;
        }
        else {
            hostList = new ArrayList<>();
        }
        extra = in.readString();
        userContext = in.readParcelable(UserContext.class.getClassLoader());
    }

    public static final Parcelable.Creator<DirectUrlArgs> CREATOR = new Parcelable.Creator<DirectUrlArgs>() {
        @Override
        public DirectUrlArgs createFromParcel(Parcel in) {
            return new DirectUrlArgs(in);
        }

        @Override
        public DirectUrlArgs[] newArray(int size) {
            return new DirectUrlArgs[size];
        }
    };
}
