/*
 * Turns a list of appointments monitored for arrival into RecyclerView rows for a debug list. Each
 * row shows either the beacon identifiers or the geofence coordinates, plus the arrival window,
 * CSN and org id. onCreateViewHolder inflates the row layout, and DebugViewHolder caches its
 * views. onBindViewHolder then fills those views from the appointment at the given position.
 */
package epic.mychart.android.library.location;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.List;

/**
 * RCV Adapter for displaying appointments currently being monitored for arrival detection.
 */
public class AppointmentMonitoringDebugAdapter extends RecyclerView.Adapter<AppointmentMonitoringDebugAdapter.DebugViewHolder> {

    /**
     * Kept as the caller's list itself, not a copy, and it must not be null because getItemCount
     * and onBindViewHolder call methods on it.
     */
    private List<MonitoredForArrivalAppointment> appointments;
    public AppointmentMonitoringDebugAdapter(List<MonitoredForArrivalAppointment> appointments) {
        this.appointments = appointments;
    }

    /**
     * Shows the placeholder "None" when a getter gives an empty string, so the cell is not left
     * blank.
     */
    private String valueOrNone(String value) {
        if (StringUtilities.isEmpty(value)) {
            return "None";
        }
        return value;
    }

    @Override
    public void onBindViewHolder(DebugViewHolder holder, int position) {
        // Guards against a position past the end of the list, in which case nothing is bound.
        if (position >= appointments.size()) {
            return;
        }

        MonitoredForArrivalAppointment appt = appointments.get(position);
        // A null entry is skipped without touching the holder, so its views keep whatever they
        // already showed.
        if (appt == null) {
            return;
        }

        // The beacon check runs before the geofence check, so an appointment that passes both is
        // shown with its UUID, major and minor values.
        if (ArrivalFeatureUtil.isBeaconMonitored(appt)) {
            // Bluetooth beacon
            holder.regionTypeIcon.setImageResource(R.drawable.wp_icon_bluetooth);

            holder.firstIdentifierLabel.setText("UUID");
            holder.secondIdentifierLabel.setText("Major Value");
            holder.thirdIdentifierLabel.setText("Minor Value");

            holder.firstIdentifierValue.setText(valueOrNone(appt.getIBeaconUuid()));
            holder.secondIdentifierValue.setText(valueOrNone(appt.getIBeaconMajorValue()));
            holder.thirdIdentifierValue.setText(valueOrNone(appt.getIBeaconMinorValue()));
        } else if (ArrivalFeatureUtil.isGeofenceMonitored(appt) && appt.getGeofence() != null) {
            // Geofence
            holder.regionTypeIcon.setImageResource(R.drawable.wp_icon_location);

            holder.firstIdentifierLabel.setText("Latitude");
            holder.secondIdentifierLabel.setText("Longitude");
            holder.thirdIdentifierLabel.setText("Radius");

            // The coordinates and radius go through String.valueOf before the placeholder check.
            holder.firstIdentifierValue.setText(valueOrNone(String.valueOf(appt.getGeofence().getLatitude())));
            holder.secondIdentifierValue.setText(valueOrNone(String.valueOf(appt.getGeofence().getLongitude())));
            holder.thirdIdentifierValue.setText(valueOrNone(String.valueOf(appt.getGeofence().getRadius())));
        } else {
            // Reached when the appointment is neither beacon nor geofence monitored, or is
            // geofence monitored but has no geofence object. The shared fields below are then left
            // unset.
            return;
        }

        // Shared fields
        holder.windowStartTimeValue.setText(valueOrNone(appt.getArrivalWindowStartTime().toString()));
        // The window start and end times are shown with their own toString format.
        holder.windowEndTimeValue.setText(valueOrNone(appt.getArrivalWindowEndTime().toString()));
        holder.csnValue.setText(valueOrNone(appt.getCsn()));
        holder.orgIdValue.setText(valueOrNone(appt.getOrgId()));
    }

    @Override
    public DebugViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The result is cast
        // to ViewGroup to match the holder's constructor.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wp_apt_monitoring_debug_list_item, parent, false);
        return new DebugViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Reads the size on every call, so the count follows the current contents of the shared
        // list.
        return appointments.size();
    }

    /**
     * Looks up each row view once, when the row is inflated, so that binding only sets text and
     * images.
     */
    static public class DebugViewHolder extends RecyclerView.ViewHolder {
        ImageView regionTypeIcon;
        TextView firstIdentifierLabel;
        TextView firstIdentifierValue;
        TextView secondIdentifierLabel;
        TextView secondIdentifierValue;
        TextView thirdIdentifierLabel;
        TextView thirdIdentifierValue;
        TextView windowStartTimeValue;
        TextView windowEndTimeValue;
        TextView csnValue;
        TextView orgIdValue;

        public DebugViewHolder(ViewGroup v) {
            super(v);
            this.regionTypeIcon = v.findViewById(R.id.wp_regionmonitor_regiontypeicon);
            this.firstIdentifierLabel = v.findViewById(R.id.wp_regionmonitor_firstidentifier_label);
            this.firstIdentifierValue = v.findViewById(R.id.wp_regionmonitor_firstidentifier_value);
            this.secondIdentifierLabel = v.findViewById(R.id.wp_regionmonitor_secondidentifier_label);
            this.secondIdentifierValue = v.findViewById(R.id.wp_regionmonitor_secondidentifier_value);
            this.thirdIdentifierLabel = v.findViewById(R.id.wp_regionmonitor_thirdidentifier_label);
            this.thirdIdentifierValue = v.findViewById(R.id.wp_regionmonitor_thirdidentifier_value);
            this.windowStartTimeValue = v.findViewById(R.id.wp_regionmonitor_windowstarttime_value);
            this.windowEndTimeValue = v.findViewById(R.id.wp_regionmonitor_windowendime_value);
            this.csnValue = v.findViewById(R.id.wp_regionmonitor_CSN_value);
            this.orgIdValue = v.findViewById(R.id.wp_regionmonitor_orgid_value);
        }
    }
}
