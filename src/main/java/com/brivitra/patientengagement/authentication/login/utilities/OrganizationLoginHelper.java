package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.brivitra.patientengagement.authentication.login.models.Banner;
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.config.Feature2;
import com.brivitra.patientengagement.authentication.login.models.config.InfoBanner;
import com.brivitra.patientengagement.authentication.login.models.entries.BasicEntry;
import com.brivitra.patientengagement.authentication.login.models.entries.ImageEntry;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads an organization's login page data (branding from getLoginInformation, then the login
 * configuration file) into its OrganizationLogin, and keeps a cached copy of each organization
 * on the device so the login page can be drawn before the server answers.
 */
public class OrganizationLoginHelper {

    private static final String SHARED_PREFS_NAME = "OrganizationLoginCache";

    /**
     * The organizations shown on the login screen, in order; an organization's web server index
     * is its position here.
     */
    private static final List<String> sOrganizationIds = new ArrayList<>();

    /**
     * Notified each time an organization's data changes.
     */
    public interface OrgUpdateListener {
        void onOrgUpdated(OrganizationLogin organizationLogin);
    }

    private OrganizationLoginHelper() {
    }

    /**
     * Records the organizations shown on the login screen, in their order.
     */
    public static synchronized void setOrganizationIds(List<String> organizationIds) {
        // Replaced as a whole, so the indexes always follow the latest list shown.
        sOrganizationIds.clear();
        if (organizationIds != null) {
            sOrganizationIds.addAll(organizationIds);
        }
    }

    /**
     * @return The organization's position among the organizations shown on the login screen, or
     * -1 when it is not one of them (or has no phonebook entry)
     */
    public static synchronized int getOrgWebServerIndex(Context context, OrganizationLogin organizationLogin) {
        if (organizationLogin == null || organizationLogin.getPhonebookEntry() == null) {
            return -1;
        }
        // For example, with ids ["A", "B"], organization "B" gets index 1 and an unknown one gets
        // -1.
        return sOrganizationIds.indexOf(organizationLogin.getOrgId());
    }

    private static String getCacheKey(String orgId, String manualLoginServer) {
        return StringUtils.isBlank(manualLoginServer) ? orgId : orgId + "|" + manualLoginServer;
    }

    /**
     * @return The organization as last cached on this device, or null when none was cached
     */
    public static OrganizationLogin getCachedOrganization(Context context, String orgId, String manualLoginServer) {
        if (context == null || StringUtils.isBlank(orgId)) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(getCacheKey(orgId, manualLoginServer), null);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            // Any JSON that no longer fits OrganizationLogin is treated as no cache.
            return new Gson().fromJson(json, OrganizationLogin.class);
        } catch (Exception e) {
            // A cache written by an older version is dropped.
            return null;
        }
    }

    /**
     * Stores the organization's current data on this device.
     */
    public static void cacheOrganization(Context context, OrganizationLogin organizationLogin, String manualLoginServer) {
        if (context == null || organizationLogin == null || StringUtils.isBlank(organizationLogin.getOrgId())) {
            return;
        }
        // apply() writes in the background, so this is safe to call from the web service
        // callbacks.
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(getCacheKey(organizationLogin.getOrgId(), manualLoginServer), new Gson().toJson(organizationLogin))
                .apply();
    }

    /**
     * Requests the organization's login information from its server (the manual login server
     * when one is given), applies it, then loads the login configuration file it names. The
     * listener is told after each step that changed the organization.
     */
    public static void loadOrgLoginInfo(final Context context, final OrganizationLogin organizationLogin,
                                        final IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                        final String manualLoginServer, final OrgUpdateListener listener) {
        if (phonebookEntry == null) {
            return;
        }
        IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPETheme theme = myChartRef != null ? myChartRef.getMyChartRefTheme() : null;
        // Theme colors are applied only before any branding has been received, including branding
        // restored from the cache. They become the fallbacks that parseColor uses for colors the
        // server leaves out.
        if (!organizationLogin.hasBrandingData() && theme != null) {
            // Until the organization names its own colours (or where it names none), its login page
            // is drawn in the app's theme colours.
            organizationLogin.setPrimaryColor(context, theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
            organizationLogin.setLinkColor(theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR));
            organizationLogin.setPositiveButtonColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
        }
        // The organization's web services address: the manual login server when one is given,
        // otherwise the phonebook entry's (as its login requests use before anyone is logged in).
        String baseUrl = !StringUtils.isBlank(manualLoginServer) ? manualLoginServer : phonebookEntry.getUrl();
        if (StringUtils.isBlank(baseUrl)) {
            return;
        }
        // The callbacks keep the application context, so a pending request does not hold on to an
        // activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LoginConfigurationApi.fetchLoginInformation(baseUrl, phonebookEntry.getAddress(),
                new OnWebServiceCompleteListener<GetLoginInformationResponse>() {
                    @Override
                    public void onWebServiceComplete(GetLoginInformationResponse response) {
                        // The cache is written after each step that succeeds, so the next start
                        // draws this data before the server answers.
                        applyLoginInformation(appContext, organizationLogin, response);
                        cacheOrganization(appContext, organizationLogin, manualLoginServer);
                        notifyListener(listener, organizationLogin);
                        // The configuration is only requested after the login information arrives,
                        // since that answer names its address. A blank address leaves the current
                        // configuration in place.
                        if (!StringUtils.isBlank(response.getLoginConfigurationUrl())) {
                            loadLoginConfiguration(appContext, organizationLogin, response.getLoginConfigurationUrl(), manualLoginServer, listener);
                        }
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // The cached data (if any) stays in use.
                        notifyListener(listener, organizationLogin);
                    }
                });
    }

    private static void loadLoginConfiguration(final Context context, final OrganizationLogin organizationLogin, String configurationUrl,
                                               final String manualLoginServer, final OrgUpdateListener listener) {
        LoginConfigurationApi.fetchLoginConfiguration(configurationUrl, new LoginConfigurationApi.LoginConfigurationCallback() {
            @Override
            public void onLoginConfigurationReceived(LoginConfigurationFile configurationFile) {
                // The configuration replaces the organization's lists. It is then cached and the
                // listener is told, just as after the login information.
                applyLoginConfiguration(context, organizationLogin, configurationFile);
                cacheOrganization(context, organizationLogin, manualLoginServer);
                notifyListener(listener, organizationLogin);
            }

            @Override
            public void onFailure() {
                // The cached configuration (if any) stays in use.
            }
        });
    }

    private static void notifyListener(OrgUpdateListener listener, OrganizationLogin organizationLogin) {
        if (listener != null) {
            listener.onOrgUpdated(organizationLogin);
        }
    }

    /**
     * @return The color of "#RRGGBB" (or "#AARRGGBB") text, or the fallback for blank or bad text
     */
    private static int parseColor(String color, int fallback) {
        if (StringUtils.isBlank(color)) {
            return fallback;
        }
        try {
            // A missing "#" is added: "1A2B3C" becomes "#1A2B3C". Text that is not hex raises
            // IllegalArgumentException and falls back.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    static void applyLoginInformation(Context context, OrganizationLogin org, GetLoginInformationResponse response) {
        // Each fallback is the organization's current color (theme or cached), so an omitted color
        // never resets one already set.
        org.setPrimaryColor(context, parseColor(response.getPrimaryColor(), org.getPrimaryColor()));
        org.setBackgroundColor(parseColor(response.getBackgroundColor(), org.getBackgroundColor()));
        org.setStatusBarColor(parseColor(response.getStatusBarColor(), org.getStatusBarColor()));
        org.setLinkColor(parseColor(response.getLinkColor(), org.getLinkColor()));
        org.setPositiveButtonColor(parseColor(response.getPositiveButtonColor(), org.getPositiveButtonColor()));
        org.setPositiveButtonTextColor(parseColor(response.getPositiveButtonTextColor(), org.getPositiveButtonTextColor()));
        org.setNeutralButtonColor(parseColor(response.getNeutralButtonColor(), org.getNeutralButtonColor()));
        org.setNeutralButtonTextColor(parseColor(response.getNeutralButtonTextColor(), org.getNeutralButtonTextColor()));
        org.setBannerWarningColor(parseColor(response.getBannerWarningColor(), org.getBannerWarningColor()));
        org.setBannerInformationalColor(parseColor(response.getBannerInformationColor(), org.getBannerInformationalColor()));
        if (!StringUtils.isBlank(response.getBackgroundImageUrl())) {
            org.setBackgroundImageUrl(response.getBackgroundImageUrl());
        }
        if (!StringUtils.isBlank(response.getOrgLoginLogoUrl())) {
            org.setOrgLoginLogo(response.getOrgLoginLogoUrl());
        }
        // Unlike the images, the labels are copied even when blank or null.
        org.setUsernameText(response.getUsernameText());
        org.setPasswordText(response.getPasswordText());
        // Set last. From then on, loadOrgLoginInfo no longer paints theme colors over the
        // organization's own.
        org.setHasBrandingData(true);
    }

    private static String getLanguage() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return applicationComponentAPI != null ? applicationComponentAPI.getLanguage() : null;
    }

    static void applyLoginConfiguration(Context context, OrganizationLogin org, LoginConfigurationFile configurationFile) {
        String language = getLanguage();
        // Each list is cleared before it is filled, so a refresh replaces rather than appends. A
        // section missing from the file leaves its list empty.
        org.clearLoginFeatures();
        if (configurationFile.getFeatures() != null) {
            for (Feature2 feature : configurationFile.getFeatures().getFeatures()) {
                org.addLoginFeature(new ImageEntry(feature, language));
            }
        }
        org.clearLoginMethods();
        if (configurationFile.getLoginMethods() != null) {
            for (Feature2 feature : configurationFile.getLoginMethods().getFeatures()) {
                org.addLoginMethod(new BasicEntry(feature, language));
            }
        }
        org.clearSupportFeatures();
        if (configurationFile.getSupportFeatures() != null) {
            for (Feature2 feature : configurationFile.getSupportFeatures().getFeatures()) {
                // Support entries also get their delivery method filled in; features and login
                // methods do not.
                org.addSupportFeature(LoginHelper.fillDeliveryMethod(context, new ImageEntry(feature, language)));
            }
        }
        org.clearInfoBanner();
        InfoBanner infoBanner = configurationFile.getInfoBanner();
        if (infoBanner != null) {
            if (infoBanner.getShortText() != null) {
                org.setInfoBannerShortText(infoBanner.getShortText().getText(language));
            }
            if (infoBanner.getLongText() != null) {
                org.setInfoBannerLongText(infoBanner.getLongText().getText(language), false);
            }
            if (infoBanner.getFeature() != null) {
                org.setInfoBannerFeature(new ImageEntry(infoBanner.getFeature(), language));
            }
            // The banner type is only set when the file has a banner.
            org.setBannerType(infoBanner.isWarningBanner() ? Banner.BannerType.WARNING : Banner.BannerType.INFORMATIONAL);
        }
        // Marked even when the file had none of the sections, since it was still read.
        org.setHasConfigData(true);
    }
}
