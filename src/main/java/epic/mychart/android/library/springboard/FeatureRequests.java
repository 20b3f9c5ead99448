package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods for interacting with the FDI API.
 */
public final class FeatureRequests
{
    /**
     * loads the custom features.
     * @param callback callback for loading the custom features.
     */
    static void loadCustomFeatures(final FeatureListCallback callback)
    {
        // Execute web service call
        CustomAsyncTask<String> getFeaturesTask = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse errorResponse)
            {
                // The callback is optional; with null the request still runs and its result is
                // discarded.
                if (callback != null)
                {
                    callback.onFailGetCustomFeatures(errorResponse);
                }
            }

            @Override
            public void onSuccess(String response)
            {
                // Only items that pass isValid reach the callback; invalid entries are dropped
                // here rather than by the caller.
                ServerListResult<CustomFeature> result = XmlUtils.parseList(response, "Feature", CustomFeature.class);
                // Walks the list backwards so that removing an item does not shift the indexes
                // still to be visited.
                for (int i = result.getItems().size() - 1; i >= 0; i--)
                {
                    if (!result.getItems().get(i).isValid())
                    {
                        result.getItems().remove(i);
                    }
                }

                if (callback != null)
                {
                    callback.onGetCustomFeatures(result);
                }
            }
        });

        // An empty locale code is replaced with "default" so the request always carries a language
        // segment.
        String lang = LocaleUtil.getLocaleCode();
        if (StringUtilities.isEmpty(lang))
        {
            lang = "default";
        }

        getFeaturesTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // The platform name and language are passed as path parameters, in that order.
        getFeaturesTask.getWithParams("customFeatures", -1, new String[]{"Android", lang});
    }

    /**
     * Loads the list of custom links, and sends the result to the callback.
     */
    public static void loadCustomLinks(final FeatureLinkCallback callback)
    {
        // Parse the XML response
        CustomAsyncTask<String> getLinksTask = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse errorResponse)
            {
                if (callback != null)
                {
                    callback.onFailGetCustomLinks(errorResponse);
                }
            }

            @Override
            public void onSuccess(String response)
            {
                // Unlike custom features, links are passed on without an isValid filter.
                ServerListResult<CustomFeature> result = XmlUtils.parseList(response, "Link", CustomFeature.class);

                if (callback != null)
                {
                    callback.onGetCustomLinks(result);
                }
            }
        });

        String lang = LocaleUtil.getLocaleCode();
        if (StringUtilities.isEmpty(lang))
        {
            lang = "default";
        }

        // Links use a newer service namespace than features, so the two calls are not
        // interchangeable.
        getLinksTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        getLinksTask.getWithParams("customLinks", -1, new String[]{"Android", lang});
    }

    /**
     * Requests an extensible link for the given feature
     *
     * @param feature The feature that was tapped, which contains the FDI or link information
     */
    static void requestExtensibleLink(final Context context, final CustomFeature feature, final ExtensibleLinkCallback callback, final List<FeatureItem> contextDict, OrganizationInfo organizationInfo)
    {
        // Uses whichever patient is current in the session at the time of the tap.
        PatientAccess currentPatientAccess = Session.getCurrentPatientAccess();
        createExtensibleLinkTask(context, currentPatientAccess, feature, contextDict, callback, organizationInfo);
    }

    /**
     * Creates an asynchronous task to load the extensible link for the given feature
     *
     * @param context Application context if the link needs the current context.
     * @param patientAccess Patient that owns the link
     * @param feature Link to be requested from the web service.
     * @param callback Callback to be triggered when the link is obtained
     */
    public static AsyncTask createExtensibleLinkTask(final Context context, final IWPPatient patientAccess, final CustomFeature feature, final List<FeatureItem> contextDict,
                                                     final ExtensibleLinkCallback callback, OrganizationInfo organizationInfo)
    {
        // Parse the XML response
        CustomAsyncTask<String> getExtensibleLinkTask = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse errorResponse)
            {
                if (callback != null)
                {
                    callback.onFailGetExtensibleLink(errorResponse);
                }
            }

            @Override
            public void onSuccess(String response)
            {
                if (callback != null)
                {
                    // The response is parsed only when someone is listening for it.
                    GetExtensibleLinkResponse result = XmlUtils.parseObject(response, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
                    // A response without a URL is treated as a failure, reported with an empty
                    // ServerResponse.
                    if (!StringUtilities.isEmpty(result.getUrl()))
                    {
                        callback.onGetExtensibleLink(result);
                    }
                    else
                    {
                        callback.onFailGetExtensibleLink(new ServerResponse());
                    }
                }
            }
        });

        getExtensibleLinkTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try
        {
            // A patient not found in the session gives -1, which is both prefixed to the path and
            // passed as the patient index.
            int patientUserID = Session.indexOfPatient(patientAccess);
            String getExtensibleLinkEndpoint = "Extensibility/GetExtensibleLink";
            if (patientUserID == -1)
            {
                // For example, the endpoint becomes "-1/Extensibility/GetExtensibleLink" when the
                // patient is not in the session.
                getExtensibleLinkEndpoint = "-1/" + getExtensibleLinkEndpoint;
            }
            // The request body is built before posting, so a writer failure skips the post and
            // reports through the catch below.
            getExtensibleLinkTask.postWithTimeout(getExtensibleLinkEndpoint, buildExtensibleLinkRequest(context, feature, contextDict, organizationInfo), patientUserID);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onFailGetExtensibleLink(new ServerResponse(e));
            }
        }

        // The task is returned even when building the request failed, so callers may receive a
        // task that never posted.
        return getExtensibleLinkTask;
    }

    /**
     * Creates an authorized uri using the SelectedContext
     *
     * @param context Application's context.
     * @param patientAccess Account of the patient to retrieve the appropriate url for.
     * @param feature The feature to request the link for
     * @param selectedContext A map with the user selections for context
     * @param callback Callback to call when the authorized uri is fetched.
     */
    public static AsyncTask requestExtensibleLinkWithContext(final Context context, final IWPPatient patientAccess, final CustomFeature feature, final Map<String, String> selectedContext, final ExtensibleLinkCallback callback, OrganizationInfo organizationInfo)
    {
        // A null or empty selection sends an empty ContextDictionary element rather than omitting
        // it.
        List<FeatureItem> contextDict = null;
        if (selectedContext != null && !selectedContext.isEmpty())
        {
            contextDict = new ArrayList<>();
            for (Map.Entry<String, String> selectedEntry : selectedContext.entrySet())
            {
                // Every selected entry is sent with type "1"; the map key becomes the name and its
                // value the value.
                contextDict.add(new FeatureItem("1", selectedEntry.getKey(), selectedEntry.getValue()));
            }
        }

        return createExtensibleLinkTask(context, patientAccess, feature, contextDict, callback, organizationInfo);
    }

    private static String toHexColor(int color)
    {
        // Drops the alpha byte and pads to six hex digits; for example 0xFF1A2B3C becomes
        // "#1A2B3C" and 0x000000FF becomes "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Constructs an XML IWPWebservice request for the GetExtensibleLink method.
     * @param feature The feature that was tapped, which contains the FDI or link information
     * @return The generated XML request
     * @throws IOException When XMLWriter fails to startDocument
     */
    private static String buildExtensibleLinkRequest(Context context, CustomFeature feature, List<FeatureItem> contextDict, final OrganizationInfo organizationInfo)
            throws IOException
    {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);

        writer.startDocument();

        writer.startDefaultTag("GetExtensibleLinkRequest"); {
            writer.writeElement("fdiID", feature.getFdiId());
            writer.writeElement("fdiIDType", "");
            writer.writeElement("serverUniqueID", "");
            // ContextDictionary is always written, even with no items, so the element is present
            // in every request.
            writer.startDefaultTag("ContextDictionary");
            if (contextDict != null)
            {
                for(FeatureItem field : contextDict)
                {
                    writer.startDefaultTag("ContextItem"); {
                        writer.writeElement("Type", field.getType());
                        writer.writeElement("Name", field.getName());
                        writer.writeElement("Value", field.getValue());
                    } writer.endDefaultTag("ContextItem");
                }
            }

            writer.endDefaultTag("ContextDictionary");

            // IsExternal and OrgID are written together, and only for an external organization
            // that has an ID.
            if(organizationInfo != null && organizationInfo.getExternal() && organizationInfo.getOrganizationId() != null)
            {
                writer.writeElement("IsExternal", "true");
                writer.writeElement("OrgID", organizationInfo.getOrganizationId());
            }

            // This element is always written, as "true" or "false".
            writer.writeElement("FDIIDEncrypted", Boolean.toString(feature.isFdiRequired()));
            if (!StringUtilities.isEmpty(feature.getFdiSubtitle()))
            {
                writer.writeElement("NowEncounterCSN", feature.getFdiSubtitle());
            }

            if(!StringUtilities.isEmpty(feature.getFdiFooter()))
            {
                writer.writeElement("NowEncounterUCI", feature.getFdiFooter());
            }

            if (!StringUtilities.isEmpty(feature.getFdiName()))
            {
                writer.writeElement("DocumentID", feature.getFdiName());
            }

            if (!StringUtilities.isEmpty(feature.getFdiExtra()))
            {
                writer.writeElement("ltkID", feature.getFdiExtra());
            }

            // Add branding information if available
            IPETheme theme = ContextProvider.getTheme();
            // Branding is sent only when both a theme and a context are available; otherwise the
            // whole SmartStyleProperties block is left out.
            if (theme != null && context != null) {
                writer.startDefaultTag("SmartStyleProperties");

                writer.writeElement("ColorBackground", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR)));

                writer.writeElement("ColorError", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR)));

                // Highlight and success share the positive background color.
                writer.writeElement("ColorHighlight", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR)));

                writer.writeElement("ColorModalBackdrop", "#ffffff");

                writer.writeElement("ColorSuccess", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR)));

                writer.writeElement("ColorText", "#000000");

                writer.writeElement("DimBorderRadius", "6px");

                writer.writeElement("DimFontSize", "17px");

                writer.writeElement("DimSpacingSize", "8px");

                writer.writeElement("FontFamilyBody", "Source Sans Pro, Roboto");

                writer.writeElement("FontFamilyHeading", "Source Sans Pro, Roboto");

                writer.endDefaultTag("SmartStyleProperties");
            }
        } writer.endDefaultTag("GetExtensibleLinkRequest");

        writer.endDocument();

        return writer.toString();
    }

    /**
     * Raised on feature loading events
     */
    interface FeatureListCallback
    {
        /**
         * Called on success with invalid features already removed.
         */
        void onGetCustomFeatures(ServerListResult<CustomFeature> getCustomFeaturesResponse);
        void onFailGetCustomFeatures(ServerResponse errorResponse);
    }

    /**
     * Provides a way for the caller to be notified when the web service provides an extensible link
     */
    public interface ExtensibleLinkCallback
    {
        /**
         * Called only when the response carries a non-empty URL.
         */
        void onGetExtensibleLink(GetExtensibleLinkResponse response);
        void onFailGetExtensibleLink(ServerResponse errorResponse);
    }

    /**
     * Provides a way for the caller to be notified when the web service provides a link
     */
    public interface FeatureLinkCallback
    {
        void onGetCustomLinks(ServerListResult<CustomFeature> getCustomFeaturesResponse);
        void onFailGetCustomLinks(ServerResponse errorResponse);
    }

}
