/*
 * Screen fragment for entering, editing and deleting the readings of one flowsheet at a chosen
 * instant or day. It starts in one of two ways: from a flowsheet passed in the arguments, with
 * optional existing readings, or from an episode id, in which case it first fetches the flowsheet
 * and pages its readings into the Session cache. Rendering builds one cell per adjusted row in the
 * shared Session list, after inserting synthetic metadata rows and splitting the combined insulin
 * row in two; onStop undoes both edits. Focus listeners and pickers feed enteredValues and
 * rowTimes, which save validation and the XML request builders read. After the server accepts a
 * request, the matching readings are dropped from the cache; for a save they are then refetched
 * and spliced back in place.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.CustomListAdapter;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.graphics.GraphLegend;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddFlowsheetReadingsFragment extends MyChartFragment {

    /**
     * Argument keys are prefixed with the class name so they do not collide with other entries in
     * the same Bundle.
     */
    private static final String EXTRA_FLOWSHEET = AddFlowsheetReadingsFragment.class.getName() + "#EXTRA_FLOWSHEET";
    private static final String EXTRA_DATE = AddFlowsheetReadingsFragment.class.getName() + "#EXTRA_DATE";
    private static final String EXTRA_ROW_ID_READING_MAP = AddFlowsheetReadingsFragment.class.getName() + "#EXTRA_ROW_ID_READING_MAP";
    private static final String EXTRA_ROW_READONLY = AddFlowsheetReadingsFragment.class.getName() + "#EXTRA_ROW_READONLY";
    private static final String EXTRA_EPISODE_ID = AddFlowsheetReadingsFragment.class.getName() + "#EXTRA_EPISODE_ID";

    /**
     * Preference key suffix for the user's choice not to see the incomplete-load prompt again;
     * getNotShowAgainKey prepends a token prefix before use.
     */
    private static final String KEY_NOT_SHOW_AGAIN = AddFlowsheetReadingsFragment.class.getName() + "#KEY_NOT_SHOW_AGAIN";

    /**
     * Caps how many reading pages one episode load may request; hasExceededLoadAttempts applies
     * it.
     */
    private static final int MAX_LOAD_ATTEMPTS = 5;

    private AddReadingsListener listener;
    private View scrollView;
    private TextView bannerView;
    private TextView instructionsView;
    private View dateRootView;
    private TextView dateText;
    private LinearLayout rowsContainer;
    private Button deleteButton;
    private View loadingView;
    private TextView loadingMessage;

    private Flowsheet flowsheet;
    private String episodeId;
    /**
     * Instant the readings are entered for. It stays null until it comes from the arguments, from
     * existing readings or from the pickers. Day-entry flowsheets use only its day and keep
     * per-row times in rowTimes.
     */
    private Date selectedDate = null;

    /**
     * Default locale captured at setup. It is put back after the pickers switch the default to the
     * app locale.
     */
    private Locale savedLocale;
    /**
     * Holds the day chosen in the date picker until onTimePicked adds the hour and minute for
     * non-day-entry flowsheets.
     */
    private final Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
    /**
     * True from a date pick until the chained time picker closes, so that restoreLocale leaves the
     * app locale in place in between.
     */
    private boolean datePickerOpen;
    /**
     * Set by onTimePicked for day-entry flowsheets. restoreFocusAfterPicker consumes it once and
     * skips its own focus handling, so the delayed refocus started in onTimePicked is not undone.
     */
    private boolean suppressFocusRestore;

    /**
     * Name label and field of the reading cell that last gained focus; used to move focus back
     * after a picker closes and to reopen the keyboard.
     */
    private TextView focusedReadingView;
    private View focusedView;

    /**
     * State parked while a time picker is open for a list row, so that onTimePicked can open the
     * list dialog for that same row afterwards.
     */
    private boolean pendingCustomListClick;
    private TextView pendingReadingView;
    private TextView pendingNoneditableView;
    private FlowsheetRowWithReadings pendingRow;

    /**
     * Existing readings being edited, keyed by row id. An empty map means the screen creates new
     * readings; hasNoReadings and many branches test this.
     */
    private final Map<String, FlowsheetReading> readingsByRowId = new HashMap<>();
    /**
     * Row id to the selected position in that row's custom-list options.
     */
    private final Map<String, Integer> customListSelections = new HashMap<>();
    /**
     * Row id to the value to save. Numeric values are stored in invariant decimal form, so
     * Double.parseDouble can read them during validation and warnings.
     */
    private final Map<String, String> enteredValues = new HashMap<>();
    /**
     * Row id to the time chosen for day-entry flowsheets. Any row that has a value but no entry
     * here blocks saving through findMissingTimeError.
     */
    private final Map<String, Date> rowTimes = new HashMap<>();
    /**
     * Row id to row definition, rebuilt from the flowsheet, including the fake metadata rows added
     * to it.
     */
    private final Map<String, FlowsheetRow> rowsById = new HashMap<>();
    /**
     * Row id to the view that shows its value. missingReadingViews holds the label shown when a
     * row has none; refreshReadingViews rewrites both.
     */
    private final Map<String, TextView> readingViews = new HashMap<>();
    private final Map<String, TextView> missingReadingViews = new HashMap<>();

    private boolean readOnly;
    /**
     * False after the last focus loss produced a validation error. Saving and focus-gain handling
     * wait until a later blur passes validation.
     */
    private boolean inputValid = true;
    /**
     * Time label of the row whose time picker is open; onTimePicked writes the chosen time into
     * it.
     */
    private TextView pendingTimeView;
    private androidx.appcompat.app.AlertDialog customListDialog;
    private boolean hasUnits;
    private boolean deletingReadings;
    /**
     * Guards against starting a second save or delete while one is in flight. getAndSet makes the
     * check and the set a single step.
     */
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);
    /**
     * Set whenever a value is entered, changed or cleared; reported through hasUnsavedChanges.
     */
    private boolean hasUserChanges;
    /**
     * Font scale seen at the last resume; -1 means nothing is recorded yet.
     */
    private float lastFontScale = -1;
    /**
     * Combined insulin row that splitInsulinRow took out of the shared row list.
     * reorderInsulinRows puts it back and then clears this field.
     */
    private FlowsheetInsulinRowWithReadings insulinRow;
    /**
     * True when the fragment was started with an episode id. onCreate then skips setup, and
     * onViewCreated loads the flowsheet first.
     */
    private boolean usesEpisodeId = false;
    /**
     * Page requests made in the current episode load; reset before each load.
     */
    private int loadAttempts = 0;

    /**
     * Callbacks to the host activity, which onAttach requires to implement this interface.
     */
    interface AddReadingsListener {
        void onAddReadingFailed();
        void onDialogDismissed();
        void onToastShown();
    }

    /**
     * Creates the fragment for a known flowsheet and date. The readings map is stored only when it
     * is non-empty, so an empty map and null both open the screen in new-entry mode.
     */
    public static AddFlowsheetReadingsFragment newInstance(final Flowsheet flowsheet, final Date date, final HashMap<String, FlowsheetReading> readings, final boolean readOnly) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        args.putLong(EXTRA_DATE, date.getTime());
        if (readings != null && !readings.isEmpty()) {
            args.putSerializable(EXTRA_ROW_ID_READING_MAP, readings);
        }
        args.putBoolean(EXTRA_ROW_READONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment without a date argument. getLong then returns 0, which onCreate treats
     * as no date; initSelectedDate fills one in.
     */
    public static AddFlowsheetReadingsFragment newInstanceForFlowsheet(final Flowsheet flowsheet) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment from an episode id alone; the flowsheet and its readings are fetched
     * once the view exists.
     */
    public static AddFlowsheetReadingsFragment newInstanceForEpisode(String episodeId) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_EPISODE_ID, episodeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement AddReadingsListener; any other context fails at once with
        // ClassCastException.
        if (context instanceof AddReadingsListener) {
            listener = (AddReadingsListener) context;
        }
        else {
            throw new ClassCastException(context.toString() + " must implement " + AddReadingsListener.class.getName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called to add the save item.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // A non-empty episode id selects the loading path, where the rest of the setup waits
            // until loadFlowsheet succeeds.
            episodeId = getArguments().getString(EXTRA_EPISODE_ID);
            if (episodeId == null || episodeId.isEmpty()) {
                flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);
                long timeMillis = getArguments().getLong(EXTRA_DATE);
                //noinspection ConstantConditions
                if (timeMillis > 0) {
                    selectedDate = new Date(timeMillis);
                }
                // Readings arrive as the serialized HashMap that newInstance stored; when it is
                // absent, readingsByRowId stays empty.
                HashMap<String, FlowsheetReading> readings = (HashMap<String, FlowsheetReading>) getArguments().getSerializable(EXTRA_ROW_ID_READING_MAP);
                if (readings != null && !readings.isEmpty()) {
                    readingsByRowId.clear();
                    readingsByRowId.putAll(readings);
                }
                // The screen is editable when the flag is absent.
                readOnly = getArguments().getBoolean(EXTRA_ROW_READONLY, false);
            } else {
                usesEpisodeId = true;
                return;
            }
        }
        //noinspection ConstantConditions
        flowsheet.addFakeMetadataRows(getContext());
        addMetadataReadings(readingsByRowId);
        rebuildRowsById();
        initSelectedDate();
        savedLocale = Locale.getDefault();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_tmh_add_readings_fragment, container, false);
        scrollView = view.findViewById(R.id.wp_flowsheet_add_readings_scroll_view);
        bannerView = view.findViewById(R.id.wp_flowsheet_add_readings_banner);
        instructionsView = view.findViewById(R.id.wp_flowsheet_add_readings_instructions);
        dateRootView = view.findViewById(R.id.wp_flowsheet_add_readings_date_root);
        dateText = view.findViewById(R.id.wp_flowsheet_add_readings_date);
        rowsContainer = view.findViewById(R.id.wp_flowsheet_add_reading_rows_container);
        deleteButton = view.findViewById(R.id.wp_flowsheet_delete_readings);
        loadingView = view.findViewById(R.id.wp_flowsheet_update_readings);
        loadingMessage = loadingView.findViewById(R.id.wp_loading_message);

        // Without a theme, the layout's default colours are kept.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            bannerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Flowsheet-based screens render at once; episode-based ones show the loading view until
        // paging finishes.
        if (!usesEpisodeId) {
            renderContent();
        }
        else {
            loadingView.setVisibility(View.VISIBLE);
            loadFlowsheet(episodeId);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Read-only screens get no save item, but menu icons are tinted either way.
        if (!readOnly) {
            inflater.inflate(R.menu.wp_tmh_add_flowsheet_readings, menu);
        }
        IPETheme theme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.wp_tmh_save_readings) {
            // The save item is consumed even on a read-only screen, although it is inflated only
            // on editable ones.
            if (!readOnly) {
                onSaveClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws values when the font scale changed while the screen was paused. Example: the
        // first resume at 1.0 only records it; after the user sets 1.3 and returns, the values are
        // refreshed and 1.3 is recorded.
        final float fontScale = getResources().getConfiguration().fontScale;
        if (lastFontScale < 0) {
            lastFontScale = fontScale;
        }
        else {
            if (lastFontScale != fontScale) {
                refreshReadingViews();
            }
            lastFontScale = fontScale;
        }
    }

    @Override
    public void onStop() {
        // Undoes the temporary edits to shared state: fake metadata rows leave the flowsheet,
        // metadata row wrappers leave the Session row list, and the split insulin halves are
        // merged back. The next render for this episode then starts from the stored layout.
        super.onStop();
        if (flowsheet != null) {
            flowsheet.removeFakeMetadataRows();
            List<FlowsheetRowWithReadings> rows = Session.getAdjustedRows(flowsheet.getEpisodeId());
            removeMetadataRows(rows);
            reorderInsulinRows(rows);
        }
    }

    private void loadFlowsheet(@NonNull String episodeId) {
        // On success, repeats in the same order the setup that onCreate skipped. It then builds
        // the Session row list and pages readings from the start of last year to the end of today.
        FlowsheetTasks.getFlowsheetInfo(episodeId, new FlowsheetTasks.FlowsheetInfoCallback() {
            @Override
            public void onError(final ServerResponse serverResponse) {
                // A failed flowsheet fetch hides the loading view and hands the response to
                // onWebServiceTaskFailed.
                loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                loadingView.setVisibility(View.GONE);
                onWebServiceTaskFailed(serverResponse, true);
            }

            @Override
            public void onSuccess(final Flowsheet result) {
                flowsheet = result;

                //noinspection ConstantConditions
                flowsheet.addFakeMetadataRows(getContext());
                addMetadataReadings(readingsByRowId);
                rebuildRowsById();
                initSelectedDate();
                savedLocale = Locale.getDefault();
                buildRowGroups();

                // Resets the page counter so that each load gets the full allowance.
                loadAttempts = 0;
                final Date startTime = DateUtil.startOfLastYear();
                final Date endTime = DateUtil.endOfDay(new Date());
                loadReadingsForEpisode(episodeId, startTime, endTime, new LinkedList<FlowsheetReading>());
            }
        });
    }

    /**
     * Pages readings backward. Each request keeps startTime and uses the end instant the previous
     * response returned. Each new page is inserted at the front of the accumulated list.
     */
    private void loadReadingsForEpisode(final String episodeId,
                                        final Date startTime,
                                        final Date endTime,
                                        final List<FlowsheetReading> readings) {
        // After the page cap is reached, stores what has arrived, renders it and tells the user
        // that loading stopped at endTime, the end instant the next request would have used.
        if (hasExceededLoadAttempts()) {
            Session.setFlowsheetReadings(episodeId, new ArrayList<>(readings));
            loadingView.setVisibility(View.GONE);
            renderContent();
            showIncompleteLoadPrompt(endTime);
            return;
        }
        FlowsheetTasks.getReadings(episodeId, startTime, endTime, new FlowsheetTasks.ReadingsCallback() {
            @Override
            public void onError(final ServerResponse serverResponse) {
                loadingMessage.setText(R.string.wp_generic_data_cannot_be_loaded_message);
                loadingView.setVisibility(View.GONE);
                onWebServiceTaskFailed(serverResponse, true);
            }

            @Override
            public void onSuccess(final GetReadingsResponse response) {
                // Prepended, so the page fetched with the newer end instant sits ahead of the
                // pages already gathered.
                readings.addAll(0, response.getReadings());
                Date nextEndTime = response.getNextEndInstant();
                // Paging stops when the server reports no more data or gives no next end instant.
                // A copy of the list goes into Session.
                if (response.hasMoreData() && nextEndTime != null) {
                    loadReadingsForEpisode(episodeId, startTime, nextEndTime, readings);
                }
                else {
                    Session.setFlowsheetReadings(episodeId, new ArrayList<>(readings));
                    loadingView.setVisibility(View.GONE);
                    renderContent();
                }
            }
        });
    }

    /**
     * Refetches the readings for the saved slot, splices them into the cached list at index and
     * then reports the save.
     */
    private void loadReadingsAndInsert(final Date startTime,
                                       final Date endTime,
                                       final List<FlowsheetReading> total,
                                       final int index,
                                       final boolean isPartial) {
        List<FlowsheetReading> allReadings = new LinkedList<>();
        loadReadingsPage(startTime, endTime, total, index, allReadings, isPartial);
    }

    /**
     * Same backward paging as loadReadingsForEpisode, but with no attempt cap. The gathered pages
     * are inserted into total as one block at index, so they stay together in the cached list.
     */
    private void loadReadingsPage(@NonNull final Date startTime,
                                  @NonNull final Date endTime,
                                  @NonNull final List<FlowsheetReading> total,
                                  final int index,
                                  @NonNull final List<FlowsheetReading> readings,
                                  final boolean isPartial) {
        FlowsheetTasks.getReadings(flowsheet.getEpisodeId(), startTime, endTime, new FlowsheetTasks.ReadingsCallback() {
            @Override
            public void onError(final ServerResponse serverResponse) {
                showAddReadingError();
            }

            @Override
            public void onSuccess(final GetReadingsResponse response) {
                readings.addAll(0, response.getReadings());
                Date nextEndTime = response.getNextEndInstant();
                if (response.hasMoreData() && nextEndTime != null) {
                    loadReadingsPage(startTime, nextEndTime, total, index, readings, isPartial);
                }
                else {
                    total.addAll(index, readings);
                    // The per-row last-reading times are recomputed from the updated cache before
                    // the result is shown.
                    int messageId = isPartial ? R.string.wp_flowsheet_addreadingsaved_partial : R.string.wp_flowsheet_addreadingsaved;
                    initReadingTimes();
                    showSaveResult(isPartial, messageId);
                }
            }
        });
    }

    /**
     * Undoes the busy state set by confirmSave or confirmDelete (loading view, dimmed form,
     * saveInProgress, delete flag) so the user can retry, then tells the host.
     */
    private void showAddReadingError() {
        DialogHelper.createMessageDialog(getContext(), R.string.wp_flowsheet_addreadingfail);
        loadingView.setVisibility(View.GONE);
        scrollView.setAlpha(1.0F);
        saveInProgress.set(false);
        deletingReadings = false;
        listener.onAddReadingFailed();
    }

    /**
     * Runs after the server accepts the request. A delete only drops the cached readings at the
     * selected minute or day. A save drops them, then refetches that slot and inserts it at the
     * position removeNewerReadings returns.
     */
    private void finishDelete(boolean isPartial) {
        if (deletingReadings) {
            removeNewerReadings();
            deletingReadings = false;
            initReadingTimes();
            showSaveResult(isPartial, isPartial ? R.string.wp_flowsheet_addreadingdeleted_partial : R.string.wp_flowsheet_addreadingdeleted);
        }
        else {
            reinsertReadings(removeNewerReadings(), isPartial);
        }
    }

    /**
     * A partial success shows a dialog and notifies the host when it is dismissed. A full success
     * shows a short toast and notifies the host at once.
     */
    private void showSaveResult(boolean isPartial, int messageId) {
        if (isPartial) {
            DialogHelper.createMessageDialogWithListener(getContext(), 0, messageId, 0, new DialogHelper.OkListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onDialogDismissed();
                }

                @Override
                public void onOkClick(DialogInterface dialog, int which) {
                }
            });
        }
        else {
            Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
            listener.onToastShown();
        }
    }

    /**
     * Skipped once the user has chosen not to see it again; only the negative button stores that
     * choice.
     */
    private void showIncompleteLoadPrompt(Date lastEndTime) {
        if (AppPreferences.getBooleanWithDefault(getNotShowAgainKey(), false)) {
            return;
        }

        String title = getString(R.string.wp_flowsheet_incomplete_load_title);
        String message = getString(R.string.wp_flowsheet_incomplete_load_message, DateUtil.formatDateOfType(getContext(), lastEndTime, DateUtil.DateFormatType.DATE));
        String positiveText = getString(R.string.wp_flowsheet_too_many_readings_ok);
        String negativeText = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);
        DialogHelper.createConfirmDialogText(getContext(), title, message, positiveText, negativeText, new DialogHelper.YesNoListener() {
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // Do not show this prompt again
                AppPreferences.putBoolean(getNotShowAgainKey(), true);
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * The key is scoped by the token prefix that AppPreferences builds.
     */
    private String getNotShowAgainKey() {
        return AppPreferences.buildTokenPrefix() + KEY_NOT_SHOW_AGAIN;
    }

    // Limits how many pages of readings are requested before giving up on a full load
    private boolean hasExceededLoadAttempts() {
        // Post-increment: calls seeing counts 0 through 4 may request a page, and the sixth call
        // sees 5 and returns true. One load therefore makes at most five page requests.
        return loadAttempts++ >= MAX_LOAD_ATTEMPTS;
    }

    /**
     * A negative index means the cache was empty. The search below then returns -1, so the
     * insertion point becomes 0. Day-entry flowsheets refetch the whole day; others refetch just
     * the selected instant.
     */
    private void reinsertReadings(int index, boolean isPartial) {
        List<FlowsheetReading> total = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (total == null) {
            return;
        }
        boolean isDayEntry = flowsheet.isDayEntry();
        Date startTime;
        Date endTime;
        if (index < 0) {
            //noinspection ConstantConditions
            index = binarySearchReading(total, 0, total.size(), selectedDate, isDayEntry) + 1;
        }
        if (isDayEntry) {
            startTime = DateUtil.startOfDay(selectedDate);
            endTime = DateUtil.endOfDay(selectedDate);
        }
        else {
            startTime = selectedDate;
            endTime = selectedDate;
        }
        loadReadingsAndInsert(startTime, endTime, total, index, isPartial);
    }

    /**
     * Searches total, taken to be ordered by instant, within [min, max) for value. A match means
     * the same day for day entries and the same minute otherwise. On a match it returns the index
     * of the last matching reading; otherwise it returns the insertion index, and -1 for an empty
     * list. Example with times 9:00, 10:00, 11:00: 10:00 returns 1, while 10:30 checks index 1,
     * then index 2, and returns 2.
     */
    private int binarySearchReading(List<FlowsheetReading> total, int min, int max, Date value, boolean isDayEntry) {
        if (total == null || total.size() == 0) {
            return -1;
        }

        int num = (max + min) / 2;
        // Reached only when min equals max, an empty range; max is then the insertion point.
        if (num == max) {
            return max;
        }

        Date readingValue = total.get(num).getInstantTaken();
        if (compareReadingDates(readingValue, value, isDayEntry)) {
            // Walks right past equal matches so the caller gets the last one; for example, 10:00,
            // 10:00, 11:00 searched for 10:00 returns 1.
            while (num + 1 < total.size() && compareReadingDates(total.get(num + 1).getInstantTaken(), value, isDayEntry)) {
                num += 1;
            }
            return num;
        }

        // One-element range: the value goes before this element if the element is later, otherwise
        // after it.
        if (num == min) {
            return readingValue.after(value) ? num : num + 1;
        }

        if (readingValue.after(value)) {
            return binarySearchReading(total, min, num, value, isDayEntry);
        }

        return binarySearchReading(total, num + 1, max, value, isDayEntry);
    }

    /**
     * Removes from the cached list every reading at the selected minute or day and returns where
     * fresh readings belong. Example: for 9:00, 10:00, 10:00, 11:00 and selected 10:00 the search
     * gives 2; indexes 2 and 1 are removed and 1 is returned. With no match the insertion point is
     * returned as is; -1 means no cache or an empty one.
     */
    private int removeNewerReadings() {
        List<FlowsheetReading> total = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (total == null) {
            return -1;
        }
        boolean isDayEntry = flowsheet.isDayEntry();
        //noinspection ConstantConditions
        int index = binarySearchReading(total, 0, total.size(), selectedDate, isDayEntry);

        if (index < 0) {
            return -1;
        }

        if (index == total.size() || (!compareReadingDates(total.get(index).getInstantTaken(), selectedDate, isDayEntry))) {
            return index;
        }

        // Matches are contiguous and the search returned the last of them, so walking left removes
        // them all.
        while (index >= 0 && compareReadingDates(total.get(index).getInstantTaken(), selectedDate, isDayEntry)) {
            total.remove(index);
            index -= 1;
        }

        // Everything up to the start was removed, so new readings go at the front.
        if (index < 0) {
            return 0;
        }

        return index + 1;
    }

    /**
     * Day-entry flowsheets compare by calendar day and others by minute, the same granularity
     * selectedDate is chosen with.
     */
    private boolean compareReadingDates(Date reading, Date value, boolean isDayEntry) {
        return isDayEntry ? DateUtil.isSameDay(reading, value) : DateUtil.isSameMinute(reading, value);
    }

    /**
     * Rebuilds the Session map of each row's last reading time in place. Walking the list from the
     * end keeps the first instant seen for each row, which is the latest when the list is in time
     * order.
     */
    private void initReadingTimes() {
        Map<String, Date> lastTimes = Session.getLastReadings(flowsheet.getEpisodeId());
        lastTimes.clear();
        List<FlowsheetReading> total = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        for (int i = total.size() - 1; i >= 0; i -= 1) {
            FlowsheetReading reading = total.get(i);
            if (!lastTimes.containsKey(reading.getRowId())) {
                lastTimes.put(reading.getRowId(), reading.getInstantTaken());
            }
        }
    }

    /**
     * Moving focus to the date row makes the focused reading field lose focus. Its listener then
     * commits or rejects the value before the checks below read enteredValues and inputValid.
     */
    void onSaveClicked() {
        dateRootView.requestFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        // The blur above may have just failed validation and shown its own dialog.
        if (!inputValid) {
            return;
        }

        // Day-entry flowsheets need a time for every entered row before the values are checked.
        if (flowsheet.isDayEntry()) {
            String error = findMissingTimeError();
            if (error != null) {
                DialogHelper.createMessageDialogText(getContext(), error);
                return;
            }
        }

        // Hard bounds are checked first; abnormal-value warnings come only after every value
        // passes.
        String error = validateInputs();
        if (error == null) {
            confirmAbnormalValues();
        }
        else {
            DialogHelper.showMessageDialogText(getContext(), getString(R.string.wp_flowsheet_unexpected_value_alert_title), error);
        }
    }

    /**
     * Switches the default locale to the app locale for the picker; restoreLocale or
     * restoreFocusAfterPicker put savedLocale back. When date is today, only past times are
     * allowed. A null value passes -1 for both hour and minute.
     */
    private void showTimePicker(Date date, Date value, String header, String message) {
        Locale.setDefault(LocaleUtil.getLocale());
        TimePickerFragment.AllowedTimeType allowedTimeType = DateUtil.isToday(date) ? TimePickerFragment.AllowedTimeType.Past : TimePickerFragment.AllowedTimeType.All;
        int hour = -1;
        int minute = -1;
        if (value != null) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            calendar.setTime(value);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute, allowedTimeType, null);
        timePickerFragment.setTitle(header);
        timePickerFragment.setMessage(message);
        timePickerFragment.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
        timePickerFragment.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
        timePickerFragment.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#showTimePicker");
    }

    /**
     * Collects rows whose numeric value lies outside the warning bounds, which are separate from
     * the hard bounds that validateValue enforces. Example: a warning maximum of 180 and a value
     * of "200" add that row's name. With no names collected, saving starts at once; otherwise it
     * starts only if the user confirms.
     */
    private void confirmAbnormalValues() {
        List<String> rowNames = new ArrayList<>();
        for (Map.Entry<String, String> entry : enteredValues.entrySet()) {
            String rowId = entry.getKey();
            String value = entry.getValue();

            // Get the row and check if the value is outside the warning bounds
            FlowsheetRow row = rowsById.get(rowId);
            // Stored numeric values are invariant strings, so plain Double.parseDouble reads them.
            if (row.isNumeric() && FlowsheetUtils.isNumeric(value)) {
                double dblValue = Double.parseDouble(value);
                if ((row.hasWarningMaxValue() && dblValue > row.getWarningMaxValue()) || (row.hasWarningMinValue() && dblValue < row.getWarningMinValue())) {
                    rowNames.add(row.getName());
                }
            }
        }

        if (rowNames.size() == 0) {
            confirmSave();
        }
        else {
            // Show alert dialog saying which rows are abnormal
            Map<String, String> rowNameArgs = new HashMap<>();
            rowNameArgs.put("AbnormalRowNames", joinAbnormalRowNames(rowNames));
            String message = CustomStrings.getFormattedString(getContext(), CustomStrings.StringType.ABNORMAL_FLOWSHEET_READING_ALERT, rowNameArgs);
            String positiveText = getString(R.string.wp_flowsheet_add_readings_continue_saving);
            String negativeText = getString(R.string.wp_flowsheet_add_readings_go_back);
            DialogHelper.createConfirmDialogText(getContext(), "", message, positiveText, negativeText, new DialogHelper.YesNoListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    confirmSave();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * Joins the row names with the configured list separator for the alert text.
     */
    private String joinAbnormalRowNames(List<String> rowNames) {
        String separator = CustomStrings.lookupString(getContext(), CustomStrings.StringType.LIST_SEPARATOR_PRIMARY);
        return StringUtilities.join(rowNames, separator);
    }

    /**
     * getAndSet returns the old flag, so a second tap while a request is in flight does nothing.
     * The delete flag tells finishDelete not to refetch.
     */
    private void confirmDelete() {
        if (!saveInProgress.getAndSet(true)) {
            loadingMessage.setText(R.string.wp_flowsheet_delete_readings_dialog);
            loadingView.setVisibility(View.VISIBLE);
            ThemeUiUtil.hideKeyboard(getActivity());
            deletingReadings = true;
            performSave(buildDeleteRequestXml());
        }
    }

    /**
     * Same single-flight guard as confirmDelete. Building the request here also strips metadata
     * entries out of enteredValues and readingsByRowId.
     */
    private void confirmSave() {
        if (!saveInProgress.getAndSet(true)) {
            loadingMessage.setText(R.string.wp_flowsheet_save_readings_dialog);
            loadingView.setVisibility(View.VISIBLE);
            ThemeUiUtil.hideKeyboard(getActivity());
            performSave(buildSaveRequestXml());
        }
    }

    /**
     * Dims the form while the request runs. Both success callbacks go through finishDelete, which
     * handles saves and deletes; the flag passed picks the partial-success messages.
     */
    private void performSave(final String xml) {
        scrollView.setAlpha(0.25F);
        FlowsheetTasks.addReadings(xml, new FlowsheetTasks.AddReadingsCallback() {
            @Override
            public void onError(final ServerResponse serverResponse) {
                showAddReadingError();
            }

            @Override
            public void onSuccess() {
                // Full success is reported with false.
                finishDelete(false);
            }

            @Override
            public void onPartialSuccess() {
                finishDelete(true);
            }
        });
    }

    /**
     * True when at least one entered value belongs to a real row; a value on a fake metadata row
     * alone does not count.
     */
    private boolean hasEnteredValues() {
        for (String rowId : enteredValues.keySet()) {
            if (rowsById.get(rowId) instanceof FlowsheetFakeMetadataRow) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * True in new-entry mode, where no existing readings were supplied or chosen.
     */
    private boolean hasNoReadings() {
        return readingsByRowId.isEmpty();
    }

    /**
     * Fills the static parts of the screen and the rows. Read-only screens then get the snackbar;
     * editable ones get the delete button when readings exist.
     */
    private void renderContent() {
        showBanner();
        showInstructions();
        updateDateView();
        populateRows();
        if (readOnly) {
            showNoneditableSnackbar();
        }
        else {
            setupDeleteButton();
        }
    }

    /**
     * The banner stays hidden when the configured header string is blank.
     */
    private void showBanner() {
        Context context = getContext();
        String banner = CustomStrings.lookupString(context, CustomStrings.StringType.TRACK_MY_HEALTH_HEADER);
        if (!StringUtils.isBlank(banner)) {
            bannerView.setText(banner);
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    private void showInstructions() {
        String instructions = flowsheet.getInstructions();
        if (!StringUtils.isBlank(instructions)) {
            instructionsView.setText(instructions);
            instructionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The date row is tappable only when the flowsheet is not day-entry, no existing readings are
     * loaded and the screen is editable. If either of the first two conditions fails, the date
     * text is greyed. Day entries show only the date; other flowsheets show date and time.
     */
    private void updateDateView() {
        boolean isDayEntry = flowsheet.isDayEntry();
        DateUtil.DateFormatType formatType = isDayEntry
                ? DateUtil.DateFormatType.MEDIUM
                : DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME;
        boolean enabled = !isDayEntry && hasNoReadings();
        dateText.setText(DateUtil.formatDateOfType(getContext(), selectedDate, formatType));
        if (enabled) {
            if (!readOnly) {
                dateRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Locale.setDefault(LocaleUtil.getLocale());
                        DatePickerFragment datePicker;
                        //noinspection ConstantConditions
                        if (selectedDate == null) {
                            // With no date yet, the picker gets -1 for each field; only past dates
                            // are allowed either way.
                            datePicker = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
                        }
                        else {
                            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
                            calendar.setTime(selectedDate);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            datePicker = new DatePickerFragment(year, month, day, DatePickerFragment.AllowedDateType.Past, null);
                        }
                        datePicker.setTitle(flowsheet.getName());
                        datePicker.setMessage(getString(R.string.wp_flowsheet_select_date_message));
                        datePicker.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
                        datePicker.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
                        datePicker.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#setupDateView");
                    }
                });
            }
        }
        else {
            dateText.setTextColor(AndroidCompat.getColorCompat(getContext(), R.color.wp_tmh_add_readings_date_disabled));
        }

        // Posted so it runs after layout. Initial focus then lands on the date row rather than the
        // first reading field, whose focus listener could open a time picker.
        dateRootView.post(new Runnable() {
            @Override
            public void run() {
                dateRootView.requestFocus();
            }
        });
    }

    /**
     * Deleting applies only to existing readings, so the button stays hidden in new-entry mode; a
     * confirmation dialog comes before confirmDelete.
     */
    private void setupDeleteButton() {
        if (!hasNoReadings()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.createConfirmDialog(getContext(), R.string.wp_flowsheet_delete_readings_dialog_title, R.string.wp_flowsheet_delete_readings_dialog_message, R.string.wp_flowsheet_delete_readings_dialog_positive, R.string.wp_flowsheet_delete_readings_dialog_negative, new DialogHelper.YesNoListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            confirmDelete();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                }
            });
        }
    }

    /**
     * In new-entry mode with no date given, tries the current minute. A free slot is taken
     * directly. An occupied slot asks the user either to edit those readings or to pick another
     * time, or only to pick a time when they can't be edited. Otherwise the date comes from the
     * readings being edited.
     */
    private void initSelectedDate() {
        if (hasNoReadings()) {
            //noinspection ConstantConditions
            if (selectedDate == null) {
                Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
                calendar.set(Calendar.SECOND, 0);
                Date date = calendar.getTime();
                Map<String, FlowsheetReading> readings = FlowsheetUtils.getReadingsAt(flowsheet, date);
                if (readings.isEmpty()) {
                    selectedDate = date;
                }
                else {
                    if (FlowsheetUtils.areReadingsEditable(flowsheet, date)) {
                        promptPickDateTime(date);
                    }
                    else {
                        promptNoneditablePickTime(date);
                    }
                }
            }
        }
        else {
            selectedDate = loadEnteredValuesFromReadings();
        }
    }

    /**
     * Copies the readings being edited into enteredValues, rowTimes and customListSelections,
     * clearing all three first. It returns the instant of whichever reading the map yields first.
     * HashMap order is not defined, so readings at different instants give no fixed choice.
     */
    private Date loadEnteredValuesFromReadings() {
        Date selectedDate = null;
        enteredValues.clear();
        rowTimes.clear();
        customListSelections.clear();
        for (FlowsheetReading reading : readingsByRowId.values()) {
            FlowsheetRow row = rowsById.get(reading.getRowId());
            int decimalPlaces = row.getDecimals();
            enteredValues.put(reading.getRowId(), reading.formatValue(false, decimalPlaces));

            Date date = reading.getInstantTaken();
            rowTimes.put(reading.getRowId(), date);
            if (selectedDate == null) {
                selectedDate = date;
            }

            if (reading.isCustomList()) {
                List<CustomListOption> customLists = rowsById.get(reading.getRowId()).getCustomLists();
                int index = 0;
                // Linear search for the option whose value equals the formatted reading; when
                // nothing matches, the index ends up equal to the option count.
                while (index < customLists.size() && !customLists.get(index).getValue().equals(reading.formatValue(false, decimalPlaces))) {
                    index += 1;
                }
                customListSelections.put(reading.getRowId(), index);
            }
        }

        return selectedDate;
    }

    /**
     * Fills the shared Session row list for this episode only while it is still empty, so later
     * screens reuse it. Section headers are added when the flowsheet has several groups. Derived
     * and hidden rows pair into one two-value row and plottable and countable rows into one
     * insulin row; all other rows go in singly.
     */
    private void buildRowGroups() {
        boolean rowsLoaded = !Session.getAdjustedRows(flowsheet.getEpisodeId()).isEmpty();
        Map<String, FlowsheetRow> rowMap = new HashMap<>();
        for (FlowsheetRow row : flowsheet.getRows()) {
            rowMap.put(row.getId(), row);
        }
        for (FlowsheetRowGroup group : flowsheet.getDisplayRowGroups()) {
            if (flowsheet.hasMultipleGroupLayout()) {
                String groupName;
                if (group.isUnassigned()) {
                    groupName = getString(R.string.wp_flowsheet_naked_group);
                }
                else {
                    groupName = group.getName();
                }
                if (!rowsLoaded) {
                    Session.addAdjustedRow(flowsheet.getEpisodeId(), new DummyRowWithReadings(groupName));
                }
            }
            // The pair slots reset for each group, so rows pair only within their own group.
            FlowsheetRowWithReadings row1 = null, row2 = null, insulinRow1 = null, insulinRow2 = null;
            for (String rowId : group.getRowIds()) {
                FlowsheetRowWithReadings row = new FlowsheetRowWithReadings(rowMap.get(rowId));
                if (flowsheet.hasPairedRows() &&
                        (row.isDerived() || row.isHidden())) {
                    if (row.isDerived()) {
                        row1 = row;
                    }
                    else {
                        row2 = row;
                    }
                    // The combined row is added once both halves have been seen, at the point
                    // where the second one appears.
                    if (row1 != null && row2 != null) {
                        FlowsheetTwoRowsWithReadings bloodPressure = new FlowsheetTwoRowsWithReadings(row1, row2, "52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        if (!rowsLoaded) {
                            Session.addAdjustedRow(flowsheet.getEpisodeId(), bloodPressure);
                        }
                    }
                }
                else if (flowsheet.hasSecondPair() &&
                        (row.isCountable() || row.isPlottable())) {
                    if (row.isPlottable()) {
                        insulinRow1 = row;
                    }
                    else {
                        insulinRow2 = row;
                    }
                    if (insulinRow1 != null && insulinRow2 != null) {
                        FlowsheetInsulinRowWithReadings insulin = new FlowsheetInsulinRowWithReadings(insulinRow1, insulinRow2, getString(R.string.wp_trackmyhealth_insulin_delivery), "");
                        if (!rowsLoaded) {
                            Session.addAdjustedRow(flowsheet.getEpisodeId(), insulin);
                        }
                    }
                }
                else {
                    if (!rowsLoaded) {
                        Session.addAdjustedRow(flowsheet.getEpisodeId(), row);
                    }
                }
            }
        }
    }

    /**
     * Indexes the flowsheet's current rows, fake metadata rows included; skipped while an episode
     * load has not yet supplied the flowsheet.
     */
    private void rebuildRowsById() {
        if (flowsheet != null) {
            rowsById.clear();
            for (FlowsheetRow row : flowsheet.getRows()) {
                rowsById.put(row.getId(), row);
            }
        }
    }

    /**
     * Asks whether to edit the readings already at date. Positive loads them, with their metadata
     * readings, into the edit state and refreshes the views. Negative opens the time picker to
     * choose another time. Dismissing without either leaves selectedDate null and timePicked
     * false, so the screen backs out.
     */
    private void promptPickDateTime(final Date date) {
        String title = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_title);
        String formattedDate = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
        String message = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_message, formattedDate);
        String positiveText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_positive);
        String negativeText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_negative);

        DialogHelper.createConfirmDialogText(getContext(), title, message, positiveText, negativeText, new DialogHelper.YesNoListener() {
            boolean timePicked;

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                showTimePicker(date, date, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
                timePicked = true;
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                selectedDate = date;
                dateText.setText(DateUtil.formatDateOfType(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                readingsByRowId.clear();
                readingsByRowId.putAll(FlowsheetUtils.getReadingsAt(flowsheet, selectedDate));
                addMetadataReadings(readingsByRowId);
                loadEnteredValuesFromReadings();
                refreshReadingViews();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selectedDate == null && !timePicked) {
                    // Cancelled
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Tells the user that the readings at date can't be edited and asks for another time. The
     * today-only restriction uses selectedDate when one is set, else date; the picker starts at
     * date's hour and minute.
     */
    private void promptNoneditablePickTime(final Date date) {
        String title = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_title);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_message);
        showTimePicker(selectedDate == null ? date : selectedDate, date, title, message);
    }

    /**
     * The indefinite snackbar stays until dismissed, explaining why nothing on the screen can be
     * edited.
     */
    private void showNoneditableSnackbar() {
        String formattedDate = DateUtil.formatDateOfType(getContext(), selectedDate, DateUtil.DateFormatType.LONG);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_exist_message, formattedDate);
        Snackbar snackbar = Snackbar.make(dateRootView, message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (textView != null) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        snackbar.show();
    }

    /**
     * hasUnits is set when any row has non-blank instructions; setupInfoIcon then keeps the space
     * of empty info icons.
     */
    private void populateRows() {
        for (FlowsheetRow row : flowsheet.getRows()) {
            if (!StringUtils.isBlank(row.getInstructions())) {
                hasUnits = true;
                break;
            }
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Edits the shared Session list in place; onStop removes the metadata rows again and
        // merges the insulin row back.
        List<FlowsheetRowWithReadings> rows = Session.getAdjustedRows(flowsheet.getEpisodeId());
        addMetadataRows(getContext(), rows);
        splitInsulinRow(rows);
        for (final FlowsheetRowWithReadings row : rows) {
            // Dummy rows become group headers rather than reading cells.
            if (row instanceof DummyRowWithReadings) {
                addSectionHeader(row, inflater);
                continue;
            }
            View view = inflater.inflate(R.layout.wp_tmh_add_reading_cell, rowsContainer, false);
            final ImageView moreInfo = view.findViewById(R.id.wp_flowsheet_row_more_info);
            final TextView name = view.findViewById(R.id.wp_flowsheet_row_name);
            final TextView time = view.findViewById(R.id.wp_flowsheet_row_time);
            final EditText reading = view.findViewById(R.id.wp_flowsheet_row_reading);
            final TextView nonEditable = view.findViewById(R.id.wp_flowsheet_row_reading_noneditable);
            final TextView slash = view.findViewById(R.id.wp_flowsheet_row_reading_slash);
            final EditText reading2 = view.findViewById(R.id.wp_flowsheet_row_reading2);
            final TextView nonEditable2 = view.findViewById(R.id.wp_flowsheet_row_reading2_noneditable);
            final TextView reason = view.findViewById(R.id.wp_flowsheet_row_reading_unit);
            // The cell and the slash are hidden from accessibility; the delegates below label the
            // fields by the name and info views.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            slash.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            // Groups Rows with their names in accessibility mode
            ViewCompat.setAccessibilityDelegate(moreInfo, new androidx.core.view.AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    info.setLabeledBy(name);
                    super.onInitializeAccessibilityNodeInfo(host, info);
                }
            });
            ViewCompat.setAccessibilityDelegate(reading, new androidx.core.view.AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    info.setLabeledBy(moreInfo);
                    super.onInitializeAccessibilityNodeInfo(host, info);
                }
            });

            setupInfoIcon(row, moreInfo);
            name.setText(row.getUnit());
            setupTimeView(row, time);
            // The existing reading is looked up with the row's description as the key.
            final FlowsheetReading flowsheetReading = readingsByRowId.get(row.getDescription());
            if (row.isEditable()) {
                bindReadingOnlyRow(row, flowsheetReading, view, reason, slash, time);
            }
            else {
                bindRowSubtitle(row, reason);
                bindRow(row, flowsheetReading, view, name, time, reading, nonEditable, slash, reading2, nonEditable2, reason);
            }

            rowsContainer.addView(view);
        }
    }

    /**
     * Binds a cell whose value is chosen from a list: slash shows the value and reason shows the
     * empty label. Tapping opens the list dialog. For a day-entry row without a time, the time
     * picker comes first, and the pending fields let onTimePicked open the list afterwards.
     */
    private void bindReadingOnlyRow(FlowsheetRowWithReadings row, FlowsheetReading flowsheetReading, View view, TextView reason, TextView slash, TextView time) {
        if (flowsheetReading == null) {
            reason.setVisibility(View.VISIBLE);
            // A read-only cell with no reading shows the non-tappable empty text.
            if (readOnly) {
                reason.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            }
        }
        else {
            slash.setText(flowsheetReading.formatValue(true, row.getSortOrder()));
            slash.setVisibility(View.VISIBLE);
        }
        if (!readOnly) {
            readingViews.put(row.getDescription(), slash);
            missingReadingViews.put(row.getDescription(), reason);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (flowsheet.isDayEntry() && !rowTimes.containsKey(row.getDescription())) {
                        pendingTimeView = time;
                        pendingReadingView = slash;
                        pendingNoneditableView = reason;
                        pendingRow = row;
                        pendingCustomListClick = true;
                        showTimePicker(selectedDate, FlowsheetUtils.getDefaultReadingTime(flowsheet, row.getDescription()), row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    }
                    else {
                        showCustomListDialog(slash, reason, row.getRow());
                    }
                }
            });
        }
    }

    /**
     * Builds the option dialog for one row. The positive button clears both the selection and the
     * value. Picking an option stores its position and value, or clears the value when the
     * option's value is empty. Picking the option that was already selected only closes the
     * dialog.
     */
    private void showCustomListDialog(final TextView reading, final TextView nonEditable, FlowsheetRow row) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wp_tmh_custom_list_dialog, null);
        builder.setTitle(row.getName());
        final FlowsheetRow flowsheetRow = row;
        builder.setPositiveButton(R.string.wp_flowsheet_clear_custom_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                customListSelections.remove(flowsheetRow.getId());
                enteredValues.remove(flowsheetRow.getId());
                reading.setVisibility(View.GONE);
                nonEditable.setVisibility(View.VISIBLE);
            }
        });
        customListDialog = builder.create();
        String instructions = row.getInstructions();
        if (!StringUtils.isBlank(instructions)) {
            TextView instructionsText = dialogView.findViewById(R.id.wp_Flowsheet_CustomListInstructions);
            instructionsText.setText(instructions);
        }
        CustomListAdapter<CustomListOption> adapter = new CustomListAdapter<>(getContext(), row.getCustomLists());
        ListView listView = dialogView.findViewById(R.id.wp_Flowsheet_CustomListOptions);
        listView.setAdapter(adapter);
        // Captured once when the dialog opens, so the item listener compares against the selection
        // from before this dialog.
        final Integer selected = customListSelections.get(row.getId());
        if (selected != null) {
            listView.setItemChecked(selected, true);
        }
        final FlowsheetRow flowsheetRow1 = row;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (selected == null || position != selected) {
                    customListSelections.put(flowsheetRow1.getId(), position);
                    CustomListOption option = (CustomListOption) parent.getItemAtPosition(position);
                    String value = option.getValue();
                    if (StringUtilities.isEmpty(value)) {
                        enteredValues.remove(flowsheetRow1.getId());
                        reading.setVisibility(View.GONE);
                        nonEditable.setVisibility(View.VISIBLE);
                    }
                    else {
                        enteredValues.put(flowsheetRow1.getId(), value);
                        reading.setText(option.getDisplayName());
                        nonEditable.setVisibility(View.GONE);
                        reading.setVisibility(View.VISIBLE);
                    }
                    hasUserChanges = true;
                }
                // The dialog closes after any item tap.
                customListDialog.dismiss();
            }
        });
        customListDialog.setView(dialogView);
        customListDialog.setOwnerActivity(getActivity());
        customListDialog.show();
    }

    /**
     * Dummy rows carry the group name in their row id, which becomes the header text.
     */
    private void addSectionHeader(FlowsheetRowWithReadings flowsheetRow, LayoutInflater inflater) {
        TextView view = (TextView) inflater.inflate(R.layout.wp_section_header_view_holder, rowsContainer, false);
        DummyRowWithReadings row = (DummyRowWithReadings) flowsheetRow;
        view.setText(row.getRowId());
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            view.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        rowsContainer.addView(view);
    }

    /**
     * The subtitle is the row's category; for two-value rows whose category is blank it is the
     * second row's category. It stays hidden when both are blank.
     */
    private void bindRowSubtitle(FlowsheetRowWithReadings row, TextView subtitle) {
        String rowSubtitle = row.getCategory();
        if (StringUtils.isBlank(rowSubtitle) && row instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetTwoRowsWithReadings twoRow = (FlowsheetTwoRowsWithReadings) row;
            rowSubtitle = twoRow.getRowCategory();
        }
        if (!StringUtils.isBlank(rowSubtitle)) {
            subtitle.setText(rowSubtitle);
            subtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The info text joins display value and status with a space, using whichever is non-blank.
     * Example: value "x" and status "y" give "x y"; a blank value gives just "y". With neither,
     * the icon is hidden.
     */
    private void setupInfoIcon(FlowsheetRowWithReadings row, ImageView icon) {
        String unit = row.getDisplayValue();
        String status = "";
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetTwoRowsWithReadings twoRow = (FlowsheetTwoRowsWithReadings) row;
            status = twoRow.getRowStatus();
        }

        String message = unit;
        if (StringUtils.isBlank(message)) {
            message = status;
        }
        else if (!StringUtils.isBlank(status)) {
            message += " " + status;
        }
        if (!StringUtils.isBlank(message)) {
            Context context = getContext();
            Drawable infoIcon = icon.getDrawable();
            UiUtil.tintDrawableWithTheme(context, infoIcon);
            final String patientMessage = message;
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.createMessageDialogText(getContext(), patientMessage);
                }
            });
        }
        else {
            // INVISIBLE keeps the icon's space when any row has instructions, so the cells stay
            // aligned; otherwise the icon is GONE.
            icon.setVisibility(hasUnits ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * Only day-entry flowsheets show per-row times. Tapping the time opens a time picker seeded
     * with the row's time or, failing that, the default reading time.
     */
    private void setupTimeView(FlowsheetRowWithReadings row, TextView textView) {
        if (flowsheet.isDayEntry()) {
            Date date = rowTimes.get(row.getDescription());
            if (date != null) {
                textView.setText(DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.TIME));
                textView.setVisibility(View.VISIBLE);
            }
            if (!readOnly) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        pendingTimeView = textView;
                        pendingRow = row;
                        Date initialDate = rowTimes.get(row.getDescription());

                        if (initialDate == null) {
                            initialDate = FlowsheetUtils.getDefaultReadingTime(flowsheet, row.getDescription());
                        }

                        showTimePicker(selectedDate, initialDate, row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    }
                });
            }
        }
    }

    /**
     * Binds a typed-value cell with one field or, for two-value rows, two fields around the slash.
     * Read-only cells use the non-editable labels. Editable ones register their fields in
     * readingViews and hook up focus handling. Values come from enteredValues; for numeric
     * time-series rows they are formatted by the row's sort order and coloured by the reading's
     * abnormal flag.
     */
    private void bindRow(FlowsheetRowWithReadings row, FlowsheetReading flowsheetReading, View view, TextView name, TextView time, final EditText reading, final TextView nonEditable, final TextView slash, final EditText reading2, final TextView nonEditable2, TextView subtitle) {
        // A two-value row counts as having a reading when either half has one.
        boolean hasValidReading = flowsheetReading != null || ((row instanceof FlowsheetTwoRowsWithReadings) && readingsByRowId.get(((FlowsheetTwoRowsWithReadings) row).getRowDescription()) != null);
        if (readOnly && !hasValidReading) {
            subtitle.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            subtitle.setVisibility(View.VISIBLE);
        }
        else {
            if (readOnly) {
                nonEditable.setVisibility(View.VISIBLE);
            }
            else {
                reading.setVisibility(View.VISIBLE);
                readingViews.put(row.getDescription(), reading);
                setupEditText(name, time, reading, row, row.getRow());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        reading.requestFocus();
                        // Day-entry flowsheets skip the delayed keyboard, because gaining focus
                        // may open a time picker first. Others re-request focus after 500 ms and
                        // show the keyboard.
                        if (!flowsheet.isDayEntry()) {
                            reading.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reading.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(reading, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }, 500);
                        }
                    }
                });
            }
            if (flowsheetReading != null) {
                String readingValue = enteredValues.get(row.getDescription());
                if (row.isTimeSeries() && FlowsheetUtils.isNumeric(readingValue)) {
                    if (readOnly) {
                        nonEditable.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), flowsheetReading.isAbnormal()));
                    }
                    else {
                        reading.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), flowsheetReading.isAbnormal()));
                    }
                    readingValue = SessionUtil.formatDecimal(Double.parseDouble(readingValue), row.getSortOrder());
                }
                if (readOnly) {
                    nonEditable.setText(displayValue(readingValue));
                }
                else {
                    reading.setText(displayValue(readingValue));
                }
            }
            if (!readOnly) {
                // Time-series rows take numbers, and derived or hidden ones are also kept narrow.
                // Other rows take free text with sentence capitalisation and unlimited width.
                if (row.isTimeSeries()) {
                    ThemeUiUtil.setNumericInputType(reading);
                    if (row.isDerived() || row.isHidden()) {
                        reading.setMaxWidth(reading.getMinWidth());
                    }
                }
                else {
                    reading.setMaxWidth(Integer.MAX_VALUE);
                    reading.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }
            if (row instanceof FlowsheetTwoRowsWithReadings) {
                FlowsheetTwoRowsWithReadings twoRow = (FlowsheetTwoRowsWithReadings) row;
                if (readOnly) {
                    nonEditable2.setVisibility(View.VISIBLE);
                }
                else {
                    setupEditText(name, time, reading2, row, twoRow.getSecondaryRow());
                    reading2.setVisibility(View.VISIBLE);
                    readingViews.put(twoRow.getRowDescription(), reading2);
                    // Moving down from the first field goes to the second.
                    reading.setNextFocusDownId(reading2.getId());
                }
                slash.setVisibility(View.VISIBLE);
                FlowsheetReading flowsheetReading2 = readingsByRowId.get(twoRow.getRowDescription());
                if (flowsheetReading2 != null) {
                    String readingValue2 = enteredValues.get(twoRow.getRowDescription());
                    if (twoRow.isRowHidden() && FlowsheetUtils.isNumeric(readingValue2)) {
                        if (readOnly) {
                            nonEditable2.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), flowsheetReading2.isAbnormal()));
                        }
                        else {
                            reading2.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), flowsheetReading2.isAbnormal()));
                        }
                        readingValue2 = SessionUtil.formatDecimal(Double.parseDouble(readingValue2), twoRow.getRowSortOrder());
                    }
                    if (readOnly) {
                        nonEditable2.setText(displayValue(readingValue2));
                    }
                    else {
                        reading2.setText(displayValue(readingValue2));
                    }
                }
                if (!readOnly) {
                    if (twoRow.isRowHidden()) {
                        ThemeUiUtil.setNumericInputType(reading2);
                        if (twoRow.isRowDerived() || twoRow.isRowEditable()) {
                            reading2.setMaxWidth(reading2.getMinWidth());
                        }
                    }
                    else {
                        reading2.setMaxWidth(Integer.MAX_VALUE);
                        reading2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                }
            }
        }

        //Improve accessibility on edittexts
        ViewCompat.setAccessibilityDelegate(name, new androidx.core.view.AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Two-value rows are announced through the name label as one description covering
                // both fields, the first as systolic and the second as diastolic, each given as a
                // value or as missing.
                if (row instanceof FlowsheetTwoRowsWithReadings) {
                    String systolicReading = !StringUtilities.isEmpty(reading.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text), reading.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    String diastolicReading = !StringUtilities.isEmpty(reading2.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text), reading2.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_bp_readings_label, name.getText().toString(), systolicReading, diastolicReading));
                }
                else {
                    String labelText = !StringUtilities.isEmpty(reading.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, row.getName(), reading.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, row.getName());
                    info.setText(labelText);
                }
            }
        });

        // Each field announces only its own value, or a missing-value phrase when it is empty.
        ViewCompat.setAccessibilityDelegate(reading, new androidx.core.view.AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (row instanceof FlowsheetTwoRowsWithReadings) {
                    String systolicReading = !StringUtilities.isEmpty(reading.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text), reading.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_systolic_text));
                    info.setText(systolicReading);
                }
                else {
                    String labelText = !StringUtilities.isEmpty(reading.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, row.getName(), reading.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, row.getName());
                    info.setText(labelText);
                }
            }
        });

        if (row instanceof FlowsheetTwoRowsWithReadings) {
            ViewCompat.setAccessibilityDelegate(reading2, new androidx.core.view.AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String diastolicReading = !StringUtilities.isEmpty(reading2.getText().toString()) ?
                            getString(R.string.wp_trackmyhealth_acc_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text), reading2.getText().toString(), row.getCategory()) :
                            getString(R.string.wp_trackmyhealth_acc_no_reading_value, getString(R.string.wp_trackmyhealth_acc_diastolic_text));
                    info.setText(diastolicReading);
                }
            });
        }
    }

    /**
     * Returns the first error message, or null when everything passes. The checks run in this
     * order: at least one real value, both halves of paired rows entered together, then each value
     * against its hard bounds.
     */
    private String validateInputs() {
        if (!hasEnteredValues()) {
            return getString(R.string.wp_flowsheet_add_reading_no_rows);
        }

        String errorMessage;
        if (flowsheet.hasPairedRows() && !isBloodPressureComplete(enteredValues)) {
            return getString(R.string.wp_flowsheet_blood_pressure_incomplete);
        }

        for (Map.Entry<String, String> entry : enteredValues.entrySet()) {
            String rowId = entry.getKey();
            String value = entry.getValue();

            FlowsheetRow row = rowsById.get(rowId);
            errorMessage = validateValue(value, row.isNumeric(), row.hasMaxValue(), row.getMaxValue(), row.hasMinValue(), row.getMinValue(), row.getName(), row.getDecimals());
            if (errorMessage != null) {
                return errorMessage;
            }
        }

        return null;
    }

    /**
     * Bit 1 marks a systolic value and bit 2 a diastolic one; reaching 3 returns true early.
     * Example: only a systolic value gives 1 and fails; both give 3.
     */
    private boolean isBloodPressureComplete(Map<String, String> readings) {
        if (!flowsheet.hasPairedRows()) {
            return true;
        }

        int status = 0;
        for (String rowId : readings.keySet()) {
            FlowsheetRow row = rowsById.get(rowId);
            if (row.isSystolic()) {
                status |= 1;
            }
            else if (row.isDiastolic()) {
                status |= 2;
            }
            if (status == 3) {
                return true;
            }
        }

        // Neither half entered also counts as complete; exactly one half does not.
        return status == 0;
    }

    /**
     * Non-numeric rows always pass. Numeric text is parsed with Double.parseDouble, so it needs
     * the invariant decimal point. With both bounds set, an out-of-range value gets the range
     * message; with one bound, the above-maximum or below-minimum message. Example: min 40, max
     * 250 and "300" give the range message, while max 250 alone gives the above-maximum message.
     */
    public String validateValue(String value, boolean isNumericValue, boolean hasMaxValue, double maxValue, boolean hasMinValue, double minValue, String rowName, int decimalPlaces) {
        if (!isNumericValue) {
            return null;
        }

        if (FlowsheetUtils.isNumeric(value)) {
            double dblValue = Double.parseDouble(value);
            if (hasMaxValue && hasMinValue && ((dblValue > maxValue) || (dblValue < minValue))) {
                return getString(R.string.wp_flowsheet_valueoutofrange, SessionUtil.formatDecimal(dblValue, decimalPlaces), rowName, SessionUtil.formatDecimal(minValue, decimalPlaces), SessionUtil.formatDecimal(maxValue, decimalPlaces));
            }
            else if (hasMaxValue && dblValue > maxValue) {
                return getString(R.string.wp_flowsheet_valueabovemaximum, SessionUtil.formatDecimal(dblValue, decimalPlaces), rowName, SessionUtil.formatDecimal(maxValue, decimalPlaces));
            }
            else if (hasMinValue && dblValue < minValue) {
                return getString(R.string.wp_flowsheet_valuebelowminimum, SessionUtil.formatDecimal(dblValue, decimalPlaces), rowName, SessionUtil.formatDecimal(minValue, decimalPlaces));
            }
        }
        else {
            return getString(R.string.wp_flowsheet_valuenotnumeric, value, rowName);
        }

        return null;
    }

    private void setupEditText(final TextView name, final TextView time, final EditText reading, final FlowsheetRowWithReadings row, final FlowsheetRow eventualRow) {
        // Limits input to the allowed character set and 30 characters. Focus changes do the real
        // work: losing focus commits or rejects the value, and gaining focus prepares editing and
        // may ask for a time.
        reading.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(30)});

        reading.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Blank text removes any stored value and marks a change only when a value
                    // existed.
                    String value = ((EditText)v).getText().toString().trim();
                    if (StringUtilities.isEmpty(value)) {
                        if (enteredValues.containsKey(eventualRow.getId())) {
                            enteredValues.remove(eventualRow.getId());
                            hasUserChanges = true;
                        }
                    }
                    else {
                        if (eventualRow.isNumeric()) {
                            try {
                                // Formats the number to the row's decimal places and converts it back to a String
                                double dblValue = LocaleUtil.parseDouble(value);
                                String newValue = SessionUtil.formatDecimal(dblValue, eventualRow.getDecimals());
                                ((EditText) v).setText(newValue);
                                // Parsing the formatted text back means the rounded value is what
                                // gets validated and stored. Example with 1 decimal: "98.76" is
                                // shown as "98.8", and 98.8 is checked and stored in invariant
                                // form.
                                dblValue = LocaleUtil.parseDouble(newValue);
                                // Double.toString gives the invariant form that validateValue
                                // parses.
                                String errorMessage = validateValue(Double.toString(dblValue), eventualRow.isNumeric(), eventualRow.hasMaxValue(), eventualRow.getMaxValue(), eventualRow.hasMinValue(), eventualRow.getMinValue(), eventualRow.getName(), eventualRow.getDecimals());
                                if (errorMessage == null) {

                                    // Store the Double as a String
                                    enteredValues.put(eventualRow.getId(), SessionUtil.formatDecimalInvariant(dblValue, eventualRow.getDecimals()));

                                    // Color the value according to whether it is abnormal
                                    reading.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), FlowsheetUtils.isAbnormal(dblValue, eventualRow)));
                                    inputValid = true;
                                }
                                else {
                                    // The value stays out of enteredValues, and focus returns to
                                    // the field after the dialog so it can be corrected.
                                    inputValid = false;
                                    String title = getString(R.string.wp_flowsheet_unexpected_value_alert_title);
                                    DialogHelper.showMessageDialogText(getContext(), title, errorMessage);
                                    reading.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            reading.requestFocus();
                                            reading.setSelection(reading.getText().length());
                                        }
                                    });
                                }
                            }
                            catch (ParseException e) {
                                // Text that fails to parse is only logged; enteredValues and
                                // inputValid keep their previous state.
                                Log.e("PARSE ERROR", "Double: " + value + " Locale: " + LocaleUtil.getLocale());
                            }
                        }
                        else {
                            enteredValues.put(eventualRow.getId(), value);
                            inputValid = true;
                        }
                        hasUserChanges = true;
                    }
                }
                else if (inputValid) {

                    // Reset to the normal reading color while editing
                    reading.setTextColor(FlowsheetUtils.getNormalTextColor(getContext()));
                    // Posted so the cursor moves to the end after the field has finished taking
                    // focus.
                    reading.post(new Runnable() {
                        @Override
                        public void run() {
                            reading.setSelection(reading.getText().length());
                        }
                    });
                    focusedReadingView = name;
                    focusedView = v;
                    // A day-entry row with no time yet asks for one first; onTimePicked then
                    // returns focus to this field.
                    if (flowsheet.isDayEntry() && !rowTimes.containsKey(eventualRow.getId())) {
                        pendingTimeView = time;
                        pendingRow = row;
                        Date initialDate = rowTimes.get(row.getDescription());

                        if (initialDate == null) {
                            initialDate = FlowsheetUtils.getDefaultReadingTime(flowsheet, row.getDescription());
                        }

                        showTimePicker(selectedDate, initialDate, row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    }
                }
            }
        });
    }

    /**
     * Replaces the combined insulin row with its basal half and then its bolus half at the same
     * position, keeping the combined row for reorderInsulinRows. When several exist, only the last
     * one is split.
     */
    private void splitInsulinRow(List<FlowsheetRowWithReadings> rows) {
        int loc = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof FlowsheetInsulinRowWithReadings) {
                insulinRow = (FlowsheetInsulinRowWithReadings) rows.get(i);
                loc = i;
            }
        }

        // Splits up rows and places readings at appropriate locations
        if (loc >= 0) {
            rows.remove(loc);
            rows.add(loc, insulinRow.getBasalReadings());
            rows.add(loc + 1, insulinRow.getBolusReadings());
        }
    }

    /**
     * Puts the combined row back where the first of the two halves was and drops both halves. insulinRow is
     * cleared so a second call does nothing.
     */
    private void reorderInsulinRows(List<FlowsheetRowWithReadings> rows) {
        // Nothing was split, or the halves were already merged.
        if (insulinRow == null) {
            return;
        }

        int bolusIdx = -1;
        int basalIdx = -1;
        for (int i = 0; i < rows.size(); i++) {
            FlowsheetRowWithReadings row = rows.get(i);
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(row.getDecimalPlaces());
            if (dataType == FlowsheetDataType.INSULIN_DELIVERY_BOLUS) {
                bolusIdx = i;
            }
            else if (dataType == FlowsheetDataType.INSULIN_DELIVERY_BASAL) {
                basalIdx = i;
            }

            if (bolusIdx >= 0 && basalIdx >= 0) {
                break;
            }
        }

        // Both halves must be present for the merge.
        if (bolusIdx < 0 || basalIdx < 0) {
            return;
        }

        FlowsheetRowWithReadings bolus = rows.get(bolusIdx);
        FlowsheetRowWithReadings basal = rows.get(basalIdx);
        // The halves are removed by object, and the combined row goes in at the smaller of their
        // old indexes. Example: basal at 4 and bolus at 5 become one combined row at 4.
        rows.remove(bolus);
        rows.remove(basal);
        rows.add(Math.min(bolusIdx, basalIdx), insulinRow);
        insulinRow = null;
    }

    /**
     * Returns an error naming the first entered row without a time, or null when every row has
     * one.
     */
    private String findMissingTimeError() {
        for (String rowId : enteredValues.keySet()) {
            if (rowTimes.get(rowId) == null) {
                return getString(R.string.wp_flowsheet_day_entry_missing_time, rowsById.get(rowId).getName());
            }
        }

        return null;
    }

    /**
     * Builds the StrictMetadata pairs for one row. Bolus and basal insulin rows get a fixed value
     * under key "3". Blood glucose and VO2 rows copy the value of the metadata entry of the
     * matching type under "2" or "5", the same keys addMetadataReadings reads back. An unknown row
     * or a missing flowsheet gives an empty map.
     */
    private Map<String, String> buildStrictMetadata(String rowId, Map<String, String> entries) {
        Map<String, String> options = new HashMap<>();
        if (flowsheet == null) {
            return options;
        }

        FlowsheetRow row = flowsheet.getRowMap().get(rowId);
        if (row == null) {
            return options;
        }

        if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BOLUS) {
            options.put("3", "2");
        }
        else if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.INSULIN_DELIVERY_BASAL) {
            options.put("3", "1");
        }
        else if (entries != null) {
            for (String metadataRowId : entries.keySet()) {
                // The cast holds because entries come from extractMetadataEntries, which keeps
                // only fake metadata rows.
                FlowsheetFakeMetadataRow metadataRow = (FlowsheetFakeMetadataRow) flowsheet.getRowMap().get(metadataRowId);
                if (metadataRow == null) {
                    continue;
                }

                if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.BLOOD_GLUCOSE &&
                        FlowsheetDataType.toDataType(metadataRow.getRow().getDataType()) == FlowsheetDataType.BLOOD_GLUCOSE) {
                    options.put("2", entries.get(metadataRowId));
                }
                else if (FlowsheetDataType.toDataType(row.getDataType()) == FlowsheetDataType.VO2_MAX &&
                        FlowsheetDataType.toDataType(metadataRow.getRow().getDataType()) == FlowsheetDataType.VO2_MAX) {
                    options.put("5", entries.get(metadataRowId));
                }
            }
        }

        return options;
    }

    /**
     * Moves the values of fake metadata rows out of entries into a new map, changing entries in
     * place. The removal happens after the scan, so the map is not changed while it is being
     * iterated.
     */
    private Map<String, String> extractMetadataEntries(Map<String, String> entries) {
        Map<String, String> metadataEntries = new HashMap<>();
        if (flowsheet == null || entries == null) {
            return metadataEntries;
        }

        for (String rowId : entries.keySet()) {
            FlowsheetRow row = flowsheet.getRowMap().get(rowId);
            String value = entries.get(rowId);
            if (row instanceof FlowsheetFakeMetadataRow && value != null) {
                metadataEntries.put(rowId, value);
            }
        }

        for (String rowId : metadataEntries.keySet()) {
            entries.remove(rowId);
        }

        return metadataEntries;
    }

    /**
     * Builds the save request. Metadata values are pulled out of enteredValues, and metadata
     * readings out of readingsByRowId, so they travel only as StrictMetadata of their main row.
     * Each entered value becomes one reading with its typed value and time. Each existing reading
     * without an entered value is sent with a nil value, which clears it.
     */
    private String buildSaveRequestXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xml.append("<EpisodeID>");
        xml.append(flowsheet.getEpisodeId());
        xml.append("</EpisodeID>");
        xml.append("<Readings>");

        // Separate metadata entries from the regular ones.
        Map<String, String> metadataEntries = extractMetadataEntries(enteredValues);
        removeMetadataEntries(readingsByRowId);

        for (Map.Entry<String, String> row : enteredValues.entrySet()) {
            String rowId = row.getKey();
            String value = row.getValue();
            FlowsheetRow flowsheetRow = rowsById.get(rowId);
            FlowsheetReading reading = readingsByRowId.get(rowId);
            boolean isEdited = !hasNoReadings() && (!enteredValues.containsKey(rowId) || readingsByRowId.containsKey(rowId));
            xml.append("<NewFlowsheetReading>");
            xml.append("<RowID>");
            xml.append(rowId);
            xml.append("</RowID>");
            // Every value kind the row matches gets its own element. String and list values are
            // XML-escaped; numeric values are written as stored, in invariant form.
            if (flowsheetRow.isString()) {
                xml.append("<StringValue>");
                xml.append(XmlUtils.escapeXml(value, false));
                xml.append("</StringValue>");
            }
            if (flowsheetRow.isNumeric()) {
                xml.append("<NumericValue>");
                xml.append(value);
                xml.append("</NumericValue>");
            }
            if (flowsheetRow.isCustomList()) {
                xml.append("<CustomListValue>");
                xml.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\">");
                xml.append(XmlUtils.escapeXml(value, false));
                xml.append("</Value>");
                xml.append("</CustomListValue>");
            }
            // A row without its own time uses selectedDate.
            Date date = rowTimes.get(rowId);
            String isoDate;
            if (date == null) {
                date = selectedDate;
                isoDate = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.SERVER);
            }
            else {
                isoDate = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.SERVER);
            }
            xml.append("<InstantTaken>");
            xml.append(isoDate);
            xml.append("</InstantTaken>");
            // Existing readings also send their OriginalInstantTaken and their line number.
            if (!hasNoReadings() && reading != null) {
                String isoOriginalDate = DateUtil.formatDateOfType(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
                xml.append("<OriginalInstantTaken>");
                xml.append(isoOriginalDate);
                xml.append("</OriginalInstantTaken>");
            }
            xml.append("<IsEdited>");
            xml.append(isEdited);
            xml.append("</IsEdited>");
            if (!hasNoReadings() && reading != null) {
                xml.append("<Line>");
                xml.append(reading.getLineNumber());
                xml.append("</Line>");
            }
            appendKeyValueXml(buildStrictMetadata(rowId, metadataEntries), "StrictMetadata", xml);
            xml.append("</NewFlowsheetReading>");
        }

        // Existing readings whose values the user cleared are sent with nil values and marked as
        // edited.
        for (Map.Entry<String, FlowsheetReading> row : readingsByRowId.entrySet()) {
            String rowId = row.getKey();
            FlowsheetReading reading = row.getValue();
            FlowsheetRow flowsheetRow = rowsById.get(rowId);
            if (!enteredValues.containsKey(rowId)) {
                xml.append("<NewFlowsheetReading>");
                xml.append("<RowID>");
                xml.append(rowId);
                xml.append("</RowID>");
                if (flowsheetRow.isString()) {
                    xml.append("<StringValue i:nil=\"true\"></StringValue>");
                }
                if (flowsheetRow.isNumeric()) {
                    xml.append("<NumericValue i:nil=\"true\"></NumericValue>");
                }
                if (flowsheetRow.isCustomList()) {
                    xml.append("<CustomListValue>");
                    xml.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                    xml.append("</CustomListValue>");
                }
                String date = DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.SERVER);
                xml.append("<InstantTaken>");
                xml.append(date);
                xml.append("</InstantTaken>");
                String originalDate = DateUtil.formatDateOfType(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
                xml.append("<OriginalInstantTaken>");
                xml.append(originalDate);
                xml.append("</OriginalInstantTaken>");
                xml.append("<IsEdited>");
                xml.append(true);
                xml.append("</IsEdited>");
                xml.append("<Line>");
                xml.append(reading.getLineNumber());
                xml.append("</Line>");
                xml.append("</NewFlowsheetReading>");
            }
        }
        xml.append("</Readings>");
        xml.append("</AddReadingsRequest>");

        return xml.toString();
    }

    /**
     * Builds the delete request: every existing reading is sent with a nil value, its instants and
     * its line number, marked as edited.
     */
    private String buildDeleteRequestXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xml.append("<EpisodeID>");
        xml.append(flowsheet.getEpisodeId());
        xml.append("</EpisodeID>");
        xml.append("<Readings>");
        for (Map.Entry<String, FlowsheetReading> row : readingsByRowId.entrySet()) {
            String rowId = row.getKey();
            FlowsheetReading reading = row.getValue();
            FlowsheetRow flowsheetRow = rowsById.get(rowId);
            xml.append("<NewFlowsheetReading>");
            xml.append("<RowID>");
            xml.append(rowId);
            xml.append("</RowID>");
            if (flowsheetRow.isString()) {
                xml.append("<StringValue i:nil=\"true\"></StringValue>");
            }
            if (flowsheetRow.isNumeric()) {
                xml.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }
            if (flowsheetRow.isCustomList()) {
                xml.append("<CustomListValue>");
                xml.append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>");
                xml.append("</CustomListValue>");
            }
            String date = DateUtil.formatDateOfType(getContext(), reading.getInstantTaken(), DateUtil.DateFormatType.SERVER);
            xml.append("<InstantTaken>");
            xml.append(date);
            xml.append("</InstantTaken>");
            String originalDate = DateUtil.formatDateOfType(getContext(), reading.getOriginalInstantTaken(), DateUtil.DateFormatType.SERVER);
            xml.append("<OriginalInstantTaken>");
            xml.append(originalDate);
            xml.append("</OriginalInstantTaken>");
            xml.append("<IsEdited>");
            xml.append(true);
            xml.append("</IsEdited>");
            xml.append("<Line>");
            xml.append(reading.getLineNumber());
            xml.append("</Line>");
            xml.append("</NewFlowsheetReading>");
        }

        xml.append("</Readings>");
        xml.append("</AddReadingsRequest>");
        return xml.toString();
    }

    /**
     * Writes the tag element, holding alternating Key and Value elements inside one
     * KeyValueOfstringstring wrapper; a null or empty map writes nothing. Keys and values are
     * appended unescaped. Example: key "3" with value "2" under StrictMetadata gives the tag, the
     * wrapper, Key 3 and Value 2.
     */
    public static void appendKeyValueXml(Map<String, String> entries, String tag, StringBuilder xml) {
        if (entries == null || entries.size() == 0) {
            return;
        }

        xml.append("<");
        xml.append(tag);
        xml.append(">");
        xml.append("<KeyValueOfstringstring xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
        for (String rowId : entries.keySet()) {
            xml.append("<Key>");
            xml.append(rowId);
            xml.append("</Key>");
            xml.append("<Value>");
            xml.append(entries.get(rowId));
            xml.append("</Value>");
        }

        xml.append("</KeyValueOfstringstring>");
        xml.append("</");
        xml.append(tag);
        xml.append(">");
    }

    /**
     * Redraws the values from readingsByRowId. It shows the empty label for list rows without a
     * reading, blanks every value view, then fills in and colours the rows that have readings.
     * Used after a font-scale change and after loading the readings at a picked time.
     */
    private void refreshReadingViews() {
        for (String rowId : missingReadingViews.keySet()) {
            if (!readingsByRowId.containsKey(rowId)) {
                missingReadingViews.get(rowId).setVisibility(View.VISIBLE);
            }
        }
        for (TextView view : readingViews.values()) {
            view.setText("");
        }

        for (Map.Entry<String, FlowsheetReading> entry : readingsByRowId.entrySet()) {
            String rowId = entry.getKey();
            TextView view = readingViews.get(rowId);
            if (view != null) {
                FlowsheetRow row = rowsById.get(rowId);
                // Formatted with the row's decimals; numeric values are then parsed with the app
                // locale to choose the abnormal colour.
                String value = entry.getValue().formatValue(true, row.getDecimals());
                view.setText(displayValue(value));

                if (row.isNumeric()) {
                    try {
                        double dblValue = LocaleUtil.parseDouble(value);
                        // Color the value according to whether it is abnormal
                        view.setTextColor(FlowsheetUtils.getReadingTextColor(getContext(), FlowsheetUtils.isAbnormal(dblValue, row)));
                    }
                    catch (ParseException e) {
                        Log.e("PARSE ERROR", "Double: " + value + " Locale: " + LocaleUtil.getLocale());
                    }
                }
                else if (row.isCustomList()) {
                    // List rows swap the empty label for the value view.
                    missingReadingViews.get(rowId).setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A blank value shows a placeholder string instead of an empty field.
     */
    private String displayValue(String value) {
        if (StringUtils.isBlank(value)) {
            return getString(R.string.wp_flowsheet_dummy_reading);
        }

        return value;
    }

    /**
     * Inserts a metadata row after each blood glucose or VO2 row that has none directly after it,
     * so a second call adds nothing. The indices are collected from the end, and inserting in that
     * descending order keeps the lower indices valid. Example: matches at 1 and 4 insert at 5
     * first, then at 2.
     */
    private void addMetadataRows(Context context, List<FlowsheetRowWithReadings> rowsWithReadings) {
        // Collect the rows that still need a metadata row right after them
        List<Integer> indices = new ArrayList<>();
        for (int i = rowsWithReadings.size() - 1; i >= 0; i -= 1) {
            FlowsheetRowWithReadings row = rowsWithReadings.get(i);
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(row.getDecimalPlaces());
            if ((dataType == FlowsheetDataType.BLOOD_GLUCOSE ||
                    dataType == FlowsheetDataType.VO2_MAX) &&
                    (rowsWithReadings.size() <= i + 1 || !(rowsWithReadings.get(i + 1) instanceof FlowsheetFakeMetadataRowWithReadings))) {
                indices.add(i);
            }
        }

        for (Integer index : indices) {
            FlowsheetRowWithReadings gradeReference = rowsWithReadings.get(index);
            FlowsheetRow row = gradeReference.getRow();
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(row.getDataType());
            FlowsheetFakeMetadataRowWithReadings metadataRow = null;
            if (dataType == FlowsheetDataType.BLOOD_GLUCOSE) {
                metadataRow = createMetadataRow(context, row, GraphLegend.MetadataType.BLOOD_GLUCOSE);
            }
            else if (dataType == FlowsheetDataType.VO2_MAX) {
                metadataRow = createMetadataRow(context, row, GraphLegend.MetadataType.VO2_MAX);
            }
            if (metadataRow != null) {
                rowsWithReadings.add(index + 1, metadataRow);
            }
        }
    }

    /**
     * Adds a synthetic list reading for each blood glucose or VO2 reading that has strict metadata
     * under "2" or "5", keyed by a fixed row id and sharing that reading's instants. They are
     * collected first and added after the loop, because changing the map while iterating its
     * values would throw.
     */
    private void addMetadataReadings(Map<String, FlowsheetReading> readings) {
        if (readings == null) {
            return;
        }
        final Map<String, FlowsheetReading> metadataReadings = new HashMap<>();
        for (FlowsheetReading reading : readings.values()) {
            FlowsheetDataType dataType = FlowsheetDataType.toDataType(reading.getDataType());
            if (dataType == FlowsheetDataType.BLOOD_GLUCOSE) {
                FlowsheetReading fakeReading = createMetadataReading(reading, "2", "bloodGlucose", GraphLegend.MetadataType.BLOOD_GLUCOSE);
                if (fakeReading != null) {
                    metadataReadings.put(fakeReading.getRowId(), fakeReading);
                }
            }
            else if (dataType == FlowsheetDataType.VO2_MAX) {
                FlowsheetReading fakeReading = createMetadataReading(reading, "5", "VO2MaxTestType", GraphLegend.MetadataType.VO2_MAX);
                if (fakeReading != null) {
                    metadataReadings.put(fakeReading.getRowId(), fakeReading);
                }
            }
        }

        readings.putAll(metadataReadings);
    }

    /**
     * Walks backward so that removals do not shift indices not yet visited.
     */
    private void removeMetadataRows(List<FlowsheetRowWithReadings> rows) {
        for (int i = rows.size() - 1; i >= 0; i -= 1) {
            if (rows.get(i) instanceof FlowsheetFakeMetadataRowWithReadings) {
                rows.remove(i);
            }
        }
    }

    /**
     * Drops readings that belong to fake metadata rows; their ids are collected first and removed
     * afterwards.
     */
    private void removeMetadataEntries(Map<String, FlowsheetReading> readings) {
        if (flowsheet == null || readings == null) {
            return;
        }
        ArrayList<String> metadataEntries = new ArrayList<>();
        for (String rowId : readings.keySet()) {
            FlowsheetRow row = flowsheet.getRowMap().get(rowId);
            if (row instanceof FlowsheetFakeMetadataRow) {
                metadataEntries.add(rowId);
            }
        }

        for (String rowId : metadataEntries) {
            readings.remove(rowId);
        }
    }

    private FlowsheetFakeMetadataRowWithReadings createMetadataRow(@NonNull Context context, @NonNull FlowsheetRow row, @NonNull GraphLegend.MetadataType metadataType) {
        FlowsheetFakeMetadataRow fakeRow = new FlowsheetFakeMetadataRow(context, metadataType, row);
        return new FlowsheetFakeMetadataRowWithReadings(fakeRow);
    }

    /**
     * Returns null when the reading has no value for optionKey, so callers skip it. The synthetic
     * reading is editable, list-typed and carries the list option that matches the stored value.
     */
    private FlowsheetReading createMetadataReading(@NonNull FlowsheetReading reading, @NonNull String optionKey, @NonNull String rowId, @NonNull GraphLegend.MetadataType metadataType) {
        FlowsheetReading fakeReading = null;
        String optionValue = reading.getStrictMetadata().get(optionKey);
        if (!StringUtilities.isEmpty(optionValue)) {
            fakeReading = new FlowsheetReading();
            fakeReading.setRowId(rowId);
            fakeReading.setCustomListOption(FlowsheetFakeMetadataRow.getListOption(getContext(), optionValue, metadataType));
            fakeReading.setEditable(true);
            fakeReading.setValueType(FlowsheetRowValueType.CUSTOM_LIST);
            fakeReading.setInstantTaken(reading.getInstantTaken());
            fakeReading.setOriginalInstantTaken(reading.getOriginalInstantTaken());
        }

        return fakeReading;
    }

    /**
     * Puts the saved default locale back, unless a date pick is still leading into its time
     * picker.
     */
    public void restoreLocale() {
        if (!datePickerOpen) {
            Locale.setDefault(savedLocale);
        }
    }

    /**
     * Stores the picked day in calendar and goes straight on to the time picker; datePickerOpen
     * keeps the app locale in place meanwhile.
     */
    public void onDatePicked(Date date) {
        datePickerOpen = true;
        calendar.setTime(date);
        showTimePicker(date, selectedDate, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
    }

    /**
     * Handles a closed picker. A closed time picker with still no selected date means no time was
     * ever chosen, so the screen backs out. Otherwise, for day entries, focus is restored unless
     * onTimePicked already handled it, and any pending list click is dropped. The locale is
     * restored in every non-exit case.
     */
    public void restoreFocusAfterPicker(boolean isDatePicker) {
        if (!isDatePicker && selectedDate == null) {
            getActivity().onBackPressed();
        }
        else {
            if (flowsheet.isDayEntry()) {
                if (suppressFocusRestore) {
                    suppressFocusRestore = false;
                }
                else {
                    if (focusedReadingView != null) {
                        focusedReadingView.requestFocus();
                    }
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                }
                if (pendingCustomListClick) {
                    pendingCustomListClick = false;
                }
            }

            datePickerOpen = false;
            Locale.setDefault(savedLocale);
        }
    }

    /**
     * For day-entry flowsheets, the time is combined with selectedDate through DateUtil.withTimeOf
     * and applied to the pending row and to the second half of a two-value row. Then either the
     * pending list dialog opens or, after 500 ms, the focused field regains focus and the keyboard
     * opens. For other flowsheets, the time completes the day held in calendar. A free slot
     * becomes selectedDate; an occupied one prompts the user to edit its readings or pick again.
     */
    public void onTimePicked(int hours, int minutes) {
        if (flowsheet.isDayEntry()) {
            suppressFocusRestore = true;
            Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, 0);
            Date date = cal.getTime();
            date = DateUtil.withTimeOf(selectedDate, date);
            String time = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.TIME);
            rowTimes.put(pendingRow.getDescription(), date);
            if (pendingRow instanceof FlowsheetTwoRowsWithReadings) {
                rowTimes.put(((FlowsheetTwoRowsWithReadings) pendingRow).getRowDescription(), date);
            }
            if (pendingTimeView != null) {
                pendingTimeView.setText(time);
                pendingTimeView.setVisibility(View.VISIBLE);
            }
            if (pendingCustomListClick) {
                pendingCustomListClick = false;
                if (pendingReadingView != null && pendingNoneditableView != null) {
                    showCustomListDialog(pendingReadingView, pendingNoneditableView, pendingRow.getRow());
                }
            }
            else if (focusedView != null) {
                focusedView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusedView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 500);
            }
        }
        else {
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, 0);

            Date date = calendar.getTime();

            if (FlowsheetUtils.areReadingsEditable(flowsheet, date)) {
                Map<String, FlowsheetReading> readings = FlowsheetUtils.getReadingsAt(flowsheet, date);
                if (readings.isEmpty()) {
                    selectedDate = date;
                    dateText.setText(DateUtil.formatDateOfType(getContext(), selectedDate, DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME));
                }
                else {
                    promptPickDateTime(date);
                }
            }
            else {
                promptNoneditablePickTime(date);
            }
        }
    }

    /**
     * True once the user has entered, changed or cleared any value or list choice; nothing in this
     * class resets it after a save.
     */
    public boolean hasUnsavedChanges() {
        return hasUserChanges;
    }
}
