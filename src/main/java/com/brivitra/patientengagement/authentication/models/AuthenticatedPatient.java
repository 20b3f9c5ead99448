/*
 * Presents the logged-in account from an authentication response as both a patient and a patient
 * index. Names fall back in a chain from display name to name to legal name. The photo is
 * Base64-decoded from the response and cached for later calls. Person and text colors map the
 * response's color index onto theme colors from AuthSessionState, with a fixed color when no theme
 * is set. Update methods and some getters only call ErrorUtil.throwIfApplicationLocked.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.brivitra.patientengagement.authentication.utilities.AuthSessionState;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * Patient model built from an authentication response that also serves as a patient index.
 */

public class AuthenticatedPatient implements IPEPatient, IPEPatientIndex {
    /**
     * Source for names, color index, flags, photo and URLs. These are read on each call, except
     * for the account ID.
     */
    private AuthenticateResponse authenticateResponse;
    /**
     * Used only for its description, which is the fallback web service URL.
     */
    private IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry;
    /**
     * Account ID captured once in the constructor; both getIdentifier and getWPRID return it.
     */
    private String accountId;
    /**
     * Cache of the decoded photo. It stays null until a non-blank photo string decodes to an
     * image.
     */
    private Bitmap photoBitmap;

    public AuthenticatedPatient(AuthenticateResponse authenticateResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        this.authenticateResponse = authenticateResponse;
        this.phonebookEntry = phonebookEntry;
        accountId = authenticateResponse.getAccountID();
    }

    /**
     * Returns the cached bitmap when present, so after one successful decode the Base64 work is
     * not repeated.
     */
    private Bitmap decodePhotoBitmap() {
        if (photoBitmap != null) {
            return photoBitmap;
        }
        // With a blank photo string nothing is decoded and null is returned, and the check runs
        // again on each call.
        if (!StringUtils.isBlank(authenticateResponse.getPhotoBase64())) {
            // Flag 0 is Base64.DEFAULT. Malformed input makes Base64.decode throw
            // IllegalArgumentException.
            byte[] decodedBytes = Base64.decode(authenticateResponse.getPhotoBase64(), 0);
            // decodeByteArray returns null for bytes that are not an image, which leaves the cache
            // empty so the next call decodes again.
            photoBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        }
        return photoBitmap;
    }

    @Override
    public int getPatientIndex() {
        // 0 for a patient, -1 for a non-patient
        return authenticateResponse.isPatient() ? 0 : -1;

    }

    @Override
    public String getIdentifier() {
        return accountId;
    }

    /**
     * For example, a blank display name and a name of "A" yield "A" through getFullname.
     */
    @Override
    public String getNickname() {
        if (!StringUtils.isBlank(authenticateResponse.getDisplayName())){
            return authenticateResponse.getDisplayName();
        }
        return getFullname();
    }

    @Override
    public String getFullname() {
        if (!StringUtils.isBlank(authenticateResponse.getName())){
            return authenticateResponse.getName();
        }
        // The legal name is returned as it is, even when blank or null, so the name chain can end
        // in null.
        return authenticateResponse.getLegalName();
    }

    @Override
    public Bitmap getPhoto(Context context) {
        // Defaults to the avatar form, so callers get the drawn 150dp bitmap rather than the raw
        // photo.
        return getPhoto(context, true);
    }

    @Override
    public int getColor(Context context) {
        IPETheme theme = AuthSessionState.getInstance().getTheme();
        if (theme != null) {
            IPETheme.BrandedColor id;
            // Indexes 2 to 7 pick the matching person color. Index 1, zero, negatives and anything
            // above 7 fall to color 1, so index 9 gives PERSON_COLOR_1.
            switch (authenticateResponse.getColorIndex()) {
                case 2 :
                    id = IPETheme.BrandedColor.PERSON_COLOR_2;
                    break;
                case 3:
                    id = IPETheme.BrandedColor.PERSON_COLOR_3;
                    break;
                case 4:
                    id = IPETheme.BrandedColor.PERSON_COLOR_4;
                    break;
                case 5:
                    id = IPETheme.BrandedColor.PERSON_COLOR_5;
                    break;
                case 6:
                    id = IPETheme.BrandedColor.PERSON_COLOR_6;
                    break;
                case 7:
                    id = IPETheme.BrandedColor.PERSON_COLOR_7;
                    break;
                case 1:
                default:
                    id = IPETheme.BrandedColor.PERSON_COLOR_1;
                    break;
            }
            return theme.getBrandedColor(context, id);
        }
        // Without a theme every color index yields the same fixed color.
        return Color.parseColor("#3a9be5");
    }

    @Override
    public int getTextColor(Context context) {
        IPETheme theme = AuthSessionState.getInstance().getTheme();
        if (theme != null) {
            IPETheme.BrandedColor id;
            // Same index mapping as getColor, but onto the person text colors, so index 8 gives
            // PERSON_TEXT_COLOR_1.
            switch (authenticateResponse.getColorIndex()) {
                case 2 :
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_2;
                    break;
                case 3:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_3;
                    break;
                case 4:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_4;
                    break;
                case 5:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_5;
                    break;
                case 6:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_6;
                    break;
                case 7:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_7;
                    break;
                case 1:
                default:
                    id = IPETheme.BrandedColor.PERSON_TEXT_COLOR_1;
                    break;
            }
            return theme.getBrandedColor(context, id);
        }
        // Without a theme the text color is the same fixed value that getColor falls back to.
        return Color.parseColor("#3a9be5");
    }

    @Override
    public boolean isAdmitted() {
        return authenticateResponse.isAdmitted();
    }

    @Override
    public boolean isInED() {
        return authenticateResponse.isInED();
    }

    @Override
    public String getNowContextId() {
        return authenticateResponse.getNowContextID();
    }

    @Override
    public void updateNickname(String newNickname) {
        // Only runs the lock check; nothing is stored.
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public void updatePhoto(Bitmap newPhoto) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public void updateColorIndex(int newColorIndex) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public Bitmap getPhoto(Context context, boolean includeAvatar) {
        // Draw the photo as a 150dp avatar
        if (includeAvatar) {
            // Converts the 150dp edge to pixels through UiUtil.dpToPx and truncates the result to
            // an int.
            int size = (int) UiUtil.dpToPx(context, 150.0F);
            // The photo passed may be null when the response has none. The avatar also gets this
            // patient's color and nickname.
            return UiUtil.createAvatarBitmap(context, decodePhotoBitmap(), getColor(context), getNickname(), size);
        } else {
            // Without the avatar, the raw cached photo is returned, or null when there is none.
            return decodePhotoBitmap();
        }
    }

    @Override
    public String getNickname(Context context, boolean prioritizeFullname) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public List<? extends IPEAlert> getAlerts() {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public boolean hasSecurityPoint(String securityPointGuid) {
        // True only when the GUID is in the response's enabled features, tested with that
        // collection's contains.
        return authenticateResponse.getFeatureInformation().getEnabledFeatures().contains(securityPointGuid);
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // Only the Interconnect URL type has a value; every other type gives null.
        if (urlType == UrlType.Interconnect) {
            // A non-blank home URL from the response takes priority over the phonebook entry's
            // description.
            if (!StringUtils.isBlank(authenticateResponse.getHomeUrl())){
                return authenticateResponse.getHomeUrl();
            }
            return phonebookEntry.getDescription();
        }
        return null;
    }

    @Override
    public String getWPRID() {
        // Same value as getIdentifier: the account ID taken at construction.
        return accountId;
    }

    @Override
    public void setNowContextId(String nowContextId) {
        ErrorUtil.throwIfApplicationLocked();
    }


}
