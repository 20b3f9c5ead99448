package epic.mychart.android.library.location.listeners;

import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Enables an Activity or Fragment to handle updates made by the
 * Google Play Services location API client
 *
 */

public interface LocationApiCallbacks {
    /**
     * Called after a successful connection with the Google Play Services Location Api.
     */
    void onConnected();

    /**
     * Called when the client is temporarily disconnected from Google Play Services
     */
    void onConnectionSuspended();

    /**
     * Called if the connection with Google Play Services fails
     *
     * @param connectionResult Information about the result.
     */
    void onConnectionFailed(ResolvableApiException connectionResult);

    /**
     * Called when the device location changes
     *
     * @param location The new device location
     */
    void onLocationChanged(Location location);
}
