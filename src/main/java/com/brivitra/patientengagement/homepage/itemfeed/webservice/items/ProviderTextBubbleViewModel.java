package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The data of a ProviderTextBubbleControl: a message preview in a speech bubble, with the
 * sender's name and picture. Options a cell does not use are given as -1, null or false.
 */
public class ProviderTextBubbleViewModel {

    private final String messagePreview;
    private final boolean hasNoPreview;
    private final String personName;
    private final IProviderImageDataSource personImage;
    /**
     * -1 means the default bubble color. Other values are person color indexes.
     */
    private final int tabColor;
    private final String dateSentDisplayText;
    private final boolean isSenderMyChartUser;
    private final String senderWprId;
    private final PatientContext patientContext;

    /**
     * Every value is fixed here and stored as given, so getters can return null. Several
     * neighbouring parameters share a type (the preview and name Strings, the two booleans), so
     * swapping them still compiles.
     */
    public ProviderTextBubbleViewModel(String messagePreview, boolean hasNoPreview, String personName, IProviderImageDataSource personImage,
                                       int tabColor, String dateSentDisplayText, boolean isSenderMyChartUser, String senderWprId,
                                       PatientContext patientContext) {
        this.messagePreview = messagePreview;
        this.hasNoPreview = hasNoPreview;
        this.personName = personName;
        this.personImage = personImage;
        this.tabColor = tabColor;
        this.dateSentDisplayText = dateSentDisplayText;
        this.isSenderMyChartUser = isSenderMyChartUser;
        this.senderWprId = senderWprId;
        this.patientContext = patientContext;
    }

    public String getMessagePreview() {
        return messagePreview;
    }

    /**
     * @return Whether the preview is a placeholder (shown in italics) rather than message text
     */
    public boolean hasNoPreview() {
        return hasNoPreview;
    }

    public String getPersonName() {
        return personName;
    }

    public IProviderImageDataSource getPersonImage() {
        return personImage;
    }

    /**
     * @return The person color index of the bubble, or -1 for the default color
     */
    public int getTabColor() {
        return tabColor;
    }

    public String getDateSentDisplayText() {
        return dateSentDisplayText;
    }

    /**
     * @return Whether the sender is a MyChart user (a patient or proxy) rather than a provider
     */
    public boolean isSenderMyChartUser() {
        return isSenderMyChartUser;
    }

    public String getSenderWprId() {
        return senderWprId;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }
}
