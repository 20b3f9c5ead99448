/*
 * Holds the display texts for one surgical procedure: its name, a surgeon line and subtitle built
 * from the first provider, and that provider's image when it can be shown. Everything is set once
 * in the constructor. The getters resolve a DisplayText with a Context and return null for any
 * text that was never set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.sharedmodel.Provider;

public class SurgicalProcedureViewModel {
    private DisplayText surgeonText;
    private DisplayText subtitleText;
    private DisplayText nameText;
    private ProviderImageRequest providerImage;

    public SurgicalProcedureViewModel(SurgicalProcedure surgicalProcedure) {
        setNameText(new DisplayText.StaticText(surgicalProcedure.getName()));

        // Only the first provider is used; when it is missing or its name is empty, the surgeon
        // text, subtitle and image all stay null.
        Provider procedureProvider = surgicalProcedure.getFirstProvider();
        String procedureProviderName = procedureProvider == null ? null : procedureProvider.getName();
        if (!StringUtils.isNullOrEmpty(procedureProviderName)) {
            setSurgeonText(new DisplayText.ExternalBanner(R.string.wp_appointment_primary_surgeon_for_procedure, procedureProviderName));
            setSubtitleText(new DisplayText.StaticText(procedureProviderName));
            if (ProviderImageView.canShowImage(procedureProvider)) {
                // The provider object itself is passed as the image request, so Provider must be
                // assignable to ProviderImageRequest.
                setProviderImage(procedureProvider);
            }
        }
    }

    /**
     * Resolved only when asked, because the ExternalBanner text needs a Context to read its string
     * resource.
     */
    public String getSurgeonText(Context context) {
        return surgeonText == null ? null : surgeonText.getString(context);
    }

    public void setSurgeonText(DisplayText surgeonText) {
        this.surgeonText = surgeonText;
    }

    public String getNameText(Context context) {
        return nameText == null ? null : nameText.getString(context);
    }

    public void setNameText(DisplayText nameText) {
        this.nameText = nameText;
    }

    public ProviderImageRequest getProviderImage() {
        return providerImage;
    }

    public void setProviderImage(ProviderImageRequest providerImage) {
        this.providerImage = providerImage;
    }

    public String getSubtitleText(Context context) {
        return subtitleText == null ? null : subtitleText.getString(context);
    }

    public void setSubtitleText(DisplayText subtitleText) {
        this.subtitleText = subtitleText;
    }
}
