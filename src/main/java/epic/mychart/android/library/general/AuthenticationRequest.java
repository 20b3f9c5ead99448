package epic.mychart.android.library.general;

import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * Builds the XML body of an authentication request.
 */
public abstract class AuthenticationRequest {

    //region Constructors

    AuthenticationRequest(String username, String credential, String webSiteName, boolean isUsernameEncrypted) {
        // The fields are final, so a request's values are fixed once built.
        this.username = username;
        this.credential = credential;
        this.websiteName = webSiteName;
        this.usernameEncrypted = isUsernameEncrypted;
    }

    //endregion

    //region Members and Accessors

    final String username;
    final String credential;
    final String websiteName;
    final boolean usernameEncrypted;

    abstract String getRequestName();
    abstract String getCredentialElementName();

    //  These methods return the width and height of the screen.
    public static int getScreenWidth(){
        // Uses the system resources, so this is the full device display in pixels, not the size of
        // any one window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(){
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    //endregion

    //region Request Body

    //Returns the XML for the request body.
    public String buildBody(CustomAsyncTask.Namespace namespace) throws IOException {
        XmlWriter writer = new XmlWriter(namespace);
        writer.startDocument();
        writer.startDefaultTag(getRequestName());

        //Write out the Username Element
        writer.writeElement("Username", username);

        //Write out the Credential Element (Password, Token, etc)
        writer.writeElement(getCredentialElementName(), credential);

        //Write out the DeviceID element.
        writer.writeElement("DeviceID", ThisDeviceUtil.getOrCreateDeviceId());

        //Write out the AppID element.
        writer.writeElement("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2");

        // A blank website name drops the element rather than writing an empty one.
        if (!StringUtils.isBlank(websiteName)) {
            writer.writeElement("WebsiteName", websiteName);
        }
        writer.writeElement("ScreenWidth", "" + getScreenWidth());
        writer.writeElement("ScreenHeight", "" + getScreenHeight());
        // Always written, as the text "true" or "false".
        writer.writeElement("UsernameEncrypted", Boolean.toString(usernameEncrypted));

        //Write out the closing for the Authentication node.
        writer.endDefaultTag(getRequestName());
        writer.endDocument();

        return writer.toString();
    }

    //endregion
}
