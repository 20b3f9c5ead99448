/*
 * Collects audit log items and posts them to the server as one AuditLog XML document through a
 * logAudit request. Each addItem call flushes at once, so items stay in the list only until that
 * flush clears it.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buffer for logging audit information about the application.
 */
public class AuditLogBuffer {

    //region Members / Accessors

    private final ArrayList<AuditLogItem> items = new ArrayList<>();

    /**
     * Flushes straight after adding, so the list is empty again once this returns normally.
     */
    public void addItem(AuditLogItem item) {
        items.add(item);
        flush();
    }

    public List<AuditLogItem> drainItems() {
        // Copies before clearing, so the caller keeps the items after the buffer is emptied.
        List<AuditLogItem> copy = new ArrayList<>(items);
        items.clear();
        return copy;
    }

    public int getItemCount() {
        return items.size();
    }

    //endregion

    //region Functionality

    private String toXml() {
        StringBuilder xml = new StringBuilder(XmlUtils.openTagWithNamespace("AuditLog", CustomAsyncTask.Namespace.MyChart_2010_Service));
        xml.append(XmlUtils.openTag("Logs"));

        for(AuditLogItem item : items)
            xml.append(item.toLogString());

        xml.append(XmlUtils.closeTag("Logs"))
                .append(XmlUtils.element("TimeStamp", DateUtil.formatDateOfType(null, new Date(), DateUtil.DateFormatType.SERVER)))
                .append(XmlUtils.closeTag("AuditLog"));

        return xml.toString();
    }

    public void flush() {
        // An empty buffer posts nothing, so no AuditLog without items is sent.
        if(getItemCount() > 0) {
            String xml = toXml();
            CustomAsyncTask task = new CustomAsyncTask(null);
            task.setShowLoading(false);
            task.post("logAudit", xml);
            // Cleared once post returns, whatever the request's outcome.
            items.clear();
        }
    }

    //endregion
}
