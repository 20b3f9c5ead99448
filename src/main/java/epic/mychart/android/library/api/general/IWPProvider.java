package epic.mychart.android.library.api.general;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.Date;

/**
 * The contract provided to outside projects for interacting with provider-related features of this library.
 */
public interface IWPProvider extends IMessagingComponentAPI.IMessageProvider {
    /**
     * Gets the provider Id (the string that uniquely identifies this provider). This value may be encrypted and should be used as a "black box" value.
     * @return the provider Id value.
     */
    @Override
    String getId();

    /**
     * Determines whether the provider ID is encrypted.
     * @return true if the {@link #getId()} value is encrypted; otherwise, false.
     */
    @Override
    boolean isIdEncrypted();

    /**
     * Gets the name associated with this provider.
     * @return the name of this provider.
     */
    @Override
    String getName();

    /**
     * Gets the URL that points to a photo of this provider.
     * @return the URL that points to a photo of this provider.
     */
    @Override
    String getPhotoUrl();

    /**
     * Determines whether this provider is designated as a PCP/primary care provider. If so, {@link #getPcpType()} will provide more details.
     * @return true if this provider is designated as a PCP; otherwise, false.
     */
    @Override
    boolean isPcp();

    /**
     * Gets the PCP type for this provider, if any.
     * @return A String for the PCP type for this provider if type exists; otherwise, it returns null.
     */
    @Override
    String getPcpType();

    /**
     * Gets the date that the out-of-contact period for this provider ends, if known.
     * @return the date that the out-of-contact period for this provider ends, if known; otherwise, null.
     */
    @Override
    Date getOutOfContactEndDate();

    /**
     * Gets the organization for this provider
     * @return a PEOrganizationInfo object for this provider
     */
    @Override
    PEOrganizationInfo getPEOrganizationForMessage();
}
