package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The public API for the H2G manage my account component.
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /**
     * Determines whether or not managing the account is enabled.
     * @return True if it is enabled, false otherwise.
     */
    boolean isManageAccountEnabled();
    /**
     * Open the manage my account page.
     * @param context The application context.
     */
    void openManageAccount(Context context);

    /**
     * Navigate to the community indicated by the main server url
     * @param communityMainURL the Main URL for the community
     */
    void navigateToCommunity(String communityMainURL);

  /**
   * Create Intent to open CommunityUpdate Page
   */
    Intent createCommunityUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateType);


    /**
     * An enum with resolutions for different community update contexts
     */
    enum CommunityUpdateContext {
        /**
         * Each constant carries a URL segment passed on to the community update page.
         */
        ALLERGIES("snapshot"), HEALTHISSUES("healthissues"), APPOINTMENTS("appointments"),
        TESTRESULT("labs"), MEDICATION("medslist"), MANAGEMYACCOUNT("communitylinked");
        private String communityUpdateContextURL;

        CommunityUpdateContext(String communityUpdateContextURL)
        {
            this.communityUpdateContextURL = communityUpdateContextURL;
        }

        /**
         * Returns that URL segment, not the constant's name. For example, TESTRESULT returns
         * "labs".
         */
        public String getValue() {
            return this.communityUpdateContextURL;
        }
    }
}
