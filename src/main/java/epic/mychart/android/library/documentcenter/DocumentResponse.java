/*
 * Holds the parsed JSON reply to the document request. Gson fills the attachment from the
 * "Attachment" key, and the no-argument constructor lets Gson create the object.
 */
package epic.mychart.android.library.documentcenter;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.messages.Attachment;

public class DocumentResponse {
    @SerializedName("Attachment")
    private Attachment attachment;

    public DocumentResponse() { }

    public Attachment getAttachment() {
        return attachment;
    }
}
