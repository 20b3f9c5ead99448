package epic.mychart.android.library.api.general;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.Locale;

/**
 * The WPAPIMyChartLibrary is a Library for all things MyChart.
 */
public class WPAPIMyChartLibrary extends MyChartManager {
    /**
     * A references to IWPAppointmentArrivalCallback implementation.
     */
    private WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback appointmentArrivalCallback;
    /**
     * A reference to MainActivity class.
     */
    private Class<? extends Activity> mainActivityClass = null;
    /**
     * A reference to IdleTimeoutActivity class.
     */
    private Class<? extends Activity> idleTimeoutActivityClass = null;
    /**
     * Whether a custom idle timeout activity class has been set.
     */
    private boolean idleTimeoutActivityClassSet = false;

    /**
     * Empty private constructor.
     */
    private WPAPIMyChartLibrary() {
        // Empty Private Constructor
    }

    /**
     * {@link WPAPIMyChartLibrary} is implemented as a singleton.
     * @return the singleton instance of {@link WPAPIMyChartLibrary}.
     */
    public static WPAPIMyChartLibrary getMyChartLibrary() {
        WPAPIMyChartLibrary manager = null;
        // Returns null both before initialization and when the shared manager is some other
        // MyChartManager subclass, so callers must null-check the result.
        if (sMyChartManager != null && sMyChartManager instanceof WPAPIMyChartLibrary) {
            manager = (WPAPIMyChartLibrary)sMyChartManager;
        }
        return manager;
    }

    /**
     * Initializes the MyChart manager.
     *
     * @param application The application implementing this wrapper.
     * @throws Exception on failure.
     */
    public static void initializeMyChartLibrary(Application application) throws Exception {
        // Initialization is allowed only once per process. A second call throws rather than
        // replacing the manager, so state already configured on the first instance is kept.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }

        // The instance is published to the shared field before init runs. If init throws, the
        // field stays set and any later initialize call fails with "already initialized".
        sMyChartManager = new WPAPIMyChartLibrary();
        ((WPAPIMyChartLibrary)sMyChartManager).init(application);
    }

    /**
     * Gets whether window screenshots are enabled while we are on MyChart.
     * @return whether window screenshots are enabled.
     * @throws Exception on failure.
     */
    public static boolean isScreenshotEnabled() throws Exception {
        // Goes through the shared manager, so this requires that initializeMyChartLibrary has
        // already run. The declared exception covers the uninitialized case.
        return getMyChartManager().isScreenshotEnabledInternal();
    }

    /**
     * Sets whether or not window screenshots are enabled while we are on MyChart.
     * @param activity The activity to apply these settings.
     * @param isEnabled Whether to enable or disable screenshots.
     * @throws Exception on failure.
     */
    public static void setScreenshotEnabled(Activity activity, boolean isEnabled) throws Exception {
        getMyChartManager().setScreenshotEnabledInternal(activity, isEnabled);
    }

    /**
     * Returns the callback that is propagated when a user is detected at a monitored appointment. If this callback hasn't been set
     * via {@link #setAppointmentArrivalCallback(WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback)}, it will return
     * the default implementation.
     * @return the callback that is propagated when a user is detected at a monitored appointment.
     */
    @Override
    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        // A null field means no custom callback was set, and in that case the base class default
        // is used.
        if (appointmentArrivalCallback != null) {
            return appointmentArrivalCallback;
        }

        return super.getAppointmentArrivalCallback();
    }

    /**
     * Retrieves the locale override for display of formatted dates and times.
     * @return the locale override for display of formatted dates and times.
     */
    public Locale getFormatterLocaleOverride() {
        return getFormatterLocaleOverrideInternal();
    }

    /**
     * Retrieves the class that MyChart will launch for idle timeout sessions. This method returns the default
     * value unless overridden using
     * {@link WPAPIMyChartLibrary#setIdleTimeoutActivityClass(Class)}.
     *
     * @return Class which contains the activity to be launched.
     */
    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        // A separate flag is used because null is a legal custom value. After
        // setIdleTimeoutActivityClass(null), this returns null rather than the default.
        if (idleTimeoutActivityClassSet) {
            return idleTimeoutActivityClass;
        } else {
            return super.getIdleTimeoutActivityClass();
        }
    }

    /**
     * Retrieves the language locale override.
     * @return the language locale override.
     */
    public Locale getLanguageLocaleOverride() {
        return getLanguageLocaleOverrideInternal();
    }

    /**
     * Gets the Intent for the main activity for the application.
     *
     * @param context The Context in which to start the activity.
     * @param remove Passed on to the default implementation.
     * @param patient The person for whom the activity is started.
     *
     * @return The Intent of the main MyChart activity.
     */
    @Override
    protected Intent getMainActivityIntent(Context context, boolean remove, IPEPerson patient) {
        // A custom main activity gets a plain Intent, and remove and patient are then ignored.
        // Only the default implementation uses them.
        if (mainActivityClass != null) {
            return new Intent(context, mainActivityClass);
        }

        return super.getMainActivityIntent(context, remove, patient);
    }

    /**
     * Retrieves the currently used locale for MyChart formatted dates and times.
     *
     * @return The currently used locale for MyChart formatted dates and times.
     */
    public Locale getMyChartFormatterLocale() {
        return getMyChartFormatterLocaleInternal();
    }

    /**
     * Retrieves the current translation locale used by MyChart.
     *
     * @return The currently used locale.
     */
    public Locale getMyChartLanguageLocale() {
        return getMyChartLanguageLocaleInternal();
    }

    /**
     * Sets the callback that is propagated when a user is detected at a monitored appointment.
     * If null is set, the default callback is used.
     *
     * @param callback The implementation for the "appointment arrival" event handler.
     */
    public void setAppointmentArrivalCallback(WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback callback) {
        this.appointmentArrivalCallback = callback;
    }

    /**
     * Allows the user to override the formatter locale for the app.
     * @param context The context from which the override is made.
     * @param updatedLocale The newly updated locale for formatting the application.
     */
    public void setFormatterLocaleOverride(Context context, Locale updatedLocale){
        setFormatterLocaleOverrideInternal(context, updatedLocale);
    }

    /**
     * Allows user to set an idle timeout activity class so that the session timeout workflow can be customized in the Native App.
     *
     * @param idleTimeoutActivityClass Class which contains the activity to be launched in the workflow.
     */
    public void setIdleTimeoutActivityClass(Class<? extends Activity> idleTimeoutActivityClass) {
        // Setting the flag here is what makes even a null class override the default. Only
        // useDefaultIdleTimeoutActivityClass clears it.
        this.idleTimeoutActivityClass = idleTimeoutActivityClass;
        this.idleTimeoutActivityClassSet = true;
    }

    /**
     * Allows the user to override the language translation locale for the app.
     *
     * @param context The context from which the language override is made.
     * @param updatedLocale The newly updated locale for translating the application.
     */
    public void setLanguageLocaleOverride(Context context, Locale updatedLocale) {
        this.setLanguageLocaleOverrideInternal(context, updatedLocale);
    }

    /**
     * Allows the user to customize which activity MyChart will launch as its main activity.
     * Passing null restores the default behavior.
     *
     * @param mainActivityClass The activity class to launch, or null for the default.
     */
    public void setMainActivityClass(Class<? extends Activity> mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    /**
     * Allows you to restore the MyChart's default behavior for idle timeout handling.
     */
    public void useDefaultIdleTimeoutActivityClass() {
        // Both fields are reset together so that getIdleTimeoutActivityClass falls back to the
        // superclass again.
        this.idleTimeoutActivityClass = null;
        this.idleTimeoutActivityClassSet = false;
    }
}
