package epic.mychart.android.library.googlefit;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Schedules the periodic Google Fit sync job and reads back the settings the scheduled job was
 * given (the linked account, its refresh token, the rows it syncs). Only one job exists on a
 * device: scheduling again replaces it, so it belongs to the account that scheduled it last.
 */
public class GoogleFitJobScheduler {

    private static final String PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#";
    static final String KEY_SERVER_URL = PREFIX + "serverurl";
    static final String KEY_LINKED_ID = PREFIX + "linkedid";
    static final String KEY_MULTI_ROW = PREFIX + "multirow";
    static final String KEY_REFRESH_TOKEN = PREFIX + "refreshtoken";
    static final String KEY_CLIENT_ID = PREFIX + "clientid";
    static final String KEY_CLIENT_SECRET = PREFIX + "clientsecret";
    static final String KEY_MAX_SYNC_DAYS = PREFIX + "maxsyncdays";
    static final String KEY_ENABLED_ROWS = PREFIX + "enabledrows";
    static final String KEY_DISABLED_ROWS = PREFIX + "disabledrows";
    static final String KEY_WIFI_ONLY = PREFIX + "wifionly";
    static final String KEY_DECIMALS = PREFIX + "decimals";
    static final String KEY_UNIT = PREFIX + "unit";
    static final String KEY_ORG_ID = PREFIX + "orgid";
    static final String KEY_WPR_ID = PREFIX + "wprid";
    static final String KEY_SKIP_INITIAL_SYNC = PREFIX + "skipinitialsync";

    private static final int JOB_ID = 0x6F17;
    private static final long SYNC_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L;

    private final Context context;
    private final JobScheduler jobScheduler;

    public GoogleFitJobScheduler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Schedules (or replaces) the periodic sync, with the settings the job reads when it runs.
     */
    public void scheduleSync(boolean wifiOnly, PersistableBundle extras) {
        if (jobScheduler == null) {
            return;
        }
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(SYNC_INTERVAL_MILLIS)
                .setPersisted(true)
                .setExtras(extras)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Stops the scheduled sync, if any.
     */
    public void cancel() {
        if (jobScheduler != null) {
            jobScheduler.cancel(JOB_ID);
        }
    }

    public boolean hasScheduledJob() {
        return getScheduledExtras() != null;
    }

    /**
     * True when the scheduled sync belongs to the signed-in patient of the current organization.
     */
    public boolean matchesCurrentAccount() {
        PersistableBundle extras = getScheduledExtras();
        if (extras == null) {
            return false;
        }
        String orgId = extras.getString(KEY_ORG_ID);
        String wprId = extras.getString(KEY_WPR_ID);
        return !StringUtils.isBlank(wprId)
                && StringUtils.equalsNullSafe(orgId, CustomStrings.getOrganizationKey())
                && StringUtils.equalsNullSafe(wprId, Session.getWprId());
    }

    /**
     * Whether the scheduled sync runs on unmetered networks only; false when none is scheduled.
     */
    public boolean isWifiOnly() {
        PersistableBundle extras = getScheduledExtras();
        return extras != null && extras.getInt(KEY_WIFI_ONLY, 0) == 1;
    }

    public String getRefreshToken() {
        PersistableBundle extras = getScheduledExtras();
        return extras == null ? null : extras.getString(KEY_REFRESH_TOKEN);
    }

    public String getLinkedId() {
        PersistableBundle extras = getScheduledExtras();
        return extras == null ? null : extras.getString(KEY_LINKED_ID);
    }

    /**
     * The rows the patient turned off for the scheduled sync; null when none is scheduled or none
     * is off.
     */
    public int[] getDisabledRows() {
        PersistableBundle extras = getScheduledExtras();
        return extras == null ? null : extras.getIntArray(KEY_DISABLED_ROWS);
    }

    /**
     * The rows the scheduled sync reads; null when none is scheduled or none is on.
     */
    public int[] getEnabledRows() {
        PersistableBundle extras = getScheduledExtras();
        return extras == null ? null : extras.getIntArray(KEY_ENABLED_ROWS);
    }

    private PersistableBundle getScheduledExtras() {
        if (jobScheduler == null) {
            return null;
        }
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == JOB_ID) {
                return jobInfo.getExtras();
            }
        }
        return null;
    }

    /**
     * The scheduled sync: reads the enabled rows from Google Fit since the last sync and sends
     * them to the server. The run right after linking is skipped, since the links screen syncs
     * itself then.
     */
    public static class SyncJobService extends JobService {

        private FlowsheetGoogleFitTask task;

        @Override
        public boolean onStartJob(final JobParameters params) {
            AppPreferences.init(this);
            if (AppPreferences.getBooleanWithDefault(KEY_SKIP_INITIAL_SYNC, false)) {
                AppPreferences.putBoolean(KEY_SKIP_INITIAL_SYNC, false);
                return false;
            }
            PersistableBundle extras = params.getExtras();
            final String linkedId = extras.getString(KEY_LINKED_ID);
            int[] rows = extras.getIntArray(KEY_ENABLED_ROWS);
            if (StringUtils.isBlank(linkedId) || rows == null || rows.length == 0) {
                return false;
            }
            // The units travel as "row id:unit:row id:unit".
            Map<Integer, String> units = new HashMap<>();
            String unitString = extras.getString(KEY_UNIT);
            if (!StringUtils.isBlank(unitString)) {
                String[] parts = unitString.split(":");
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    try {
                        units.put(Integer.parseInt(parts[i]), parts[i + 1]);
                    } catch (NumberFormatException ignored) {
                        // A malformed pair is left out.
                    }
                }
            }
            task = new FlowsheetGoogleFitTask(this, linkedId, extras.getString(KEY_REFRESH_TOKEN),
                    extras.getString(KEY_CLIENT_ID), extras.getString(KEY_CLIENT_SECRET),
                    extras.getInt(KEY_MAX_SYNC_DAYS, 0), rows, units, null,
                    new FlowsheetGoogleFitTask.SyncCallback() {
                        @Override
                        public void onReadingsLoaded(List<FlowsheetReading> flowsheetReadings, final Map<Integer, String> tokensMap) {
                            GoogleFitRequests.sendReadings(SyncJobService.this, linkedId, flowsheetReadings,
                                    new GoogleFitRequests.GoogleFitLinkCallback() {
                                        @Override
                                        public void onSucceeded(String id) {
                                            PageTokenStore.savePageTokens(linkedId, tokensMap);
                                            jobFinished(params, false);
                                        }

                                        @Override
                                        public void onError(ServerResponse serverResponse) {
                                            jobFinished(params, true);
                                        }
                                    });
                        }

                        @Override
                        public void onEmpty() {
                            jobFinished(params, false);
                        }
                    });
            task.execute();
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            if (task != null) {
                task.cancel(true);
            }
            return true;
        }
    }
}
