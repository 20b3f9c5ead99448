/*
 * One explore-more entry. Gson fills its title, body, icon key, two link targets with labels, two
 * encrypted ids and audit extras. It feeds FeedActionButtonsControl through FeedActionSource,
 * offering a primary and a secondary redirect action and no third.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ExploreMoreItem implements FeedActionButtonsControl.FeedActionSource {

    @SerializedName("TitleDisplayText")
    private String titleDisplayText;

    @SerializedName("BodyDisplayText")
    private String bodyDisplayText;

    @SerializedName("IconKey")
    private String iconKey;

    /**
     * The four link fields are protected while the rest are private, so subclasses and classes in
     * this package can read or set them directly.
     */
    @SerializedName("PrimaryUri")
    protected String primaryUri;

    @SerializedName("PrimaryUriDisplayText")
    protected String primaryUriDisplayText;

    @SerializedName("SecondaryUri")
    protected String secondaryUri;

    @SerializedName("SecondaryUriDisplayText")
    protected String secondaryUriDisplayText;

    @SerializedName("EncryptedLppId")
    private String encryptedLppId;

    @SerializedName("EncryptedCctId")
    private String encryptedCctId;

    /**
     * Extra key/value pairs for auditing; the getter hands the map back as is, so it is null when
     * the key is missing from the payload.
     */
    @SerializedName("ActionAuditExtras")
    private Map<String, String> actionAuditExtras;

    public Map<String, String> getActionAuditExtras() {
        return actionAuditExtras;
    }

    public String getBodyDisplayText() {
        return bodyDisplayText;
    }

    public String getEncryptedCctId() {
        return encryptedCctId;
    }

    public String getEncryptedLppId() {
        return encryptedLppId;
    }

    public String getIconKey() {
        return iconKey;
    }

    public String getTitleDisplayText() {
        return titleDisplayText;
    }

    @Override
    public Action getPrimaryAction() {
        return new Action(primaryUri, primaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getSecondaryAction() {
        return new Action(secondaryUri, secondaryUriDisplayText, Action.ActionUriType.REDIRECT);
    }

    @Override
    public Action getTertiaryAction() {
        return null;
    }
}
