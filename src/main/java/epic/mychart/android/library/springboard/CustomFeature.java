package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model of a feature on MyChart
 */
public class CustomFeature extends BaseSpringboardItem implements IParcelable, PatientSpringboardItem, ImageRequest {
    public static final Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>() {
        @Override
        public CustomFeature createFromParcel(Parcel source) {
            return new CustomFeature(source);
        }

        @Override
        public CustomFeature[] newArray(int size) {
            return new CustomFeature[size];
        }
    };

    @Nullable
    private Bitmap bitmap = null;

    private WPFeatureType featureType;
    /**
     * The image of the feature that is displayed on the springboard
     */
    @Nullable private Drawable icon;
    /**
     * The url to the feature
     */
    @Nullable private String url;
    /**
     * The package name for creating the app the intent
     */
    @Nullable private String packageName;
    /**
     * The activity name for creating the app the intent
     */
    @Nullable private String className;
    /**
     * The list of security points
     */
    private final ArrayList<String> securityPoints;
    /**
     * Allowed hosts for white listiing
     */
    @NonNull private ArrayList<String> allowedHosts;
    /**
     * The type that is called after an API call
     */
    private WPFeatureType resolvedType;
    /**
     * Controls how a web link is launched
     */
    private GetExtensibleLinkResponse.LaunchMode launchMode;
    /**
     * Contains the parameters that need to be added to an app's intent
     */
    @NonNull private HashMap<String, String> extras;
    /**
     * The app store url
     */
    private String appStoreUrl;

    //region Attributes sent from the server
    private int imageVersion;
    /**
     * The URL for the image of the feature that is displayed on the springboard
     */
    private String imageUrl;
    /**
     * The details
     */
    private String details;
    /**
     * The image label
     */
    private String imageLabel;

    private String webMode;

    private BaseFeatureType activity;

    /**
     * Tracking flag for features that are marked as hidden
     */
    private boolean hidden;
    //endregion

    /**
     * Id of an FDI feature
     */
    private String fdiId;
    /**
     * True if this feature is required, and false if it's optional
     */
    private boolean fdiRequired;
    private String fdiName;
    private String fdiSubtitle;
    private String fdiFooter;
    private String fdiExtra;


    /**
     * Constructor used by CREATOR
     * @param in Parcel to deserialize
     */
    protected CustomFeature(Parcel in) {
        super(in);
        url = in.readString();
        String temp = in.readString();
        // featureType, resolvedType and launchMode are parcelled by enum name, so renaming a
        // constant breaks restoring parcels written before the rename; valueOf throws if the name
        // is unknown.
        featureType = WPFeatureType.valueOf(WPFeatureType.class,temp);
        packageName = in.readString();
        className = in.readString();
        securityPoints = in.createStringArrayList();
        allowedHosts = in.createStringArrayList();

        imageVersion = in.readInt();
        imageUrl = in.readString();
        details = in.readString();
        imageLabel = in.readString();
        webMode = in.readString();
        temp = in.readString();
        // writeToParcel writes an empty string when activity is null, and this check turns that
        // empty string back into a null activity instead of letting valueOf throw.
        if(!StringUtils.isBlank(temp)) {
            activity = BaseFeatureType.valueOf(BaseFeatureType.class, temp);
        }
        hidden = in.readByte() != 0;
        fdiId = in.readString();
        // fdiRequired travels as a one-element boolean array, so the array read here must have
        // length 1 to match the array written.
        boolean[] requiredArray = new boolean[1];
        in.readBooleanArray(requiredArray);
        fdiRequired = requiredArray[0];

        resolvedType = WPFeatureType.valueOf(WPFeatureType.class,in.readString());
        temp = in.readString();
        // writeToParcel writes an empty string when launchMode is null, for example after a link
        // response without a launch mode, and this check turns it back into a null launchMode.
        if(!StringUtils.isBlank(temp)) {
            launchMode = GetExtensibleLinkResponse.LaunchMode.valueOf(GetExtensibleLinkResponse.LaunchMode.class, temp);
        }
        // The unchecked cast holds because writeToParcel always writes the extras HashMap of
        // strings in this position.
        extras = (HashMap<String, String>) in.readSerializable();
        fdiName = in.readString();
        fdiSubtitle = in.readString();
        fdiFooter = in.readString();
        appStoreUrl = in.readString();
        fdiExtra = in.readString();
    }

    /**
     * Creates an empty feature
     */
    public CustomFeature() {
        // The empty feature starts as UNKNOWN with an Internal launch mode and empty collections,
        // so the parcel writer can call name() on every enum field and the hosts and extras lists
        // are never null.
        super("", 0);
        featureType = WPFeatureType.UNKNOWN;
        this.icon = null;
        this.packageName = "";
        this.className = "";
        this.securityPoints = new ArrayList<>(0);
        this.allowedHosts = new ArrayList<>(0);

        extras = new HashMap<>();
        resolvedType = WPFeatureType.UNKNOWN;

        launchMode = GetExtensibleLinkResponse.LaunchMode.Internal;
    }

    /**
     * Looks up the standard feature type for an activity name.
     * @param activityName lowercase activity name
     * @return the matching type, or null if there is none
     */
    @Nullable private static BaseFeatureType findActivityType(final String activityName) {
        if (!StringUtils.isBlank(activityName)) {
            BaseFeatureType actType = BaseFeatureType.getAllCustomFeatureMap().get(activityName);
            if (actType != null) {
                return actType;
            }
        }
        return null;
    }

    public boolean isFdiRequired() {
        return fdiRequired;
    }

    public String getFdiId() {
        return fdiId;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    String getFdiExtra() {
        return fdiExtra;
    }

    String getFdiFooter() {
        return fdiFooter;
    }

    /**
     * Sets the url of the feature.
     * @param url http, https, mychart URL
     */
    public void setUrl(@NonNull String url) {
        this.url = url;
    }

    /**
     * String for the return value.
     */
    @Nullable
    public String getFdiName() {
        return fdiName;
    }

    String getFdiSubtitle() {
        return fdiSubtitle;
    }

    //region get methods
    /**
     * Getter for image label Attribute
     * @return image label String
     */
    @Nullable
    public String getImageLabel() {
        return imageLabel;
    }

    public WPFeatureType getFeatureType() {
        return featureType;
    }

    /**
     * Create a simple FDI CustomFeature.
     * @param fdiId Id for FDI feature
     * @param fdiRequired Is feature required
     * @return CustomFeature with only the FDI id and required flag set
     */
    public static CustomFeature createSimple(@NonNull final String fdiId, final boolean fdiRequired) {
        return createWithParams(fdiId, fdiRequired, null, null, null);
    }

    /**
     * Returns a new list, never the caller's list, and an empty list for null or empty input.
     * Branded apps keep every feature; all other apps drop INTERNAL features.
     */
    static List<CustomFeature> filterVisible(@Nullable final List<CustomFeature> features) {
        if (features == null || features.isEmpty()) {
            return new ArrayList<>();
        }
        if (MyChartManager.isBrandedApp()) {
            return new ArrayList<>(features);
        }

        final List<CustomFeature> filteredFeatures = new ArrayList<>();
        for (CustomFeature feature : features) {
            if (feature.getFeatureType() != epic.mychart.android.library.springboard.CustomFeature.WPFeatureType.INTERNAL) {
                filteredFeatures.add(feature);
            }
        }
        return filteredFeatures;
    }

    /**
     * Create an FDI CustomFeature.
     * @param fdiId         Id for FDI feature.
     * @param fdiRequired   Is feature required.
     * @param fdiName       Name of the feature.
     * @param fdiSubtitle   Subtitle of the feature.
     * @param fdiFooter     Footer of the feature.
     * @return              CustomFeature with only the FDI fields set.
     */
    public static CustomFeature createWithParams(@NonNull final String fdiId,
                                                 final boolean fdiRequired,
                                                 @Nullable final String fdiName,
                                                 @Nullable final String fdiSubtitle,
                                                 @Nullable final String fdiFooter) {
        return createFdi(fdiId, fdiRequired, fdiName, fdiSubtitle, fdiFooter, null);
    }

    /**
     * Builds an FDI feature on top of the empty constructor, so packageName and className stay ""
     * and resolvedType stays UNKNOWN until a link is resolved.
     */
    public static CustomFeature createFdi(@NonNull final String fdiId,
                                          final boolean fdiRequired,
                                          @Nullable final String fdiName,
                                          @Nullable final String fdiSubtitle,
                                          @Nullable final String fdiFooter,
                                          @Nullable final String fdiExtra) {
        CustomFeature model = new CustomFeature();
        model.fdiId = fdiId;
        model.fdiRequired = fdiRequired;
        model.featureType = WPFeatureType.FDI;
        model.fdiName = fdiName;
        model.fdiSubtitle = fdiSubtitle;
        model.fdiFooter = fdiFooter;
        model.fdiExtra = fdiExtra;
        return model;
    }

    //endregion

    //region set methods
    /**
     * Set image url attribute
     * @param url image url
     */
    private void setImageUrl(String url) {
        this.imageUrl = url;
    }

    /**
     * Set image version attribute
     * @param version image version number.
     */
    private void setImageVersion(int version) {
        this.imageVersion = version;
    }

    /**
     * Set package name attribute
     * @param name package name
     */
    private void setPackageName(String name) {
        this.packageName = name;
    }

    public void setFdiIdAndRequired(@Nullable String fdiId, boolean fdiRequired) {
        this.fdiId = fdiId;
        this.fdiRequired = fdiRequired;
    }

    public void setBitmap(@Nullable Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    void setLaunchMode(GetExtensibleLinkResponse.LaunchMode launchMode) {
        this.launchMode = launchMode;
    }

    private void setAppStoreUrl(String url) {
        appStoreUrl = url;
    }

    public void setFeatureType(WPFeatureType featureType) {
        this.featureType = featureType;
    }

    void setResolvedType(WPFeatureType type) {
        resolvedType = type;
    }
    //endregion

    //region add methods
    /**
     * Converts the string allowed hosts to arrays
     * @param rawAddStr separated hosts
     */
    private void addAllowedHosts(String rawAddStr){
        // Turns a comma list into hosts, dropping blank entries and trimming the rest; for example
        // "a.org, ,b.org" adds "a.org" and "b.org". A null string would throw.
        String[] items = rawAddStr.split(",");
        for(String item : items){
            if (!StringUtils.isBlank(item)){
                this.allowedHosts.add(item.trim());
            }
        }
    }

    void addAllHosts(List<String> hosts) {
        allowedHosts.addAll(hosts);
    }
    //endregion

    /**
     * Adds a security point.
     * @param rawAddStr - raw string will be parsed into individual security points items
     */
    private void addSecurityPoints(String rawAddStr){
        String[] items = rawAddStr.split(",");
        for(String item : items){
            if (!StringUtils.isBlank(item)){
                this.securityPoints.add(item.trim());
            }
        }
    }

    public String getDetails() {
        return details;
    }

    /**
     * Getter for activity instance
     * @return activity instance
     */
    public BaseFeatureType getActivity() {
        return activity;
    }

    private boolean isExternalUrl(@Nullable final String linkedUrl){
        final String itemUrlLowercase = StringUtils.toLowerInvariant(linkedUrl);
        if (StringUtils.isBlank(itemUrlLowercase)){
            return false;
        }
        if (itemUrlLowercase.startsWith("http://") || itemUrlLowercase.startsWith("https://")) {
            return false;
        }
        //checks for a generic uri scheme (like "mychart://") and if found, will assume it is an external url
        return linkedUrl.matches("[a-zA-Z]([a-zA-Z]|\\d|\\+|-|\\.)*://.*");
    }

    /**
     * Open the custom item
     * @param currentActivity Activity this was clicked from
     * @param itemMask visible features etc.
     * @param selectedOrganization Current Organization
     */
    public void open(Activity currentActivity, List<FeatureItem> itemMask, final OrganizationInfo selectedOrganization) {
        openWithCallback(currentActivity, itemMask, selectedOrganization, null);
    }

    /**
     * Interface to define callback implementations for methods that start a custom feature.
     */
    public interface FeatureCallback {
        /**
        * Callback method called after the feature has been launched.
        */
        void onSuccess();

        /**
         * Callback method for when the feature was not launched.
         * @param serverError True if there was a server error that needs to be displayed to the
         * user, false otherwise.
         */
        void onResult(boolean serverError);
    }

    /**
     * Opens the custom item, with a callback supplied to signal when it actually has been opened.
     * @param currentActivity Activity this was clicked from.
     * @param itemMask Visible features etc.
     * @param selectedOrganization Current Organization.
     * @param callback Handles the callback implementations of the feature. Will handle displaying
     * error messages to the user as needed, as well as launching any intents.
     */
    public void openWithCallback(@NonNull final Activity currentActivity, final List<FeatureItem> itemMask,
                                 final OrganizationInfo selectedOrganization, final FeatureCallback callback) {
            openWithCallbackAndFlag(currentActivity, itemMask, selectedOrganization, callback, false);
    }

    /**
     * Opens the custom item, with a callback supplied to signal when it actually has been opened.
     * @param currentActivity Activity this was clicked from.
     * @param itemMask Visible features etc.
     * @param selectedOrganization Current Organization.
     * @param callback Handles the callback implementations of the feature. Will handle displaying
     * error messages to the user as needed, as well as launching any intents.
     * @param confirm Whether or not a prompt asking for confirmation on how to open the feature link should show
     */
    public void openWithCallbackAndFlag(@NonNull final Activity currentActivity, final List<FeatureItem> itemMask,
                                        final OrganizationInfo selectedOrganization, final FeatureCallback callback,
                                        final boolean confirm) {
        // The server resolves the feature into a concrete link first. The response then sets
        // resolvedType, the URL and the hosts, and createIntent reads those values.
        final epic.mychart.android.library.springboard.CustomFeature feature = this;
        FeatureRequests.requestExtensibleLink(currentActivity, this, new FeatureRequests.ExtensibleLinkCallback() {
            @Override
            public void onGetExtensibleLink(final GetExtensibleLinkResponse response) {
                final String urlString = response.getUrl();
                final String urlStringLower = StringUtilities.toLowerCaseSafe(urlString);
                // A response starting with "package=" names an app package, which parsePackageUrl
                // splits out; that method throws AssertionError if the string is malformed.
                if (urlStringLower.startsWith("package=")) {
                    feature.parsePackageUrl(urlString);
                } else if (isExternalUrl(urlString)) {
                    feature.setUrl(urlString);
                    feature.setAppStoreUrl(response.getAppStoreUrl());
                    feature.setResolvedType(WPFeatureType.APP);
                } else {
                    // The lowercased URL is used only to add its host to the allowed hosts, while
                    // the URL that is stored keeps its original case.
                    final String webUrl = WebUtil2.normalizeUrl(urlStringLower);
                    feature.setResolvedType(WPFeatureType.WEB);
                    feature.setLaunchMode(response.getLaunchMode());
                    feature.setUrl(WebUtil2.normalizeUrl(urlString));
                    feature.addAllHosts(response.getWhitelistedDomains());
                    feature.parseAllowedHosts(webUrl);
                }
                final Intent intent = feature.createIntent(currentActivity);
                // No prompt for FDI features that resolve to a web link launched internally
                boolean flipFlag = confirm;
                // The confirmation prompt is skipped only when an FDI feature resolves to a web
                // link that opens inside the app.
                if (flipFlag &&
                     feature.featureType == WPFeatureType.FDI &&
                     feature.resolvedType == WPFeatureType.WEB &&
                     feature.launchMode == GetExtensibleLinkResponse.LaunchMode.Internal) {
                    flipFlag = false;
                }
                // resolvedType is cleared right after the intent is built, so that any later open
                // has to resolve the link again.
                feature.resetResolvedType();
                if (intent != null) {
                    if (flipFlag && feature.featureType != WPFeatureType.INTERNAL) {
                        confirmAndLaunch(currentActivity, intent, feature, callback);
                    } else {
                        // setResultFlag follows whether a callback was given. A null intent is
                        // reported through onResult(true), the same result as a server failure.
                        boolean setResultFlag = callback != null;
                        feature.launchIntent(currentActivity, intent, setResultFlag);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            }

            @Override
            public void onFailGetExtensibleLink(ServerResponse response) {
                // With no callback the user is shown a toast here; with a callback, the callback
                // is responsible for showing the error.
                if (callback == null) {
                    Toast.makeText(currentActivity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                } else {
                    callback.onResult(true);
                }
            }

        }, itemMask, selectedOrganization);
    }

    private void confirmAndLaunch(@NonNull final Activity currentActivity, @NonNull final Intent intent,
                                  CustomFeature feature, final FeatureCallback callback) {
        // The dismiss listener also runs after the confirm button is pressed, so this flag stops
        // onResult(false) from firing after onSuccess.
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        MyChartWebViewFragment.showBrowserChoiceDialog(currentActivity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                confirmed.set(true);
                feature.launchIntent(currentActivity, intent, true);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null && !confirmed.get()) {
                    callback.onResult(false);
                }
            }
        });
    }

    private void launchIntent(final Activity currentActivity, final Intent intent, boolean setResultFlag) {
        if (currentActivity == null) {
            return;
        }
        // 423 is passed through to SessionUtil.launchFeatureIntent as is.
        SessionUtil.launchFeatureIntent(currentActivity, intent, getTitle(), false, 423, getFeatureType(), setResultFlag, appStoreUrl);
    }

    public void launchDirect(Activity callingActivity, Intent intent) {
        launchIntent(callingActivity, intent, false);
    }

    @Override
    public boolean isEligible(IWPPatient currentPatient) {
        // With no security points at all, every patient is eligible.
        if(securityPoints.isEmpty()){
            return true;
        }

        ArrayList<String> allowedPoints = new ArrayList<>();
        ArrayList<String> deniedPoints = new ArrayList<>();
        for (String item : this.securityPoints){
            // A point whose text contains "deny" in any case is a deny point; every other point is
            // an allow point.
            if (item.toLowerCase().contains("deny")){
                deniedPoints.add(item);
            }
            else {
                allowedPoints.add(item);
            }
        }
        //If there are no allowed points defined then userIsAllowed will return true.
        boolean userIsAllowed = allowedPoints.size() == 0;

        for(String item : allowedPoints){
            item = StringUtilities.toUpperCaseSafe(item);
            if (Session.hasPatientTag(item, currentPatient)){
                userIsAllowed = true;
                break;
            }
        }

        // Deny points are checked after allow points and win over them: a patient who matches any
        // deny tag is not eligible, even if an allow tag matched.
        for(String item : deniedPoints){
            item = StringUtilities.toUpperCaseSafe(item);
            if (Session.hasPatientTag(item, currentPatient)){
                userIsAllowed = false;
                break;
            }
        }
        return userIsAllowed;
    }

    @Nullable
    @Override
    public Intent createIntent(Context context) {
        Intent intent = null;
        // FDI and CONTEXTUAL_FDI features only get an intent once resolvedType is WEB or APP, so
        // before resolution, or after resetResolvedType, they return null.
        switch (featureType) {
            case WEB_MODE_JUMP:
                intent = buildWebModeIntent(context);
                break;

            case WEB:
                intent = buildWebIntent(context);
                break;

            case EPIC_HTTP_JUMP:
                // The title is appended to the link handed on, not to the stored url field.
                intent = DeepLinkManager.createIntentForFeature(context, DeepLinkManager.getFeatureType(url),
                        url + "&title=" + getTitle(), null);
                break;

            case APP:
                intent = buildAppIntent(context);
                break;

            case INTERNAL:
                try {
                    // INTERNAL features name a class in this app as packageName + "." + className.
                    // If no such class exists, the method returns null.
                    intent = new Intent(context, Class.forName(packageName + "." + className));
                } catch (ClassNotFoundException ignored) {
                    // do nothing
                }
                break;

            case FDI:
            case CONTEXTUAL_FDI:
                if (resolvedType == WPFeatureType.WEB) {
                    // NOTE: this changes based on the type of current call
                    intent = buildWebIntent(context);
                } else if (resolvedType == WPFeatureType.APP) {
                    intent = buildAppIntent(context);
                }

                break;
            case UNKNOWN:
                break;
        }
        return intent;
    }

    public boolean isValid() {
        // Every type except STANDARD needs both a title and an image URL to be valid.
        if (getFeatureType() != WPFeatureType.STANDARD && (StringUtils.isBlank(getTitle()) || StringUtils.isBlank(getImageUrl()))) {
            return false;
        }

        switch (featureType) {
            case WEB_MODE_JUMP:
                return !StringUtilities.isEmpty(webMode);
            case EPIC_HTTP_JUMP:
            case WEB:
                return !StringUtilities.isEmpty(url);
            case APP:
                // An APP feature is valid with either a package name or a non-web URL that has a
                // scheme.
                return (!StringUtilities.isEmpty(packageName) || isExternalUrl(url));
            case STANDARD:
                return activity != null;
            case FDI:
                return !StringUtilities.isEmpty(fdiId);
            case INTERNAL:
                return (!StringUtilities.isEmpty(packageName) && !StringUtilities.isEmpty(className));
            case UNKNOWN:
            default:
                return false;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    @Nullable
    public Drawable getIcon(Context context) {
        // The icon is built once and cached. A stored bitmap is used first; for APP features the
        // installed app's icon is the fallback, and any lookup error leaves the icon null.
        if(icon == null) {
            PackageManager pm = context.getPackageManager();
            if(bitmap != null){
                icon = new BitmapDrawable(context.getResources(), this.bitmap);
            }
            if(icon == null && featureType == WPFeatureType.APP) {
                try {
                    icon = pm.getApplicationIcon(this.packageName);
                }catch (Exception ignored){}
            }
        }
        return icon;
    }

    /**
     * Parse activity xml
     * @param pullParser set up and ready to parse
     * @param rootItemName tag name for start tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void readFromXml(XmlPullParser pullParser, String rootItemName) throws XmlPullParserException, IOException {
        int eventType = pullParser.next();
        // Tag names are lowercased before matching, so XML tags match in any case. Integer.valueOf
        // throws NumberFormatException on non-numeric text in type, alert or imageversion.
        while (XmlUtils.shouldContinue(pullParser, eventType, rootItemName)) {
            String name = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(pullParser));
            switch (name) {
                case "name":
                case "featurename":
                    setTitle(pullParser.nextText().trim());
                    break;

                case "imageurl":
                case "featureimage":
                    setImageUrl(pullParser.nextText().trim());
                    break;

                case "imageversion":
                    String imageVersion = pullParser.nextText().trim();
                    // An empty imageversion is treated as version 0 instead of failing to parse.
                    if(StringUtilities.isEmpty(imageVersion)){
                        imageVersion = "0";
                    }
                    int version = Integer.valueOf(imageVersion);
                    setImageVersion(version);
                    break;

                case "uri":
                    this.setUrl(pullParser.nextText().trim());
                    break;

                case "type":
                    // The type tag is only applied while the type is still UNKNOWN, so a type
                    // already set, such as STANDARD forced by a hide tag read earlier, is kept.
                    if (this.featureType == WPFeatureType.UNKNOWN) {
                        WPFeatureType enumeratedType = WPFeatureType.getEnum(Integer.valueOf(pullParser.nextText().trim()));
                        setFeatureType(enumeratedType);
                    }
                    break;

                case "classname":
                    this.className = pullParser.nextText().trim();
                    break;

                case "package":
                    setPackageName(pullParser.nextText().trim());
                    break;

                case "alert":
                    this.setSortOrder(Integer.valueOf(pullParser.nextText().trim()));
                    break;

                case "securitypoints":
                    addSecurityPoints(pullParser.nextText().trim());
                    break;

                case "allowedhosts":
                    addAllowedHosts(pullParser.nextText().trim());
                    break;

                case "activity":
                    String activityType = pullParser.nextText().trim();
                    if(!activityType.isEmpty()) {
                        activityType = StringUtilities.toLowerCaseSafe(activityType);
                        this.activity = CustomFeature.findActivityType(activityType);
                    }
                    break;

                case "hide":
                    // Only the exact text "1" marks a feature hidden, and a hidden feature becomes
                    // STANDARD so it is judged valid by its activity alone.
                    hidden = pullParser.nextText().trim().equals("1");
                    if(hidden){
                        // hidden features are forced to the standard type
                        featureType = WPFeatureType.STANDARD;
                    }
                    break;
                case "fdiid":
                    this.fdiId = pullParser.nextText().trim();
                    break;

                case "details":
                    details = pullParser.nextText().trim();
                    break;

                case "imagelabel":
                    imageLabel = pullParser.nextText().trim();
                    break;

                case "webmode":
                    webMode = pullParser.nextText().trim();
                    break;

                case "appstoreurl":
                    appStoreUrl = pullParser.nextText().trim();
                    break;
            }

            eventType = pullParser.next();
        }
    }

    /**
     * The type of feature displayed on the springboard
     */
    public enum WPFeatureType {
        /**
         * An app feature
         */
        APP(0),
        /**
         * A web feature
         */
        WEB(1),
        /**
         * A standard feature found inside of every app
         */
        STANDARD(2),
        /**
         * An internal feature for wp
         */
        INTERNAL(3),
        /**
         * A feature identified by an FDI id.
         */
        FDI(4),
        /**
         * A contextual FDI feature.
         */
        CONTEXTUAL_FDI(5),
        /**
         * Opens web with the specified mode.
         */
        WEB_MODE_JUMP(6),
        /**
         * An HTTP link opened through the deep link handling, with the feature title appended.
         */
        EPIC_HTTP_JUMP(7),

        /**
         * Not available
         */
        UNKNOWN(-1);

        private int mValue;

        WPFeatureType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Unmatched codes map to UNKNOWN instead of throwing; for example getEnum(9) returns
         * UNKNOWN.
         */
        public static WPFeatureType getEnum(int value) {
            for (WPFeatureType type : WPFeatureType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return WPFeatureType.UNKNOWN;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(featureType.name());
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeStringList(securityPoints);
        dest.writeStringList(allowedHosts);
        dest.writeInt(imageVersion);
        dest.writeString(imageUrl);
        dest.writeString(details);
        dest.writeString(imageLabel);
        dest.writeString(webMode);
        if(activity != null) {
            dest.writeString(activity.name());
        }else{
            //Do not write a null values into the parcel
            dest.writeString("");
        }
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(fdiId);
        dest.writeBooleanArray(new boolean[]{fdiRequired});

        dest.writeString(resolvedType.name());
        dest.writeString(launchMode == null ? "" : launchMode.name());
        dest.writeSerializable(extras);
        dest.writeString(fdiName);
        dest.writeString(fdiSubtitle);
        dest.writeString(fdiFooter);
        dest.writeString(appStoreUrl);
        dest.writeString(fdiExtra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void parseAllowedHosts(String urlString) {
        WebUtil2.addHost(urlString, allowedHosts);
    }

    void resetResolvedType() {
        resolvedType = WPFeatureType.UNKNOWN;
    }

    private Intent buildAppIntent(Context context) {
        Intent intent;
        // When a package name is present it wins, and the parsed extras are added to the package
        // intent; otherwise the URL is opened with ACTION_VIEW.
        if (!StringUtils.isBlank(packageName)) {
            intent = SessionUtil.createPackageIntent(context, packageName, className);
            for (Map.Entry<String, String> parm : extras.entrySet()) {
                intent.putExtra(parm.getKey(), parm.getValue());
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        return intent;
    }

    /**
     * The expected form is "package=P[&class=C][&k=v...]"; for example "package=a.b&class=X&id=5"
     * gives package a.b, class X and the extra id=5. className and extras are reset before
     * parsing, so nothing from an earlier link is left over.
     */
    void parsePackageUrl(String urlString) {
        className = "";
        extras.clear();
        if (StringUtils.isBlank(urlString)) {
            throw new AssertionError("Invalid URL as a package.");
        }
        String[] parts = urlString.split("&");
        if (parts.length == 0) {
            throw new AssertionError("The Package is missing in the URL.");
        }
        String[] pair = parts[0].split("=");
        if (pair.length != 2 || !StringUtilities.toLowerCaseSafe(pair[0]).equals("package")) {
            throw new AssertionError("The URL for package is not in a correct format.");
        }
        packageName = pair[1];
        resolvedType = WPFeatureType.APP;

        if (parts.length == 1) {
            return;
        }
        int pos = 1;
        //parse Class
        if (StringUtilities.toLowerCaseSafe(parts[pos]).startsWith("class=")) {
            pair = parts[pos++].split("=");
            if (pair.length != 2) {
                throw new AssertionError("The URL for package is not in a correct format.");
            }
            className = pair[1];
        }
        //Addition key/pairs
        for (int i = pos; i < parts.length; i++) {
            pair = parts[i].split("=");
            if (pair.length == 2) {
                extras.put(pair[0], pair[1]);
            }
        }
    }

    private Intent buildWebIntent(Context context) {
        Intent intent;
        // External and Popup links open in an outside app in a new task. All other launch modes
        // open in the app's own titled web view, limited to the allowed hosts.
        if (launchMode == GetExtensibleLinkResponse.LaunchMode.External || launchMode == GetExtensibleLinkResponse.LaunchMode.Popup) {
            intent = IntentUtil.createViewIntent(this.url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = TitledWebViewActivity.createIntent(context, url, allowedHosts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    private Intent buildWebModeIntent(Context context) {
        // Will return to web and send the mode as a parameter
        return CustomWebModeJumpActivity.createLaunchIntent(context, getTitle(), webMode);
    }

}
