/*
 * Describes a circular region by its centre, a radius in metres and a dwell delay in milliseconds.
 * A fence can be stored as JSON and turned into a Play services geofence builder. toJson writes
 * the same four keys that the JSONObject constructor reads, so a fence can be saved and rebuilt.
 */
package epic.mychart.android.library.geofence;

import com.google.android.gms.location.Geofence.Builder;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Geofence
{
    protected LatLng location;
    protected float radius;
    protected int delayMillis;

    public Geofence(LatLng location, float radius)
    {
        // Sets the delay to 60*1000 = 60,000 ms, one minute.
        this(location, radius, 60*1000);
    }

    public Geofence(LatLng location, float radius, int delayMillis)
    {
        this.location = location;

        // Radii below 100 are raised to 100, so 50 becomes 100 and 150 is kept; the JSON
        // constructor does not apply this floor.
        this.radius = radius >= 100 ? radius : 100;
        this.delayMillis = delayMillis;
    }

    public Geofence(JSONObject fenceJson)
    {
        if (fenceJson == null)
        {
            // A null object leaves every field at its Java default: location null, radius 0 and
            // delay 0.
            return;
        }

        try
        {
            double lat = fenceJson.getDouble("fence.lat");
            double lng = fenceJson.getDouble("fence.long");

            location = new LatLng(lat, lng);
            radius = (float)fenceJson.getDouble("fence.radius");
            delayMillis = fenceJson.getInt("fence.delay");
        }
        catch (JSONException e)
        {
            // Default fence at latitude/longitude 0,0
            location = new LatLng(0.000, 0.000);
            // Any missing or non-numeric key resets every field, including those already read, to
            // radius 100 and a one-minute delay.
            radius = 100;
            delayMillis = 60*1000;
        }
    }

    public JSONObject toJson()
    {
        JSONObject fenceJson = new JSONObject();

        try
        {
            fenceJson.put("fence.lat", location.latitude);
            fenceJson.put("fence.long", location.longitude);
            fenceJson.put("fence.radius", radius);
            fenceJson.put("fence.delay", delayMillis);
        }
        catch (JSONException e)
        {
            fenceJson = null;
        }

        return fenceJson;
    }

    public LatLng getLocation()
    {
        return location;
    }

    /**
     * The centre of the circular fence, the same point as {@link #getLocation()}.
     */
    public LatLng getCenter()
    {
        return getLocation();
    }

    public double getLatitude()
    {
        return location.latitude;
    }

    public double getLongitude()
    {
        return location.longitude;
    }

    public double getRadius()
    {
        return radius;
    }

    public Builder toGeofenceBuilder()
    {
        Builder builder = new Builder();

        // Triggers when the device enters the region, and again once it has stayed inside for the
        // loitering delay set below.
        builder.setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL);
        builder.setCircularRegion(location.latitude, location.longitude, radius);
        builder.setLoiteringDelay(delayMillis);
        // Lets Play services report a transition up to 30,000 ms, thirty seconds, after it
        // happens.
        builder.setNotificationResponsiveness(30 * 1000);

        // 7*24*60*60*1000 ms is 604,800,000 ms, one week, after which the registered geofence is
        // removed.
        builder.setExpirationDuration(7 * 24 * 60 * 60 * 1000L);

        return builder;
    }
}
