/*
 * Helpers for the two-factor flow. parseDeliveryMethods turns raw strings into delivery methods,
 * and createTwoFactorFragment picks the next screen from how many methods remain, adjusting the
 * workflow to match. canEditPersonalInfo decides from the user's security points and an
 * organization feature whether personal details may be edited.
 */
package com.brivitra.patientengagement.authentication.utilities;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.twofactor.MissingContactInfoFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorCodeEntryFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorDeliverySelectionFragment;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

/*
Provides various functionality related to 2 factor
 */

public class TwoFactorHelper {
    /**
     * Keeps input order and duplicates and silently drops strings that fromValue does not
     * recognize; the array must not be null. For example, a recognized, an unknown and a
     * recognized string yield a two-item list.
     */
    public static ArrayList<TwoFactorDeliveryMethod> parseDeliveryMethods(String[] deliveryMethods) {
        ArrayList<TwoFactorDeliveryMethod> deliveryTypes = new ArrayList<>();
        TwoFactorDeliveryMethod deliveryMethodType;
        for (String deliverySystem : deliveryMethods) {
            deliveryMethodType = TwoFactorDeliveryMethod.fromValue(deliverySystem);
            if (deliveryMethodType != null) {
                deliveryTypes.add(deliveryMethodType);
            }
        }
        return deliveryTypes;
    }

    /**
     * deliveryMethods must be non-null. Two or more methods open the selection screen, exactly one
     * opens code entry for that method, and none opens the missing-contact screen. That screen
     * receives only the context and workflow, so the skip flag, message and token are dropped.
     */
    public static Fragment createTwoFactorFragment(UserContext userContext, ArrayList<TwoFactorDeliveryMethod> deliveryMethods, boolean isCanSkip, TwoFactorWorkflow workflow, String message, String token) {
        if (deliveryMethods.size() > 1) {
            // The delivery selection screen uses the Login workflow instead of LoginWithoutDeliverySelection.
            if (workflow == TwoFactorWorkflow.LoginWithoutDeliverySelection) {
                workflow = TwoFactorWorkflow.Login;
            }
            return TwoFactorDeliverySelectionFragment.newInstance(userContext, isCanSkip, workflow, message, token);
        } else if (deliveryMethods.size() == 1) {
            // With a single delivery method, the login workflow goes straight to code entry without delivery selection.
            if (workflow == TwoFactorWorkflow.Login) {
                workflow = TwoFactorWorkflow.LoginWithoutDeliverySelection;
            }
            return TwoFactorCodeEntryFragment.newInstance(userContext, deliveryMethods.get(0), isCanSkip, workflow, message, token);
        } else {
            return MissingContactInfoFragment.newInstance(userContext, workflow);
        }
    }

    /**
     * Returns false when the context, user or organization is null. Otherwise it needs
     * AddressChange plus either the organization lacking persistent questionnaires or the user
     * holding EditPersonalInformation. With AddressChange, the feature supported and no
     * EditPersonalInformation, the result is false.
     */
    public static boolean canEditPersonalInfo(UserContext userContext) {
        boolean canEditPersonalInfo = false;
        if (userContext != null && userContext.getUser() != null && userContext.getOrganization() != null) {
            IPEUser user = userContext.getUser();
            IPEOrganization organization = userContext.getOrganization();
            boolean hasAddressChange = user.hasSecurityPoint("AddressChange");
            boolean doesNotSupportPersistentQuestionnaries = !organization.supportsFeature(SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES);
            boolean hasEditPersonalInfoSecurityPoint = user.hasSecurityPoint("EditPersonalInformation");
            canEditPersonalInfo = hasAddressChange && (doesNotSupportPersistentQuestionnaries || hasEditPersonalInfoSecurityPoint);
        }
        return canEditPersonalInfo;
    }
}
