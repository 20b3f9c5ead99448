package epic.mychart.android.library.logout;

import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * Request for logging a user out.
 */
public class LogoutRequest {
    private String timeStamp;
    private List<AuditLogItem> auditItems;

    /**
     * Constructor for a logout request
     *
     * @param timeStamp  A timestamp of when the user chose to logout (or their session timed out)
     */
    public LogoutRequest(String timeStamp) {
        this.timeStamp = timeStamp;

        this.auditItems = null;
    }

    /**
     * Builds the logout request body as XML in the MyChart 2018 service namespace. Elements are
     * written in a fixed order: time stamp, log type, action, comment, then any audit items.
     */
    public String build() throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2018_Service);

        writer.startDocument();

        writer.startDefaultTag("LogoutRequest");

        writer.writeElement("TimeStamp", timeStamp);
        // The log type and action go out as the numeric values of their enums, not as their names.
        writer.writeElement("Type", String.valueOf(AuditLogItem.LogType.Logout.getValue()));
        writer.writeElement("Action", String.valueOf(AuditLogItem.CommandActionType.Put.getValue()));
        writer.writeElement("Comment", "Logout");

        // Add the audit log items
        if (auditItems != null && auditItems.size() > 0) {
            writer.startDefaultTag("LogoutAuditItems");

            for (AuditLogItem auditItem : auditItems) {
                auditItem.serialize(writer);
            }

            writer.endDefaultTag("LogoutAuditItems");
        }

        // Tags must close in reverse order of opening, so the request tag closes only after the
        // audit wrapper.
        writer.endDefaultTag("LogoutRequest");
        writer.endDocument();

        return writer.toString();
    }
}
