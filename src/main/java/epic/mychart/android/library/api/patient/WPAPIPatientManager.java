package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.personalize.PersonalizeUtils;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The top level class which contains methods able to set or get most recent information about 
 * current user and the patients linked to user.
 * 
 *
 */
@Deprecated
public final class WPAPIPatientManager {
    
    private WPAPIPatientManager() { }

    /**
     * Returns a list of patient objects.
     * @return A list of patient objects, or an empty list when there is no patient data available.
     */
    public static List<IWPPatient> getPatients() {
        // The raw list is copied into a new list of IWPPatient, so callers may change the result
        // without touching the session.
        List access = Session.getPatientAccessList();
        if (access != null && !access.isEmpty()) {
            return new ArrayList<IWPPatient>(access);
        }
        // The empty list is immutable, so callers must not add to the result when no patients
        // exist.
        return Collections.emptyList();
    }
    
    /**
     * Set the specified patient as the current active patient.
     * @param context a context which is used to call system of application.
     * @param patient A patient to become current active patient.
     */
    public static void setCurrentPatient(Context context, IWPPatient patient) {
        // Relies on equals, and the index is the patient's position in the session access list.
        int index = getPatients().indexOf(patient);
        // A patient not in the list is ignored silently, leaving the current patient as it was.
        if (index >= 0) {
            Session.setLocalUserIndex(context, index);
        }
    }
    
    /**
     * Gets the patient object of the current active patient.
     * @return The patient object of the current active patient. Patient object will be null 
     * when there is no current active patient.
     */
    public static IWPPatient getCurrentPatient() {
        return Session.getCurrentPatientAccess(); 
    }
    
    /**
     * Returns whether could set a unique nickname for a patient.
     * @return True if a nickname can be set, false otherwise.
     */
    public static boolean canSetNickname() {
        return PersonalizeUtils.canPersonalize();
    }
    
    /**
     * Returns whether could set a specified color for a patient.
     * @return True if a color can be set, false otherwise.
     */
    public static boolean canSetColor() {
        return PersonalizeUtils.isSupported();
    }
    
    /**
     * Returns whether could set a specified photo for a patient.
     * @return True if could set a specified photo for the current user, false otherwise.
     */
    public static boolean canSetPhoto() {
        return PersonalizeUtils.canUploadPhoto();
    }
    
    /**
     * Sets a specified nickname for a given patient. 
     * Please make sure you could call canSetNickname() before you call this method.
     * @param patient A patient object to have the specified nickname. To get a patient object,
     * you can call getPatients().
     * @param nickname The nickname to set. The nickname must be from zero to 20 characters long
     * if not return an error.
     * @param listener  Could be null, the IWPOnChangeNicknameListener object to be called when 
     * operation succeeds or fails.
     * @return An AsyncTask object that can be canceled. Returns a null value immediate if could
     * not set a nickname for a patient.
     */
    public static AsyncTask setNickname(IWPPatient patient, String nickname, final IWPOnChangeNicknameListener listener) {
        if (!canSetNickname()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            
            return null;
        }
        else if (nickname.length() > 20) {
            if (listener != null) {
                listener.onFailed(new WPError("Nickname more than 20 characters", WPError.WPErrorType.GENERIC_FAILURE));
            }
            
            return null;
        }

        String trimmed = nickname.trim();
        // An empty nickname falls back to the patient's name, trimmed and cut to at most 20
        // characters.
        if (StringUtilities.isEmpty(nickname)) {
            trimmed = patient.getName().trim();
            if (trimmed.length() > 20) {
                // Trimming again removes a trailing space left by the 20-character cut.
                trimmed = trimmed.substring(0, 20).trim();
            }
        }
        
        // Returns the task from PersonalizeUtils; failures arrive through the listener, not as
        // exceptions.
        return PersonalizeUtils.setDisplayName(patient, trimmed, new PersonalizeUtils.DisplayNameCallback() {

            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set nickname", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }
    
    /**
     * Sets a specified photo for a given patient. 
     * Please make sure you could call canSetPhoto() before you call this method.
     * @param context a context which is used to set the photo.
     * @param patient A patient object to set a specified photo. To get a patient object, you can
     * call getPatients().
     * @param originalUri The photo picked by user.
     * @param listener The IWPOnChangePhotoListener object to be called when operation succeeds
     * or fails.
     * @return An AsyncTask object that can be canceled. Returns a null value immediate if could
     * not set a specified photo for a patient.
     */
    public static AsyncTask setPhoto(Context context, IWPPatient patient, Uri originalUri, final IWPOnChangePhotoListener listener) {
        // Denied access is reported once to the listener and returns null without starting a task.
        if (!canSetPhoto()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            
            return null;
        }
        
        return PersonalizeUtils.setPatientPhoto(context, patient, originalUri, new PersonalizeUtils.PhotoCallback() {

            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set photo", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }
    
    /**
     * Sets a specified color for a given patient. 
     * Please make sure you could call canSetColor() before you call this method.
     * @param patient A patient object to have the specified color. To get a patient object,
     * you can call getPatients().
     * @param colorId A color index to set for the chosen patient.
     * @param listener  The IWPOnChangeColorListener object to be called when operation succeeds 
     * or fails.
     */
    public static void setColor(IWPPatient patient, int colorId, final IWPOnChangeColorListener listener) {
        // Unlike the other setters, this returns nothing, so the work cannot be cancelled.
        if (!canSetColor()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            
            return; 
        }
        
        // colorId is passed through unchecked; any range rule lies inside PersonalizeUtils.
        PersonalizeUtils.setColorIndex(patient, colorId, new PersonalizeUtils.ColorCallback() {
            
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }
            
            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set color", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }
    
    /**
     * Listener for when set color event succeeds or fails.
     */
    public interface IWPOnChangeColorListener {
        /**
         * Event that will be called when set color succeeds.
         */
        void onSucceeded();
        
        /**
         * Event that will be called when set color fails.
         * @param error an error object containing details about cause of failure.
         */
        void onFailed(WPError error);
    }
    
    /**
     * Listener for when set nickname event succeeds or fails.
     */
    public interface IWPOnChangeNicknameListener {
        /**
         * Event that will be called when set nickname succeeds.
         */
        void onSucceeded();
        
        /**
         * Event that will be called when set nickname fails.
         * @param error an error object containing details about cause of failure.
         */
        void onFailed(WPError error);
    }
    
    /**
     * Listener for when set photo event succeeds or fails.
     */
    public interface IWPOnChangePhotoListener {
        /**
         * Event that will be called when set photo succeeds.
         */
        void onSucceeded();
        
        /**
         * Event that will be called when set photo fails.
         * @param error an error object containing details about cause of failure.
         */
        void onFailed(WPError error);
    }
}
