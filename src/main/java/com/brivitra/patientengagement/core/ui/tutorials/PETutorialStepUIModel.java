package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The PETutorialStepUIModel is used to load and hold a single tutorial step which is displayed in a Tutorial View.
 */
public class PETutorialStepUIModel implements Parcelable {
    /**
     * The name of the drawable used as the step's icon.
     */
    @SerializedName("icon")
    private String         iconName;        // Image icon in string form as passed in from json
    /**
     * The id of the view this step highlights.
     */
    @SerializedName("viewId")
    private String         viewId;          // ID of the view to be highlighted in a String to help with deserializing from json
    /**
     * The key for the description text to be used for patients.
     */
    @SerializedName("descriptionString")
    private String         descriptionId;   // ID of the description to be displayed in string form as passed in from json
    /**
     * The key for the description text to be used when a proxy is requesting info on behalf of a patient.
     */
    @SerializedName("descriptionStringProxy")
    private String         proxyDescriptionId;
    /**
     * The template variables to be substituted in the description strings.
     */
    private HashMap<String, CharSequence> variables;


    /**
     * Copy the {@link java.text.Spanned} instance in a way that doesn't alter the source string.
     * @param newString source string to copy
     * @return a deep copy of the source string
     */
    private static CharSequence copyCharSequence(CharSequence newString) {
        // Marshall the string into a byte array, then unmarshall a separate copy from it.
        Parcel sourceParcel = Parcel.obtain();
        Parcel copyParcel = Parcel.obtain();
        // Parcel objects are not recycled after use.
        TextUtils.writeToParcel(newString, sourceParcel, 0);

        byte[] sourceMarshalled = sourceParcel.marshall();
        copyParcel.unmarshall(sourceMarshalled, 0, sourceMarshalled.length);
        // Rewind before reading the copy back.
        copyParcel.setDataPosition(0);

        // Goes through a parcel round trip so spans in the result are new objects, separate from
        // the source.
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(copyParcel);
    }

    /**
     * Substitutes the variables into the desciption of the tutorial step.
     * @param sourceString source string to apply changes to
     * @return The description with the substituted variables
     */
    private CharSequence substituteVariables(CharSequence sourceString) {
        // Step-local variables take priority
        sourceString = applyVariableMap(sourceString, variables);

        // Then finally global variables
        sourceString = applyVariableMap(sourceString, PETutorialController.getTemplateVariables());

        return sourceString;
    }

    /**
     * Replaces the given variables in the description string.
     * @param sourceString source string where edits will be made
     * @param targetVariables the variables to substitute
     * @return Adjusted string.
     */
    private static CharSequence applyVariableMap(CharSequence sourceString, HashMap<String, CharSequence> targetVariables) {
        // Null or empty maps and blank strings return the input unchanged.
        if (targetVariables != null && targetVariables.size() > 0) {
            if (!StringUtils.isBlank(sourceString)) {
                for (Map.Entry<String, CharSequence> entry : targetVariables.entrySet()) {
                    String key = entry.getKey();
                    CharSequence value = entry.getValue();
                    if (key != null && value != null) {
                        // Entry order follows HashMap iteration, so a value that contains another
                        // key may or may not be replaced again.
                        sourceString = replaceAllOccurrences(sourceString, key, value);
                    }
                }
            }
        }
        return sourceString;
    }

    /**
     * We want to replace all occurrences of a given string in the source string with the target string.
     * @param sourceString source string where edits happen.
     * @param targetString string to try to find
     * @param replacement text to add in its place
     * @return string that replacements have been made to.
     */
    private static CharSequence replaceAllOccurrences(CharSequence sourceString,
                                                      String targetString, CharSequence replacement) {
        String str = sourceString.toString();
        SpannableStringBuilder resultString = new SpannableStringBuilder(sourceString);
        // Searches again from just past each inserted replacement, so a value containing its own
        // key is not replaced again.
        int beginning = str.indexOf(targetString);
        while(beginning > -1) {
            // Copy the replacement each time so inserted text doesn't share spans.
            replacement = copyCharSequence(replacement);
            resultString.replace(beginning, beginning+targetString.length(), replacement);
            str = resultString.toString();
            beginning = str.indexOf(targetString, beginning + replacement.length());
        }

        return resultString;
    }

    /**
     * Gets the resource id for the icon matching the iconName specified in the json file corresponding to the given context.
     *
     * @param context The context to get the icon resource id for
     * @return the resource id (or, resId), or 0 if not found.
     */
    int getIconResourceId(Context context) {
        int resId = 0;
        if (context != null && !StringUtils.isBlank(iconName)) {
            // getIdentifier returns 0 for an unknown name, which hasStepIcon treats as no icon.
            resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        }
        return resId;
    }

    /**
     * Retrieves the description text matching the descriptionId specified in the json
     * file corresponding to the given context.
     *
     * @param context        The context to get the description text for
     * @param patientContext The patient context to get the description string id for
     * @return the description, or an empty string if not found.
     */
    CharSequence getDescription(Context context, PatientContext patientContext) {
        String resIdString = "";

        if (context == null) {
            return "";
        }
        String workingDescriptionId = descriptionId;
        if (patientContext != null && patientContext.isProxy()) {
            // Proxies fall back to the patient text when no proxy key is given.
            if (proxyDescriptionId != null) {
                workingDescriptionId = proxyDescriptionId;
            }
        }

        String description;
        try {
            // An unknown name yields id 0, and getString(0) throws NotFoundException, which
            // returns the empty string.
            int resId = context.getResources().getIdentifier(workingDescriptionId, "string", context.getPackageName());
            resIdString = context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            return resIdString;
        }

        description = resIdString;

        if (patientContext != null && patientContext.getPatient() != null) {
            // Nickname substitution happens before template variables, so %%PATNAME is never
            // looked up in the maps.
            description = resIdString.replace("%%PATNAME", patientContext.getPatient().getNickname());
        }

        return substituteVariables(description);
    }

    /**
     * Gets the resource id for the view matching the viewId specified in the json file corresponding
     * to the given context.
     *
     * @param context The context to get the view resource id for
     * @return the resource id (or resId) or 0 if not found.
     */
    int getViewResourceId(Context context) {
        int resId = 0;
        if (context != null && !StringUtils.isBlank(viewId)) {
            resId = context.getResources().getIdentifier(viewId, "id", context.getPackageName());
        }
        return resId;
    }

    void setVariables(HashMap<String, CharSequence> variables) {
        this.variables = variables;
    }

    /**
     * Checks whether the step's view id names a resource in the given context.
     *
     * @param context the context to check for existence
     * @return true if the view id resolves to a resource, false otherwise
     */
    boolean isViewPresent(Context context) {
        // A null or empty viewId is reported as not present.
        return viewId != null && !viewId.isEmpty() && context.getResources().getIdentifier(viewId, "id", context.getPackageName()) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields only; variables are not parcelled, so a model restored from a parcel has no step
        // variables.
        dest.writeString(iconName);
        dest.writeString(viewId);
        dest.writeString(descriptionId);
        dest.writeString(proxyDescriptionId);
    }

    /**
     * Read order must match writeToParcel.
     */
    private PETutorialStepUIModel(Parcel in) {
        iconName = in.readString();
        viewId = in.readString();
        descriptionId = in.readString();
        proxyDescriptionId = in.readString();
    }

    public static final Creator<PETutorialStepUIModel> CREATOR = new Creator<PETutorialStepUIModel>() {
        public PETutorialStepUIModel createFromParcel(Parcel in) {
            return new PETutorialStepUIModel(in);
        }

        public PETutorialStepUIModel[] newArray(int size) {
            return new PETutorialStepUIModel[size];
        }
    };
}
