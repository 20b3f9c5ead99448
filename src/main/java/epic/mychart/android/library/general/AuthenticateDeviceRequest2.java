/*
 * Builds the XML body of a device authentication request that sends a token with this device's ID.
 * It passes false for username encryption and overrides buildBody, so unlike the base
 * AuthenticationRequest body it writes DeviceID before the credential, uses a different default
 * AppID and writes no UsernameEncrypted element.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Builds the XML body of a device authentication request.
 */
public class AuthenticateDeviceRequest2 extends AuthenticationRequest {

    public AuthenticateDeviceRequest2(String username, String token, String webSiteName) {
        super(username, token, webSiteName, false);
    }

    @Override
    String getRequestName() {
        return "AuthenticateDeviceRequest";
    }

    @Override
    public String buildBody(CustomAsyncTask.Namespace namespace) throws IOException {
        XmlWriter writer = new XmlWriter(namespace);
        writer.startDocument();
        // The root tag and the credential element name come from the overrides below, so the
        // opening and closing tags match.
        writer.startDefaultTag(getRequestName());
        writer.writeElement("Username", username);
        writer.writeElement("DeviceID", ThisDeviceUtil.getOrCreateDeviceId());
        writer.writeElement(getCredentialElementName(), credential);
        // Branded apps send their own app ID, and all other apps send this fixed string.
        writer.writeElement("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "EpicMyChart-Android");
        // A blank website name leaves the element out rather than sending it empty.
        if (!StringUtils.isBlank(websiteName)) {
            writer.writeElement("WebsiteName", websiteName);
        }
        // Width and height are the system display metrics in pixels, turned into strings by
        // concatenation.
        writer.writeElement("ScreenWidth", "" + getScreenWidth());
        writer.writeElement("ScreenHeight", "" + getScreenHeight());
        writer.endDefaultTag(getRequestName());
        writer.endDocument();
        return writer.toString();
    }

    @Override
    String getCredentialElementName() {
        return "AuthenticationToken";
    }
}
