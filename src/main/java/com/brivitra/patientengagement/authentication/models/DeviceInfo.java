/*
 * Gson-serialized device record filled at construction from DeviceUtil and the user. It holds the
 * identifier, the device description, the device name and the user's getSessionId value, under the
 * keys ID, Name, Model and App.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.google.gson.annotations.SerializedName;

/*
* Device information sent to the server.
 */
public class DeviceInfo {
    @SerializedName("ID")
    private String deviceId;
    @SerializedName("Name")
    private String deviceName;
    @SerializedName("Model")
    private String deviceModel;
    @SerializedName("App")
    private String appName;

    public DeviceInfo(IPEUser user) {
        deviceId = DeviceUtil.getUserIdentifier(user);
        deviceName = DeviceUtil.getDeviceDescription();
        deviceModel = DeviceUtil.getDeviceName();
        appName = user.getSessionId();
    }
}
