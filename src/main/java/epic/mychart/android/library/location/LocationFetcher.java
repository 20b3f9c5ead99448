package epic.mychart.android.library.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.location.listeners.LocationApiCallbacks;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * The LocationFetcher is responsible for fetching the user's location.
 */
public class LocationFetcher {
    /**
     * One shared instance per process holds the Context it was first created with; later
     * getInstance calls ignore their Context argument.
     */
    @SuppressLint("StaticFieldLeak")
    private static LocationFetcher instance;

    private final Context context;
    private FusedLocationProviderClient locationClient; // location services api
    private Location lastLocation;
    private LocationApiCallbacks listener;

    /**
     * Every delivered batch goes through updateLocation, which unregisters this callback, so a
     * request made in fetchLocation yields at most one update.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            updateLocation(locationResult.getLastLocation());
        }
    };

    /**
     * Synchronized so two threads racing on first use cannot build two fetchers with separate
     * clients.
     */
    public static synchronized LocationFetcher getInstance(Context pContext) {
        if (instance == null) {
            instance = new LocationFetcher(pContext);
        }
        return instance;
    }

    /**
     * The constructor is public, so callers can bypass the shared instance and get a fetcher with
     * its own lastLocation and listener.
     */
    public LocationFetcher(Context pContext) {
        context = pContext;

        // setup google location services api engine
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Two requests are sent so the settings check covers both a high accuracy mode and a balanced
     * power mode.
     */
    private LocationSettingsRequest buildSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        // High Accuracy
        LocationRequest highAccuracyRequest = LocationRequest.create();
        highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High accuracy asks for a fix every 10000 ms and accepts them as often as every 5000 ms.
        highAccuracyRequest.setInterval(10 * 1000);  // Request interval in ms
        highAccuracyRequest.setFastestInterval(5 * 1000);  // Max interval that application can handle

        // Balanced accuracy
        LocationRequest balancedRequest = LocationRequest.create();
        balancedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Balanced asks for one fix per 3600000 ms (an hour) and accepts them as often as every
        // 60000 ms.
        balancedRequest.setInterval(60 * 60 * 1000);  // Request interval in ms
        balancedRequest.setFastestInterval(60 * 1000);  // Max interval that application can handle

        builder.addLocationRequest(highAccuracyRequest);
        builder.addLocationRequest(balancedRequest);

        return builder.build();
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Start interacting with the location services system. Callbacks will be made on the listener as
     * the location is being updated, loss of connection, etc.
     */
    public void start(LocationApiCallbacks loctionListener) {
        // Replaces any earlier listener; only one listener is held at a time.
        listener = loctionListener;
        checkLocationSettings();
    }

    /**
     * Refresh the location manually instead of waiting for location services to trigger an event.
     */
    public void refresh() {
        requestLocation(null);
    }

    /**
     * Similar to {@link #refresh()} but allow the caller to set the location listener.
     *
     * @param pSingleUseListener Listener to use instead of the standard listener. Where onLocationChanged() is called with a null
     *                           location signifies it couldn't be fetched.
     */
    public void requestLocation(LocationApiCallbacks pSingleUseListener) {
        // A non-null argument replaces the standing listener for good, not only for this call, so
        // later refreshes report to it too.
        if (pSingleUseListener != null) {
            listener = pSingleUseListener;
        }
        fetchLocation();
    }

    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        if (locationClient == null) {
            return;
        }
        // Either fine or coarse permission is enough; with neither, the call returns without
        // notifying the listener.
        if (!PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        // A fix under ten minutes old is handed back at once instead of querying location
        // services.
        if (!isStale(lastLocation)) {
            if (listener != null) {
                listener.onLocationChanged(lastLocation);
            }
            return;
        }
        Task<Location> locationTask = locationClient.getLastLocation();
        // A null last-known location means no cached fix exists, so a live high accuracy request
        // is started; its first result arrives through locationCallback on the main looper.
        locationTask.addOnSuccessListener(location -> {
            if (location == null) {
                LocationRequest locationRequest = LocationRequest.create();

                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10 * 1000);  // Request interval in ms
                locationRequest.setFastestInterval(5 * 1000);  // Max interval this application we can handle

                locationClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());
            } else {
                updateLocation(location);
            }
        });
        // On failure the listener gets a null location, the signal that no fix could be fetched.
        locationTask.addOnFailureListener(e -> {
            if (listener != null) {
                listener.onLocationChanged(null);
            }
        });
    }

    /**
     * Make sure location services are enabled, if not prompt the user to enable them.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest settingsRequest = buildSettingsRequest();

        Task<?> task = LocationServices.getSettingsClient(context).checkLocationSettings(settingsRequest);

        // Settings that pass lead to a fetch; a resolvable failure is passed on as a
        // ResolvableApiException so the caller can prompt the user to change settings.
        task.addOnCompleteListener(task2 -> {
            try {
                task2.getResult(ApiException.class);
                if (listener != null) {
                    listener.onConnectionSuspended();
                }

                fetchLocation();
            } catch (ApiException exception) {
                int statusCode = exception.getStatusCode();
                switch (statusCode) {
                    // The cast holds because a RESOLUTION_REQUIRED status is delivered as a
                    // resolvable exception.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (listener != null) {
                            listener.onConnectionFailed((ResolvableApiException) exception);
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onConnected();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Updates are removed first so the live request made in fetchLocation stops after its first
     * result.
     */
    private void updateLocation(Location pLocation) {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        if (isBetterLocation(pLocation)) {
            lastLocation = pLocation;
        }

        // The listener always hears the kept location, which may be the previous one if the new
        // fix lost the comparison.
        if (listener != null) {
            listener.onLocationChanged(lastLocation);
        }
    }

    private boolean isBetterLocation(Location pLocation) {
        if (lastLocation == null) {
            return true;
        }

        // Fixes more than two minutes newer always win and fixes more than two minutes older
        // always lose, whatever their accuracy.
        long timeDelta = pLocation.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2; // 2 minutes
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2; // 2 minutes
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // always choose something "significantly newer"
            return true;
        } else if (isSignificantlyOlder) {
            // never choose something "significantly older"
            return false;
        }

        // Accuracy is a radius in metres, so a smaller value is better; the difference is
        // truncated to whole metres, so a change under one metre counts as equal.
        int accuracyDelta = (int) (pLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: 250 m against 30 m gives a delta of 220, which is significantly less accurate;
        // a newer fix like that still loses even from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(pLocation.getProvider(), lastLocation.getProvider());

        if (isMoreAccurate) {
            // more accurate choose the new one
            return true;
        } else if (isNewer && !isLessAccurate) {
            // newer with same or better accuracy, choose the new one
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            // newer & not significantly less then accurate and from the same provider, chose the new one
            return true;
        }

        return false;
    }

    /**
     * A location is stale if it is null or it is older than 10 minutes
     */
    private boolean isStale(Location pLocation) {
        if (pLocation == null) {
            return true;
        }

        long staleTime = 1000 * 60 * 10; // 10 min
        // Example: a fix taken 600001 ms ago is stale; one taken exactly 600000 ms ago is not.
        return System.currentTimeMillis() - pLocation.getTime() > staleTime;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
