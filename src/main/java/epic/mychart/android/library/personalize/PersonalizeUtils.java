package epic.mychart.android.library.personalize;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A class containing helper methods needed to support the personalization of accounts
 */
public final class PersonalizeUtils {
    /**
     * An interface which is intended to provide the caller with callbacks for pertinent events
     * related to requests for personalization of an account
     */
    public interface PhotoCallback {
        /**
         * Called if and when a request to modify a photo has been processed successfully
         */
        public void onSucceeded();

        /**
         * Called if and when a request to modify a photo has failed
         */
        public void onFailed();
    }

    /**
     * An interface which is intended to provide the caller with callbacks for pertinent events
     * related to requests for personalization of an account
     */
    public interface DisplayNameCallback {
        /**
         * Called if and when a request to set a display name has been processed successfully
         */
        public void onSucceeded();

        /**
         * Called if and when a request to set a display name has failed
         */
        public void onFailed();
    }

    /**
     * An interface which is intended to provide the caller with callbacks for pertinent events
     * related to requests for personalization of an account
     */
    public interface ColorCallback {
        /**
         * Called if and when a request to set a color has been processed successfully
         */
        public void onSucceeded();

        /**
         * Called if and when a request to set a color has failed
         */
        public void onFailed();
    }

    /**
     * Creates a custom async task that uploads the selected photo to set as the avatar for the selected
     * account
     *
     * @param callback PhotoCallback containing callbacks for several pertinent events
     * @return AsyncTask that is being used to upload the photo
     */
    private static AsyncTask createSetPhotoTask(final Context context, final int patientIndex, final Uri uri, final PhotoCallback callback) {
        // Only a "Status" element equal to "0" counts as failure; a missing or any other value is
        // reported as success.
        CustomAsyncTask task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSucceeded(String response) {
                if (callback == null) {
                    return;
                }
                else {
                    String statusPayload = XmlUtils.getElementValue(response, "Status");

                    // The constant goes first so a null status from a response without that
                    // element reads as success instead of throwing.
                    if ("0".equals(statusPayload)) {
                        callback.onFailed();
                    }
                    else {
                        callback.onSucceeded();
                    }
                }
            }

            @Override
            public void onFailed(ServerResponse response) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // The body is streamed through writeTo, so the image is not built into one string before
        // sending.
        task.postStream("preferences/setMyChartPatientPhoto", new StreamWriter() {
            @Override
            public void writeTo(OutputStream outputStream) {
                try {
                    writePhotoRequest(context, outputStream, patientIndex, uri);
                }
                catch (IOException e) {
                    // An IOException while streaming reaches the caller only through onFailed; the
                    // request may still have been sent in part.
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        }, -1);

        // The task is returned as well as started so the caller can keep a handle on it, for
        // example to cancel it.
        return task;
    }

    /**
     * Creates a custom async task that removes the avatar for the selected account
     *
     * @param callback PhotoCallback containing callbacks for several pertinent events
     * @return AsyncTask that is being used to remove the photo
     */
    private static AsyncTask createRemovePhotoTask(final int patientIndex, final PhotoCallback callback) {
        // Same status rule as the upload task: only "0" is a failure.
        CustomAsyncTask task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSucceeded(String response) {
                if (callback == null) {
                    return;
                }
                else {
                    String statusPayload = XmlUtils.getElementValue(response, "Status");

                    if ("0".equals(statusPayload)) {
                        callback.onFailed();
                    }
                    else {
                        callback.onSucceeded();
                    }
                }
            }

            @Override
            public void onFailed(ServerResponse response) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            // If building the request fails, the task is still returned although no request was
            // posted, and the callback has already failed.
            task.postWithTimeout("preferences/removeMyChartPatientPhoto", buildRemovePhotoRequest(patientIndex), -1);
        }
        catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return task;
    }

    /**
     * Returns true if and only if it is possible to personalize accounts
     *
     * @return boolean indicating whether it is possible to personalize accounts
     */
    public static boolean canPersonalize() {
        boolean hasPreferencesEdit = hasPreferencesEdit();
        // Both the preferences feature and the PERSONALIZE tag are needed; either alone is not
        // enough.
        boolean hasPersonalizeTag = Session.hasPatientTag("PERSONALIZE", Session.getUserAsPatient());
        return hasPreferencesEdit && hasPersonalizeTag;
    }

    /**
     * Returns true if and only if it is possible to upload a photo to be used as the avatar for an account
     *
     * @return boolean indicating whether it is possible to upload a photo
     */
    public static boolean canUploadPhoto() {
        boolean hasPreferencesEdit = hasPreferencesEdit();
        boolean hasPhotoUploadTag = Session.hasPatientTag("PHOTOUPLOAD", Session.getUserAsPatient());
        // When preferences editing is on, both tags are needed; without it, this returns true
        // whatever tags are present.
        boolean hasPersonalizeTag = Session.hasPatientTag("PERSONALIZE", Session.getUserAsPatient());
        // Without preferences editing the photo is only stored locally, so it is always allowed
        return !hasPreferencesEdit || (hasPhotoUploadTag && hasPersonalizeTag);
    }

    /**
     * Returns true if the PERSONALIZE tag is present or the session has no provider photos.
     *
     * @return boolean indicating whether it is possible to personalise accounts
     */
    public static boolean isPersonalizeAllowed(){
        // Allowed when either the tag is present or the session has no provider photos.
        return Session.hasPatientTag("PERSONALIZE", Session.getUserAsPatient()) || !Session.hasProviderPhotos();
    }

    /**
     * Stores the color selection for the account locally
     *
     * @param account       Account to personalize
     * @param colorSelection Color to be set
     * @param cb           Callback containing several pertinent events
     */
    public static void setColorIndex(final IWPPatient account, final int colorSelection, final ColorCallback cb) {
        // If personalizing accounts is not supported, then fail
        if (!isSupported()) {
            if (cb != null) {
                cb.onFailed();
            }
            return;
        }

        // A null account throws here, even though the support check returned true.
        boolean didStore = ThemeUiUtil.storeColor(colorSelection, account.getAccountId());

        if (cb != null) {
            if (didStore) {
                cb.onSucceeded();
            } else {
                cb.onFailed();
            }
        }
    }

    /**
     * Creates a custom async task that sets a display name of the user for the selected account
     *
     * @param account       Account to personalize
     * @param displayName   Display name that we want to set
     * @param callback      DisplayCallback containing several pertinent events
     * @return AsyncTask that is being used to set the display name, or null if no request was made
     */
    public static AsyncTask setDisplayName(final IWPPatient account,
                                           final String displayName,
                                           final DisplayNameCallback callback) {
        // If the user is not allowed to set the display name for the account then fail
        if (!canPersonalize()) {
            // Fails before trimming or looking up the index, so no request is made and null is
            // returned.
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // If the display name is empty then fail
        if (StringUtils.isBlank(displayName)) {
            // Blank covers null, empty and whitespace only, so trim below never sees null.
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Make sure that the display name is no longer than 20 characters
        final String finalDisplayName;
        // For example "  Alexandria Catherine  " trims to 21 characters, is cut to 20 and trimmed
        // again so no space is left at the end.
        String trimmedDisplayName = displayName.trim();

        if (trimmedDisplayName.length() > 20) {
            // The second trim drops a space that the cut leaves at the end.
            trimmedDisplayName = trimmedDisplayName.substring(0, 20).trim();
        }

        finalDisplayName = trimmedDisplayName;
        // An account not in the session's patient list gives a negative index and the request is
        // not made.
        final int index = Session.indexOfPatient(account);

        // If this index is not found, then fail
        if (index < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // The wrapper updates local state only after the server accepts the name, so a failed
        // request leaves the local nickname unchanged.
        return createSetDisplayNameTask(index, finalDisplayName, new PersonalizeUtils.DisplayNameCallback() {
            @Override
            public void onSucceeded() {
                if (account instanceof PatientAccess) {
                    ((PatientAccess)account).setNickname(finalDisplayName);
                }

                // A failed local store is reported as failure even though the server already holds
                // the new name.
                boolean didStore = ThemeUiUtil.storeString(finalDisplayName, account.getAccountId());

                if (callback != null) {
                    if (didStore) {
                        callback.onSucceeded();
                    }
                    else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }

    /**
     * Creates a custom async task that sets a display name of the user for the selected account
     *
     * @param callback DisplayCallback containing several pertinent events
     * @return AsyncTask that is being used to set the display name
     */
    private static AsyncTask createSetDisplayNameTask(final int index, final String displayName, final DisplayNameCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSucceeded(String response) {
                if (callback == null) {
                    return;
                }
                else {
                    String statusPayload = XmlUtils.getElementValue(response, "Status");

                    // As in the photo tasks, the constant goes first so a response with no
                    // "Status" element reads as success instead of throwing.
                    if ("0".equals(statusPayload)) {
                        callback.onFailed();
                    }
                    else {
                        callback.onSucceeded();
                    }
                }
            }

            @Override
            public void onFailed(ServerResponse response) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            // Uses postDefault, while the photo tasks pass -1 as the timeout.
            task.postDefault("preferences/setPatientDisplayName", buildSetDisplayNameRequest(index, displayName));
        }
        catch (IOException e) {
            if (callback != null) {
                callback.onFailed();
            }
        }

        return task;
    }

    /**
     * Creates a custom async task that sets a photo for the selected account
     *
     * @param account       Account to personalize
     * @param photo         Photo that we want to set
     * @param callback      PhotoCallback containing callbacks for several pertinent events
     * @return AsyncTask that is being used to set or remove the photo, or null if no request was made
     */
    public static AsyncTask setPatientPhoto(final Context context,
                                            final IWPPatient account,
                                            final Uri photo,
                                            final PhotoCallback callback) {
        // If the user is not allowed to set the photo for the account then fail
        if (!canUploadPhoto()) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // The index comes from WPAPIPatientManager here, while setDisplayName uses
        // Session.indexOfPatient.
        final int index = WPAPIPatientManager.getPatients().indexOf(account);

        // If this index is not found, then fail
        if (index < 0) {
            if (callback != null) {
                callback.onFailed();
            }
            return null;
        }

        // Without preferences editing, the photo is only stored locally
        if (!hasPreferencesEdit()) {
            boolean didStore;

            // Both a null Uri and Uri.EMPTY mean remove the photo; the comparison is by reference
            // to Uri.EMPTY.
            if (photo != null && photo != Uri.EMPTY) {
                didStore = ThemeUiUtil.storeUri(photo, account.getAccountId(), index);
            } else {
                // The session's photo Uri is cleared only when the local store succeeded.
                didStore = epic.mychart.android.library.utilities.ThemeUiUtil.storeCheckedString(account.getAccountId(), index);

                if (didStore) {
                    Session.clearPatientAccessUri(index);
                }
            }

            if (callback != null) {
                if (didStore) {
                    callback.onSucceeded();
                }
                else {
                    callback.onFailed();
                }
            }

            // The local path makes no network request, so null is returned even on success.
            return null;
        }

        // Otherwise, a photo is allowed to be set and the user is allowed to change it; either replace or remove the photo
        else {
            // Replace the photo on the server and then replace the local version
            if (photo != null && photo != Uri.EMPTY) {
                return createSetPhotoTask(context, index, photo, new PhotoCallback() {
                    @Override
                    public void onSucceeded() {
                        // The local copy is stored only after the server accepts the upload, so
                        // the two do not disagree after a failed request.
                        boolean didStore = ThemeUiUtil.storeUri(photo, account.getAccountId(), index);

                        if (callback != null) {
                            if (didStore) {
                                callback.onSucceeded();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
            }

            // Remove the photo on the server and then remove the local version
            else {
                return createRemovePhotoTask(index, new PhotoCallback() {
                    @Override
                    public void onSucceeded() {
                        // On server removal the local Uri is cleared only if the local store
                        // worked; otherwise the caller gets onFailed.
                        boolean didStore = epic.mychart.android.library.utilities.ThemeUiUtil.storeCheckedString(account.getAccountId(), index);

                        if (didStore) {
                            Session.clearPatientAccessUri(index);
                        }

                        if (callback != null) {
                            if (didStore) {
                                callback.onSucceeded();
                            }
                            else {
                                callback.onFailed();
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns a string representation of the XML necessary to request removal of the photo set as the avatar for the given patient
     *
     * @return string representation of XML necessary to request removal of the set photo
     * @throws IOException if the XML cannot be written
     */
    private static String buildRemovePhotoRequest(int patientIndex) throws IOException {
        // The request is built as a whole string, unlike the photo request which is streamed.
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // Start building the document
        writer.startDocument();

        // Enter the encompassing tag
        writer.startDefaultTag("RemovePatientPhotoRequest");

        // Write the patient index
        writer.writeElement("PatientIndex", Integer.toString(patientIndex));

        // Close the encompassing tag and finish the document
        writer.endDefaultTag("RemovePatientPhotoRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Returns a string representation of the XML necessary to update a display name for the given patient
     *
     * @return string representation of XML necessary to update the preferences
     * @throws IOException if the XML cannot be written
     */
    private static String buildSetDisplayNameRequest(int patientIndex, String displayName) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);

        writer.startDocument();

        writer.startDefaultTag("SetPatientDisplayNameRequest");

        // The index is the patient's position in the session list, not an account id.
        writer.writeElement("PatientIndex", Integer.toString(patientIndex));
        writer.writeElement("DisplayName", displayName);

        writer.endDefaultTag("SetPatientDisplayNameRequest");

        // Finish the document
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Gets whether account personalization is supported by the client and/or the web server
     *
     * @return boolean indicating whether account personalization is supported
     */
    public static boolean isSupported() {
        // Always true, so the check in setColorIndex never fails.
        return true;
    }

    /**
     * Updates the given stream using the given XmlWriter to build an XML structure necessary to
     * complete a request to set a new profile photo
     */
    private static void writePhotoRequest(Context context, OutputStream stream, int patientIndex, Uri uri) throws IOException {
        // Create a Photo Payload for transmission to the server
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // The writer must target the stream before the document starts, or the output would not
        // reach the request body.
        writer.setOutput(new OutputStreamWriter(stream, "UTF-8"));

        // Start building the document
        writer.startDocument();

        // Enter the encompassing tag
        writer.startDefaultTag("SetPatientPhotoRequest");

        // Add the patient index
        writer.writeElement("PatientIndex", Integer.toString(patientIndex));

        // Start the XML structure necessary to submit the photo
        writer.startDefaultTag("Photo");

        writer.startDefaultTag("Data");
        // The image bytes are written straight into the open Data element, between its start and
        // end tags.
        writer.writeImageDefaultBuffer(context, uri, true);
        writer.endDefaultTag("Data");

        // The file type is always sent as JPG.
        writer.writeElement("FileType", "JPG");

        // Finish with the info regarding the photo
        writer.endDefaultTag("Photo");

        // Finish building the document
        writer.endDefaultTag("SetPatientPhotoRequest");
        writer.endDocument();
    }

    /**
     * Gets whether personalization capabilities are available to this session
     *
     * @return boolean indicating whether personalization capabilities are available
     */
    public static boolean hasPreferencesEdit() {
        return Session.hasFeature2016(AuthenticateResponse.Available2016Features.PREFERENCES_EDIT);
    }
}
