/*
 * Maps the device's active network to a small code (0 none, 1 mobile, 2 Wi-Fi, 3 VPN) through the
 * system ConnectivityManager. From API 23 it reads the active network's NetworkCapabilities; below
 * that it uses the older NetworkInfo type.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Helper class for getting network information.
 */
public class NetworkUtil {
    /**
     * Get the network info.
     *
     * @param context The context for this operation.
     * @return An integer that represents the connection type: 0 for no connection, 1 for mobile data, 2 for Wi-Fi,
     *         3 for a VPN.
     */
    public static int getConnectionType(Context context) {
        // Stays 0 when the manager is missing or the network uses none of the three checked
        // transports, such as Ethernet.
        int result = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getActiveNetwork needs API 23, which is why the version branch exists.
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities == null) {
                    return 0;
                }
                // Wi-Fi is tested first, so a network reporting both Wi-Fi and VPN transports
                // yields 2, not 3.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = 2;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result = 3;
                }
            } else {
                // Here each network has a single type, so at most one branch can match.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null){
                    return 0;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = 2;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = 1;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                    result = 3;
                }
            }
        }

        return result;
    }
}
