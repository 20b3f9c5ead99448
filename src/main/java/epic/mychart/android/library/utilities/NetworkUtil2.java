package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class for network related operations.
 */
public final class NetworkUtil2 {

    /**
     * Gets the network info from a given activity.
     *
     * @param activity The activity with which this method was called.
     * @return A {@link NetworkInfo} class instance with the current active network information,
     * or null if none are found.
     */
    public static NetworkInfo getActiveNetworkInfo(Activity activity) {
        //Get the connectivity manager service.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        //If there is an active network,
        if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
            return connMgr.getActiveNetworkInfo(); //Return the network info.
        }

        // Null when there is no ConnectivityManager or no active network.
        return null;
    }

    /**
     * Determines whether a network connection is currently active on a device
     *
     * @param activity The activity with which this method was called.
     * @return Whether a connection is currently active.
     */
    public static boolean isNetworkConnected(Activity activity) {

        NetworkInfo activeNetwork = getActiveNetworkInfo(activity);
        // A network that is present but not yet connected counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
