package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * Interface to display webview of content based on the organizations provided.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI{
    /**
     * Creates the popup for an organization-specific H2G version of the homepage
     *
     * @param organizations The organizations for which the home page is being loaded
     * @param patientId The Epic patient ID for the H2G user
     * @param carePageTitle A flag passed on to the popup
     */
    DialogFragment createOrgPopupFragment(List<PEOrganizationInfo> organizations, String patientId, boolean carePageTitle);
    /**
     * Builds the organization selection screen for the given organizations and H2G patient ID;
     * unlike the popup variant, it takes no title flag.
     */
    DialogFragment createOrgSelectionFragment(List<PEOrganizationInfo> organizations, String patientId);
}
