package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

/**
 * SaveResponse - models JSON response from server after attempting to save personalized data
 */

public class SaveResponse {
    /**
     * Missing from the JSON, success stays false.
     */
    @SerializedName("Success") private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
