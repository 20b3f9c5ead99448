/*
 * Callback contract for loading an AttachmentFile: success hands over the file, failure hands over
 * the IOException, and completion is reported separately with the file.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.AttachmentFile;

public interface LoadCallback {
    void onSuccess(AttachmentFile attachmentFile);
    void onError(IOException e);
    void onComplete(AttachmentFile attachmentFile);
}
