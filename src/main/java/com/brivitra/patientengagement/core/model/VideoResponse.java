/*
 * Holds a video's name, URL and collapsed flag, filled from JSON by Gson or read from a Parcel,
 * and offers a static factory for the request that fetches it. getVideoService asks the generated
 * video API for a link service with the fixed platform text "Android" and the video id. It then
 * casts the result through the raw WebService type.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.GeneratedVideoWebServiceAPI;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.annotations.SerializedName;

public class VideoResponse implements Parcelable {

    @SerializedName(value = "Name")
    private String name;

    @SerializedName(value = "URL")
    private String url;

    @SerializedName(value = "Collapsed")
    private boolean collapsed;

    public static WebService<VideoResponse> getVideoService(UserContext context, String videoId) {
        return (WebService) GeneratedVideoWebServiceAPI.getVideoWebServiceAPI().getVideoLink(context, "Android", videoId);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

//************** Parcelable Functions ***********************//

    public static final Creator<VideoResponse> CREATOR = new Creator<VideoResponse>() {
        @Override
        public VideoResponse createFromParcel(Parcel in) {
            return new VideoResponse(in);
        }

        @Override
        public VideoResponse[] newArray(int size) {
            return new VideoResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        // The flag is written as a one-element boolean array, so the reader must supply an array
        // of length 1 or readBooleanArray throws.
        dest.writeBooleanArray(new boolean[]{collapsed});
    }

    private VideoResponse(Parcel in) {
        // The read order mirrors writeToParcel: name, URL, then the flag array.
        this.name = in.readString();
        this.url = in.readString();
        boolean[] boolValues = new boolean[1];
        in.readBooleanArray(boolValues);
        collapsed = boolValues[0];
    }
}
