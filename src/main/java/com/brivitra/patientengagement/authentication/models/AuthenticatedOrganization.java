/*
 * Adapts an authentication response and a phonebook entry to the organization interface that the
 * rest of the app reads. Identifier, address, website name and name come straight from the
 * phonebook entry. Tabs and display name come from OrganizationHelper, and the theme comes from
 * the shared AuthSessionState singleton. Feature support is read from the response's yearly
 * feature bit sets. Branding, help URL, custom strings and image loading only call
 * ErrorUtil.throwIfApplicationLocked and then return null, false or nothing.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.utilities.AuthSessionState;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationHelper;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Organization model built from an authentication response and a phonebook entry.
 **/
public class AuthenticatedOrganization implements IPEOrganization {
    /**
     * Source of the feature bit sets that supportsFeature reads. It is package-private and not
     * null-checked, so it must be set before supportsFeature is called.
     */
    AuthenticateResponse authenticateResponse;
    /**
     * Backs identifier, address, website name and name. Each of those getters dereferences it, so
     * a null entry fails there.
     */
    IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry;

    /**
     * Keeps both references as given, with no copy or validation.
     */
    public AuthenticatedOrganization(AuthenticateResponse authenticateResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        this.authenticateResponse = authenticateResponse;
        this.phonebookEntry = phonebookEntry;
    }


    @Override
    public String getIdentifier() {
        return phonebookEntry.getIdentifier();
    }

    @Override
    public String getAddress() {
        return phonebookEntry.getAddress();
    }

    /**
     * The website name is the phonebook entry's address, as for the library's logins.
     */
    @Override
    public String getWebsiteName() {
        return phonebookEntry.getAddress();
    }

    @Override
    public ArrayList<String> getAvailableTabs() {
        // Delegates to OrganizationHelper, passing this object itself as the organization.
        return OrganizationHelper.getChildOrganizations(this);
    }

    @Override
    public String getDisplayName() {
        return OrganizationHelper.getOrganizationDisplayName(this);
    }

    @Override
    public String getHelpUrl() {
        // If the lock check returns, the help URL is null, since neither the response nor the
        // phonebook entry supplies one.
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public String getName() {
        return phonebookEntry.getName();
    }

    @Override
    public boolean isActive() {
        // Always reports the organization as inactive, whatever the response holds.
        return false;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString customString) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public boolean supportsFeature(SupportedFeature feature) {
        // Each feature is checked against the feature bit set of its release year
        switch(feature) {
            // For example, HAPPY_TOGETHER tests its bit against the 2017 set only, so the same bit
            // set only in the 2020 set would not count.
            case HAPPY_TOGETHER:
                return authenticateResponse.hasAvailableFeaturesHelper(authenticateResponse.getAvailable2017Features(),SupportedFeature.HAPPY_TOGETHER.getFeatureBitValue());
            case COVID_STATUS:
                return authenticateResponse.hasAvailableFeaturesHelper(authenticateResponse.getAvailable2020Features(),SupportedFeature.COVID_STATUS.getFeatureBitValue());
            // These four features share the 2021 set and use the passed feature's own bit value,
            // so another 2021 feature only needs one more case label here.
            case PRELOGIN_COVID_STATUS: //same as below
            case COVID_VACCINE_RECONCILIATION: //same as below
            case COVID_STATUS_ALWAYS_ON: //same as below
            case COVID_TEST_RESULTS:
                return authenticateResponse.hasAvailableFeaturesHelper(authenticateResponse.getAvailable2021Features(),feature.getFeatureBitValue());
        }
        // Any feature without a case reports unsupported. A null feature never reaches this point,
        // because a switch on a null enum throws NullPointerException.
        return false;
    }

    @Override
    public boolean isBrandingAvailable(Context context) {
        ErrorUtil.throwIfApplicationLocked();
        return false;
    }

    @Override
    public void loadLogo(Context context, IImageLoaderListener callback, boolean forceReload) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public String formatCustomString(Context context, OrganizationCustomString s, Map<String, String> parameters) {
        ErrorUtil.throwIfApplicationLocked();
        return null;
    }

    @Override
    public void loadImage(Context context, IImageLoaderListener listener) {
        ErrorUtil.throwIfApplicationLocked();
    }

    @Override
    public IPETheme getTheme() {
        // Reads the theme from the session singleton on each call rather than keeping a copy, so
        // it follows whatever AuthSessionState holds at that moment.
        return AuthSessionState.getInstance().getTheme();
    }
}
