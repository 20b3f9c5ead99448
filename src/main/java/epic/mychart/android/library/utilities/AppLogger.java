package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * A class allowing the developer to log messages and exceptions based on whether the application is self-submitted.
 */
public final class AppLogger
{
    /**
     * Singleton. Logging is suppressed unless the app is self-submitted.
     */
    private static AppLogger instance;

    private boolean selfSubmitted;

    private AppLogger()
    {
    }

    /**
     * Returns the single instance of the logger class.
     */
    public static synchronized AppLogger getInstance()
    {
        if (instance == null)
        {
            instance = new AppLogger();
            // The flag is read once, on first access. Later changes to it are not seen by this
            // instance.
            instance.selfSubmitted = MyChartManager.isSelfSubmittedApp();
        }

        return instance;
    }

    /**
     * Logs the given server exception to console with the given source label.
     * @param info The server exception to log.
     * @param source The label indicating where the exception is coming from.
     */
    public void logException(ServerResponse info, String source)
    {
        // Only log exceptions if the app is self-submitted.
        if (!selfSubmitted)
        {
            return;
        }

        // Make sure that the server response and its exception are not null.
        if (info == null)
        {
            Log.i("MyChart", source + " - Null Info.");
            return;
        }

        Throwable exception = info.getException();
        if (exception == null)
        {
            Log.i("MyChart", source + " - Null Exception.");
            return;
        }

        // Only the message is logged, at info level under the "MyChart" tag, without the stack
        // trace.
        String message = exception.getMessage();
        if (message == null)
        {
            Log.i("MyChart", source + " - Null Message.");
            return;
        }

        // Log the exception message with the label.
        Log.i("MyChart", source + " - Exception: " + message);
    }

    /**
     * Logs the given message to console.
     * @param message The message to log.
     */
    public void logInfo(String message)
    {
        logMessage(message);
    }

    public void log(String message)
    {
        logMessage(message);
    }

    public void logError(ServerResponse info, String source)
    {
        logException(info, source);
    }

    public void logMessage(String message)
    {
        // Only log messages if the app is self-submitted.
        if (!selfSubmitted)
        {
            return;
        }

        Log.i("MyChart", message);
    }
}
