package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowValueType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task responsible for retrieving data from Google Fit through the REST API.
 */
class FlowsheetGoogleFitTask extends AsyncTask<Void, Void, List<FlowsheetReading>> {
    /**
     * Receives the outcome of one sync on the main thread; onEmpty is called both when nothing was
     * read and when the task bailed out early with null.
     */
    interface SyncCallback {
        void onReadingsLoaded(List<FlowsheetReading> flowsheetReadings, Map<Integer, String> tokensMap);
        void onEmpty();
    }

    private Context context;
    private String accountId;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private int lookbackDays;
    private int[] dataTypes;
    private Network network;
    /**
     * Private copy of the caller's map, so later changes to the caller's map do not affect unit
     * conversion during this sync.
     */
    private final Map<Integer, String> unitMap = new HashMap<>();
    /**
     * Next page token per data type, filled during fetching and handed to the callback so the
     * caller can persist it for the next sync.
     */
    private final Map<Integer, String> pageTokens = new HashMap<>();
    private SyncCallback callback;

    FlowsheetGoogleFitTask(Context context, String accountId, String refreshToken, String clientId, String clientSecret,
                           int lookbackDays, int[] dataTypes, Map<Integer, String> unitMap,
                           Network network, SyncCallback callback) {
        this.context = context;
        this.accountId = accountId;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.lookbackDays = lookbackDays;
        this.dataTypes = dataTypes;
        this.unitMap.clear();
        this.unitMap.putAll(unitMap);
        this.network = network;
        this.pageTokens.clear();
        this.callback = callback;
        // Preferences must be ready before doInBackground reads or writes reading times, failure
        // flags and sync times.
        AppPreferences.init(context);
    }

    /**
     * Performs a GET request on the Google Fit REST API for flowsheet data, converting each response
     * to a FlowsheetReading object.
     * @param startDate The start date of flowsheet data needed.
     * @param endDate The end date of flowsheet data needed.
     * @param dataTypeToFetch The type of flowsheet data to fetch.
     * @param pageToken Optional page token for subsequent page requests from the same sync.
     * @param recordPageTokens Whether this request records its page token in pageTokens; the
     *                         re-read of deferred values does not, so the paged request's token
     *                         stays.
     * @return A list of flowsheet readings of the data type.
     */
    private List<FlowsheetReading> fetchReadings(Date startDate, Date endDate, int dataTypeToFetch,
                                                 String pageToken, boolean recordPageTokens) {
        List<FlowsheetReading> flowsheetReadings = new ArrayList<>();
        // Types with no Google Fit value type produce no request and an empty list.
        FlowsheetDataType dataType = FlowsheetDataType.toDataType(dataTypeToFetch);
        if (dataType.getGoogleFitValueType() == null)
            return flowsheetReadings;

        String accessToken = getAccessToken();
        if (StringUtils.isBlank(accessToken))
            return flowsheetReadings;

        // With no stored token, a default page token is recorded up front so the callback always
        // has a token for this type even if the response carries no nextPageToken.
        if (recordPageTokens && StringUtils.isBlank(pageToken)) {
            pageTokens.put(dataTypeToFetch, PageTokenStore.getDefaultPageToken());
        }

        String result = "";
        // A per account and per type flag; one failed request only sets it, and a second failure
        // in a row triggers re-authentication.
        String connectionFailKey = accountId + dataTypeToFetch + "RandomFail";
        try {
            result = GoogleFitApiClient.fetchFlowsheetData(accessToken, startDate, endDate, dataTypeToFetch, pageToken, network);
        } catch (SocketException e) { } // Falls through with an empty result; the next sync tries again.
        catch (com.google.android.gms.auth.GoogleAuthException | IOException e) {
            if(AppPreferences.getBooleanWithDefault(connectionFailKey, false)) {
                AppPreferences.putBoolean(connectionFailKey, false);
                // The previous request for this key failed as well.
                handleAuthFailure();
            }
            else {
                AppPreferences.putBoolean(connectionFailKey, true);
            }
        }

        if (StringUtils.isBlank(result)) // If there was a fail, result will still be an empty string.
            return flowsheetReadings;

        // Reaching here means a non-empty response, so any pending failure for this key is
        // cleared.
        AppPreferences.putBoolean(connectionFailKey, false);
        // Desired aggregation and deduplication options.
        boolean isAggregationWindow = (dataType == FlowsheetDataType.DISTANCE_WALKING_RUNNING);
        boolean isDeDuplicationWindow = (dataType == FlowsheetDataType.STEP_COUNT);
        boolean isCombinePointWindow = (dataType == FlowsheetDataType.SYSTOLIC);

        // The stored reading time only moves forward: it starts from the saved value and is raised
        // by newer points.
        long oldReadingTime = getLastReadingTime(accountId, dataTypeToFetch);
        long latestSeenReadingTime = oldReadingTime;
        long latestWindowEndTime = 0;
        long earliestWindowStartTime = Long.MAX_VALUE;
        FlowsheetReading latestReading = null;
        JSONArray pointArray = null;
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json.has("nextPageToken")) {
                String nextPageToken = json.getString("nextPageToken");
                if (recordPageTokens && !StringUtils.isBlank(nextPageToken)) {
                    pageTokens.put(dataTypeToFetch, nextPageToken);
                }
            }
            int numEntries = 0;
            if (json.has("point")) {
                pointArray = json.getJSONArray("point");
                numEntries = pointArray.length();
            }
            else if (json.has("insertedDataPoint")) {
                pointArray = json.getJSONArray("insertedDataPoint");
                numEntries = pointArray.length();
            }
            // A response with neither "point" nor "insertedDataPoint" yields no readings and
            // leaves the saved reading time untouched.
            if (pointArray == null)
                return flowsheetReadings;

            for (int i = 0; i < numEntries; i++) {
                JSONObject entryObj = pointArray.getJSONObject(i);
                String endTimeString = entryObj.getString("endTimeNanos");
                // endTimeNanos is nanoseconds as a string; dropping the last six digits gives
                // milliseconds, e.g. "1700000000123456789" becomes 1700000000123. Strings of six
                // digits or fewer are skipped.
                if (endTimeString.length() > 6) {
                    long endTime = Long.parseLong(endTimeString.substring(0, endTimeString.length() - 6));
                    // Points ending before the requested start are ignored, even if the server
                    // returns them.
                    if (endTime >= startDate.getTime()) {
                        latestSeenReadingTime = Math.max(latestSeenReadingTime, endTime);
                        // On a paged request, summed types only record the span they cover; the
                        // whole span is re-read from scratch below so a day split across pages is
                        // not summed in parts.
                        if ((isAggregationWindow || isDeDuplicationWindow) && !StringUtils.isBlank(pageToken)) {
                            // Delay processing until after we've retrieved the last page for this window.
                            earliestWindowStartTime = Math.min(earliestWindowStartTime, endTime);
                            latestWindowEndTime = Math.max(latestWindowEndTime, endTime);
                        }
                        else {
                            JSONArray valueArray = entryObj.getJSONArray("value");
                            if (valueArray.length() > 0) {
                                JSONObject valueData = valueArray.getJSONObject(0);
                                String originDataSourceId = entryObj.getString("originDataSourceId");
                                FlowsheetReading newReading =
                                        createReading(dataTypeToFetch, endTime, originDataSourceId, isAggregationWindow || isDeDuplicationWindow);
                                if (dataType.getGoogleFitValueType() == GoogleFitValueType.INTEGER_VALUE) {
                                    int intValue = valueData.getInt(GoogleFitValueType.INTEGER_VALUE.getValueTypeString());
                                    // The integer value is converted to the cached unit and then
                                    // truncated to int.
                                    intValue = (int)dataType.googleFitToCache(intValue, unitMap.get(dataType.getValue()));
                                    newReading.setNumericValue(intValue);
                                    // Consider the count for this point as part of the same reading with
                                    // the exact same time, so that we can combine and deduplicate it as needed.
                                    if (isDeDuplicationWindow && latestReading != null && isSameReadingTime(latestReading, newReading)) {
                                        latestReading.setNumericValue(latestReading.getNumericValue() + newReading.getNumericValue());
                                    }
                                    else {
                                        flowsheetReadings.add(newReading);
                                        latestReading = newReading;
                                    }
                                } else if (dataType.getGoogleFitValueType() == GoogleFitValueType.FLOAT_POINT_VALUE) {
                                    double doubleValue = valueData.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                    String originalUnit = unitMap.get(dataType.getValue());
                                    doubleValue = dataType.googleFitToCache(doubleValue, originalUnit);
                                    newReading.setNumericValue(doubleValue);
                                    if (isAggregationWindow) {
                                        if (latestReading != null && isSameReadingTime(latestReading, newReading))
                                            latestReading.setNumericValue(latestReading.getNumericValue() + newReading.getNumericValue());
                                        else {
                                            flowsheetReadings.add(newReading);
                                            latestReading = newReading;
                                        }
                                    } else {
                                        flowsheetReadings.add(newReading);
                                        latestReading = newReading;
                                    }

                                    // The systolic point carries diastolic as its second value;
                                    // the value array must then have at least two entries or a
                                    // JSONException ends parsing for this page.
                                    if (isCombinePointWindow) {
                                        valueData = valueArray.getJSONObject(1);
                                        doubleValue = valueData.getDouble(GoogleFitValueType.FLOAT_POINT_VALUE.getValueTypeString());
                                        doubleValue = FlowsheetDataType.DIASTOLIC.googleFitToCache(doubleValue, originalUnit);
                                        // Diastolic reuses the systolic source unit and is never
                                        // bucketed to the day.
                                        newReading = createReading(FlowsheetDataType.DIASTOLIC.getValue(), endTime, originDataSourceId, false);
                                        newReading.setNumericValue(doubleValue);
                                        flowsheetReadings.add(newReading);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) { return flowsheetReadings; }

        // Values that were deferred during the iteration because of page splitting are
        // requested again by a recursive call over the time span they cover.
        if ((isAggregationWindow || isDeDuplicationWindow) && latestWindowEndTime > 0) {
            // The re-read runs from the start of the earliest deferred day to the end of the
            // latest one with a blank token, so it takes the unpaged path and sums directly.
            flowsheetReadings.addAll(fetchReadings(DateUtil.getStartOfDay(new Date(earliestWindowStartTime)),
                                                   DateUtil.getEndOfDay(new Date(latestWindowEndTime)),
                                                   dataTypeToFetch,
                                                   "",
                                                   false));
        }
        // Saved even when no points passed the filter, in which case the stored value is rewritten
        // unchanged.
        saveLastReadingTime(this.accountId, dataTypeToFetch, latestSeenReadingTime);
        return flowsheetReadings;
    }

    /**
     * Condenses the input array so that we only get one instance of any data type while maintaining the
     * association between systolic and diastolic blood pressures.
     * @param dataTypes Raw input array.
     * @return Condensed array.
     */
    private int[] dedupeDataTypes(int[] dataTypes) {
        Set<Integer> typeSet = new HashSet<>();
        for (int dataTypeInt : dataTypes) {
            typeSet.add(dataTypeInt);
        }
        // Diastolic is always dropped, since it is produced from the systolic request; systolic is
        // also dropped when diastolic was not asked for, so blood pressure is read only when both
        // are wanted.
        if (typeSet.contains(FlowsheetDataType.SYSTOLIC.getValue()) && !typeSet.contains(FlowsheetDataType.DIASTOLIC.getValue()))
            typeSet.remove(FlowsheetDataType.SYSTOLIC.getValue());
        else
            typeSet.remove(FlowsheetDataType.DIASTOLIC.getValue());
        int[] dedupedTypes = new int[typeSet.size()];
        int i = 0;
        // Order follows HashSet iteration, not the input order.
        for (Integer integer : typeSet) {
            dedupedTypes[i] = integer;
            i++;
        }
        return dedupedTypes;
    }

    /**
     * Generates the readings key for the specified dataType
     * @param accountId The patient id for the user.
     * @param dataType The data type to generate the key from
     * @return The preference key
     */
    private static String lastReadingKey(String accountId, int dataType) {
        // The account id and type number are joined with no separator, so keys depend on both
        // concatenated as strings.
        return "Last Reading" + accountId + dataType;
    }

    /**
     * Retrieve latest millis for the data type.
     * @return Millis of the latest reading for the data type.
     * @param accountId The patient id for the user.
     * @param dataType The data type to query by
     */
    static long getLastReadingTime(String accountId, int dataType){
        return AppPreferences.getLong(lastReadingKey(accountId, dataType), 0L);
    }

    /**
     * Generates the last sync key for the given account
     * @param accountId The account associated with the key
     * @return The last sync key
     */
    private static String lastSyncKey(String accountId){
        return "Last Sync" + accountId;
    }

    /**
     * Retrieve latest millis for last sync.
     * @return Millis of the last sync.
     * @param accountId The patient id for the user.
     */
    static long getLastSyncTime(String accountId){
        return AppPreferences.getLong(lastSyncKey(accountId), 0L);
    }

    /**
     * Check if given readings take place at the same time.
     * @param prevReading First flowsheet reading to check.
     * @param nextReading The flowsheet reading following the first.
     * @return True if the two readings are the same.
     */
    private boolean isSameReadingTime(FlowsheetReading prevReading, FlowsheetReading nextReading) {
        // Same calendar day, not same instant, counts as the same time for combining.
        return DateUtil.isSameDay(prevReading.getInstantTaken(), nextReading.getInstantTaken());
    }

    /**
     * Helper for creating new FlowsheetReading objects.
     * @param valueType The data type
     * @param millisTime The time of the reading in millis.
     * @param originDataSourceId The origin Google Fit data source id.
     * @return The created flowsheet reading.
     */
    private FlowsheetReading createReading(int valueType, long millisTime, String originDataSourceId, boolean shouldZeroOutSecondFields) {

        FlowsheetReading newReading = new FlowsheetReading();
        newReading.setExternalSource(FlowsheetReadingExternalSource.GOOGLE_FIT);
        newReading.setDataType(valueType);
        Calendar newReadingCal;
        newReadingCal = Calendar.getInstance();
        newReadingCal.setTimeInMillis(millisTime);
        // aggregated readings are placed at the very beginning
        // of the day by zeroing out the hours and minutes
        if(shouldZeroOutSecondFields) {
            newReadingCal.set(Calendar.HOUR_OF_DAY,newReadingCal.getActualMinimum(Calendar.HOUR_OF_DAY));
            newReadingCal.set(Calendar.MINUTE,newReadingCal.getActualMinimum(Calendar.MINUTE));
        }
        // all reading times should be zero'ed out to the seconds
        newReadingCal.set(Calendar.SECOND,newReadingCal.getActualMinimum(Calendar.SECOND));

        newReading.setInstantTaken(newReadingCal.getTime());
        newReading.setValueType(FlowsheetRowValueType.NUMERIC);

        // Source ids are kept only for non-bucketed readings, since a daily sum mixes several
        // points.
        if (!shouldZeroOutSecondFields && !StringUtils.isBlank(originDataSourceId)) {
            newReading.setOriginDataSourceId(StringUtilities.trimOrEmpty(originDataSourceId));
        }

        return newReading;
    }

    /**
     * Stops syncs and notifies the user to log in again if an auth failure is encountered.
     */
    private void handleAuthFailure() {
        GoogleFitJobScheduler jobScheduler = new GoogleFitJobScheduler(context);
        jobScheduler.cancel();
        NotificationUtil.showGoogleFitReauthNotification(context);
    }

    /**
     * Fetches an access token to allow authenticated API requests.
     * @return Access token for Google Fit, or an empty String if fetch fails.
     */
    private String getAccessToken() {
        String accessTokenTemp = "";
        String accessToken = ThisDeviceUtil.getAtAndExpire(accountId);

        if(!StringUtils.isBlank(accessToken)){
            // The stored value is the token and its expiry millis joined by "&&&"; any other shape
            // or an unparsable expiry forces a refresh.
            String[] splitToken = accessToken.split("&&&");
            if (splitToken.length == 2) {
                try {
                    // The cached token is used up to and including its expiry instant.
                    if(Calendar.getInstance().getTimeInMillis() <= Long.parseLong(splitToken[1])){
                        accessTokenTemp = splitToken[0];
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        if (!StringUtils.isBlank(accessTokenTemp)) {
            return accessTokenTemp;
        } else {
            GoogleFitTokens loginTokens = GoogleFitApiClient.refreshAccessToken(clientId, clientSecret, refreshToken, network);
            if (loginTokens.getFetchResult() == GoogleFitTokens.GoogleFitTokenFetchResult.SUCCESS) {
                accessTokenTemp = loginTokens.getAccessToken();
                // Only a non-blank token with a positive lifetime is cached; otherwise it is still
                // returned but will be refreshed next time.
                if (!StringUtils.isBlank(accessTokenTemp) && loginTokens.getExpiresIn() > 0) {
                    GoogleFitRequests.saveTokens(context, accountId, accessTokenTemp, loginTokens.getExpiresIn());
                }
            }
            else if (loginTokens.getFetchResult() == GoogleFitTokens.GoogleFitTokenFetchResult.FAILURE) {
                // A CONNECTION_FAILED result leaves syncing scheduled and returns an empty token,
                // so the caller skips this type.
                handleAuthFailure();
            }
            else if (loginTokens.getFetchResult() == GoogleFitTokens.GoogleFitTokenFetchResult.CONNECTION_FAILED) {
                // connection failure occurred, do nothing.
            }
        }
        return accessTokenTemp;
    }

    /**
     * Update stored millis for WHEN the latest reading was for the data type in question.
     * @param millis The time of the reading in millis.
     * @param accountId The patient id for the user.
     * @param dataType The data type in question.
     */
    private void saveLastReadingTime(String accountId, int dataType, long millis){
        AppPreferences.putLong(lastReadingKey(accountId, dataType), millis);
    }

    /**
     * Update stored millis for the last sync.
     * @param accountId The patient id for the user.
     * @param millis Last sync time in millis.
     */
    private void saveLastSyncTime(String accountId, long millis){
        AppPreferences.putLong(lastSyncKey(accountId), millis);
    }

    @Override
    protected List<FlowsheetReading> doInBackground(Void... voids) {
        // Null return means nothing was fetched and no sync time is saved.
        if (StringUtils.isBlank(accountId) || StringUtils.isBlank(refreshToken) ||
                dataTypes == null || dataTypes.length == 0)
            return null;

        List<FlowsheetReading> readings = new ArrayList<>();
        Date endTime = new Date();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(endTime);
        // The window spans lookbackDays calendar days back from now, e.g. 7 gives the same time of
        // day one week ago.
        startCal.add(Calendar.DATE, -lookbackDays);
        Date startTime = startCal.getTime();

        int[] dedupedDataTypes = dedupeDataTypes(dataTypes);
        Map<Integer, String> storedTokens = PageTokenStore.loadPageTokens(accountId, dedupedDataTypes);
        Set<String> alreadyFetched = new HashSet<>();
        for (int dataTypeInt : dedupedDataTypes) {
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(dataTypeInt);
            // Types sharing the same request content are fetched once; the first type in iteration
            // order wins.
            if (!alreadyFetched.contains(dataType.getGoogleFitRestRequestContent())) {
                alreadyFetched.add(dataType.getGoogleFitRestRequestContent());
                String pageToken = storedTokens.get(dataTypeInt);
                readings.addAll(fetchReadings(startTime, endTime, dataTypeInt, pageToken, true));
            }
        }
        // The sync time is saved even when every fetch returned nothing.
        saveLastSyncTime(this.accountId, Calendar.getInstance(LocaleUtil.getDeviceTimeZone()).getTimeInMillis());
        return readings;
    }

    @Override
    protected void onPostExecute(List<FlowsheetReading> flowsheetReadings) {
        if (flowsheetReadings == null || flowsheetReadings.isEmpty()) {
            callback.onEmpty();
        }
        else {
            callback.onReadingsLoaded(flowsheetReadings, this.pageTokens);
        }
    }
}
