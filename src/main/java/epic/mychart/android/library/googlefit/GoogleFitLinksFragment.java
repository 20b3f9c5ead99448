/*
 * Runs the screen that links the current patient to Google Fit and keeps a background sync job in
 * step with the user's choices. The connect switch either starts Google sign-in or asks to
 * disconnect. Sign-in results pass through handleSignInAccount into updateConnectionUi, which
 * links this device with the server and schedules the job. The per-row switches and the Wi-Fi-only
 * switch edit enabledRowIds, disabledRowIds and wifiOnly, and every change is pushed to
 * GoogleFitJobScheduler as a PersistableBundle from buildSyncJobBundle. onCreate must run before
 * onViewCreated, since it loads the arguments, row selections and sign-in client that the later
 * steps read, and outcomes reach the host activity through resultIntent.
 */
package epic.mychart.android.library.googlefit;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleFitLinksFragment extends MyChartFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreate, each prefixed with the class
     * path.
     */
    private static final String KEY_GOOGLE_FIT_INFO = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_INFO";
    private static final String KEY_GOOGLE_FIT_ROW_NAME = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_ROW_NAME";
    private static final String KEY_GOOGLE_FIT_DECIMALS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_DECIMALS";
    private static final String KEY_GOOGLE_FIT_WEIGHT_UNIT = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_WEIGHT_UNIT";
    /**
     * Carries the trySignIn flag, which onViewCreated acts on once and then clears.
     */
    private static final String KEY_GOOGLE_FIT_TRY_SIGN_IN = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_GOOGLE_FIT_TRY_SIGN_IN";
    /**
     * Used only as the suffix of a per-token preference key in showFirstTimePrompt, never as a
     * bundle argument.
     */
    private static final String ARG_FIRST_TIME_PROMPT = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";

    /**
     * Result extras for the host activity: KEY_CONNECTION_STATUS is set to 1 after a successful
     * link and -1 after this device is unlinked, and KEY_OTHER_CONNECTIONS holds the devices left
     * after unlinkOtherDevice succeeds.
     */
    public static final String KEY_CONNECTION_STATUS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS";
    public static final String KEY_OTHER_CONNECTIONS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS";

    /**
     * Suffix joined to AppPreferences.buildTokenPrefix() by disabledRowsKey, so each token prefix
     * keeps its own stored disabled-row list.
     */
    private static final String DISABLED_ROWS_KEY = "disabledrows";

    /**
     * Request code for the Google sign-in activity; onActivityResult handles only results that
     * carry this code.
     */
    private static final int RC_SIGN_IN = 1979;

    private GoogleFitInfo googleFitInfo;
    private HashMap<Integer, String> rowNames;
    /**
     * Maps a row id to its decimal count; getDecimalsArray flattens it into the job bundle.
     */
    HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;
    /**
     * Set from the arguments; onViewCreated reads it once, then sets it to false before starting
     * sign-in.
     */
    private boolean trySignIn;

    /**
     * Credentials from the current sign-in; clearCredentials resets them after a successful
     * sign-out, with tokenExpiry 0 and empty strings meaning no token.
     */
    private String userEmail = "";
    private String refreshToken = "";
    private String accessToken = "";
    private long tokenExpiry = 0L;
    private String clientId = "";
    private String clientSecret = "";

    private TextView helpTextView;
    private Switch connectSwitch;
    private View switchContainer;

    private View syncContainerRoot;

    private ImageView profileImage;
    private TextView fullNameText;
    private ImageView connectingImage;
    private TextView mailText;

    private View dataSwitchRoot;
    private View dataSwitchContainer;
    private Switch dataSwitch;
    /**
     * Seeded from the scheduler in onCreate, flipped by the data switch, and written to the job
     * bundle as 1 or 0.
     */
    boolean wifiOnly;

    private LinearLayout linkedRowsRoot;
    private TextView linkedRowsHeader;
    /**
     * Filled by buildLinkedRows, one subtitle per row that has a cell, and read back by
     * showLinkedRowsSyncTimes.
     */
    private final Map<Integer, TextView> rowSubtitles = new HashMap<>();
    /**
     * The two sets stay disjoint: every code path that adds a row id to one set removes it from
     * the other, or clears both first.
     */
    private final Set<Integer> enabledRowIds = new HashSet<>();
    private final Set<Integer> disabledRowIds = new HashSet<>();
    private TextView lastSyncText;

    private LinearLayout linkedDevicesRoot;
    private TextView linkedDevicesHeader;

    private GoogleFitJobScheduler googleFitManager;
    View syncingView;
    private TextView syncingMessageView;
    View linkErrorView;

    /**
     * Server-side link id for this device; blank means not linked. It comes from the scheduler or
     * from the linkAccount callback and is sent in the job bundle.
     */
    String linkedUserId;

    private GoogleSignInOptions signInOptions;
    private GoogleSignInClient signInClient;

    /**
     * True between reauthorize and the sign-out it triggers. While it is set, handleSignInAccount
     * signs out instead of connecting, and the sign-out callback clears it and starts sign-in
     * again.
     */
    private boolean reauthorizing;

    /**
     * Guards startSync against starting a second run and picks the accessibility description of
     * the sync container.
     */
    boolean syncing;
    /**
     * Collects result extras over the fragment's life; every change is reposted to the activity
     * with RESULT_OK, so later extras are added to earlier ones.
     */
    final Intent resultIntent = new Intent();
    boolean linkedSuccessfully;

    /**
     * When the scheduler's stored account matches the current one, or no job is scheduled, sign-in
     * starts directly. Otherwise a job exists for another account, so the user must confirm before
     * reauthorize cancels it; the negative button and dismissal do nothing, and the switch stays
     * off.
     */
    private void connectGoogleFit()
    {
        if (googleFitManager.matchesCurrentAccount() || !googleFitManager.hasScheduledJob())
        {
            startGoogleSignIn();
            return;
        }
        String title = getString(R.string.wp_google_fit_existing_title);
        String message = getString(R.string.wp_google_fit_existing_message, Session.getPatientDisplayName(), Session.getOrganizationDisplayName());
        String openText = getString(R.string.wp_google_fit_existing_positive_button);
        String cancelText = getString(R.string.wp_google_fit_existing_negative_button);
        DialogHelper.createConfirmDialogText(getContext(), title, message, openText, cancelText, new DialogHelper.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
                reauthorize();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
    }

    /**
     * Order matters: the other account's job is cancelled and the flag is set before sign-in, so
     * the sign-in result takes the disconnect path. After sign-out succeeds, sign-in runs a second
     * time with the flag cleared.
     */
    private void reauthorize()
    {
        googleFitManager.cancel();
        reauthorizing = true;
        startGoogleSignIn();
    }

    /**
     * Only the positive button reaches disconnectGoogleFit; cancelling leaves the connection and
     * the switch as they are.
     */
    private void confirmDisconnect()
    {
        String title = getString(R.string.wp_google_fit_disconnect_title);
        String message = getString(R.string.wp_google_fit_disconnect_message, Session.getCurrentOrganization().getName(), Session.getPatientFullName());
        String openText = getString(R.string.wp_google_fit_disconnect_positive_button);
        String cancelText = getString(R.string.wp_google_fit_disconnect_negative_button);
        DialogHelper.createConfirmDialogText(getContext(), title, message, openText, cancelText, new DialogHelper.YesNoListener()
        {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which)
            {
                disconnectGoogleFit();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which)
            {
            }

            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
    }

    /**
     * The server unlink and the slide-out animation start together. The cell is always removed
     * when the animation ends, but the device list, the result extra and the header change only
     * when the server reports success. Once the list is empty, the header is hidden.
     */
    final void unlinkOtherDevice(final LinkedDevice device, final LinearLayout deviceCell)
    {
        final List<LinkedDevice> linkedDevices = googleFitInfo.getLinkedDevices();
        GoogleFitRequests.unlinkAccount(device.getId(), new GoogleFitRequests.GoogleFitLinkCallback()
        {
            @Override
            public void onSucceeded(String id)
            {
                linkedDevices.remove(device);
                resultIntent.putParcelableArrayListExtra(KEY_OTHER_CONNECTIONS, new ArrayList<>(linkedDevices));
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                if (linkedDevices.isEmpty())
                {
                    linkedDevicesHeader.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ServerResponse serverResponse)
            {
            }
        });

        // Slide the cell out to the left, then remove it
        deviceCell.animate().translationXBy(-deviceCell.getWidth()).setDuration(500L).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                linkedDevicesRoot.removeView(deviceCell);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
            }
        });
    }

    /**
     * Order is needed here: clientId must be set before buildSignInClient, which passes it to
     * requestServerAuthCode, and googleFitManager must exist before loadRowSelections, which asks
     * it whether the account matches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        clientId = GoogleFitRequests.getClientId(getContext());
        clientSecret = GoogleFitRequests.getClientSecret(getContext());

        googleFitManager = new GoogleFitJobScheduler(getContext());
        wifiOnly = googleFitManager.isWifiOnly();

        Bundle args = getArguments();
        if (args != null)
        {
            googleFitInfo = args.getParcelable(KEY_GOOGLE_FIT_INFO);
            // The maps come back as the HashMaps that newInstance stored with putSerializable.
            rowNames = (HashMap<Integer, String>) args.getSerializable(KEY_GOOGLE_FIT_ROW_NAME);
            decimals = (HashMap<Integer, Integer>) args.getSerializable(KEY_GOOGLE_FIT_DECIMALS);
            weightUnits = (HashMap<Integer, String>) args.getSerializable(KEY_GOOGLE_FIT_WEIGHT_UNIT);
            trySignIn = args.getBoolean(KEY_GOOGLE_FIT_TRY_SIGN_IN, false);
        }

        loadRowSelections();
        buildSignInClient();
    }

    /**
     * Only finds and wires the views, with the help text in its disconnected form; the connected
     * state is applied later by onViewCreated and updateConnectionUi.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.wp_gft_google_fit_links, parent, false);

        syncingView = root.findViewById(R.id.wp_google_fit_syncing);
        syncingMessageView = syncingView.findViewById(R.id.wp_loading_message);
        syncingMessageView.setText(R.string.wp_google_fit_syncing);

        linkErrorView = root.findViewById(R.id.wp_google_fit_links_root);

        switchContainer = root.findViewById(R.id.wp_google_fit_switch_container);
        connectSwitch = root.findViewById(R.id.wp_google_fit_switch);

        helpTextView = root.findViewById(R.id.wp_google_fit_help_text_view);
        helpTextView.setText(getConnectHelpTextOff());

        // A tap on the container never flips the switch itself. The switch changes only when the
        // sign-in or sign-out callbacks call setChecked, so a cancelled dialog or a failed sign-in
        // leaves it unchanged.
        switchContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (connectSwitch.isChecked())
                {
                    confirmDisconnect();
                }
                else
                {
                    connectGoogleFit();
                }
            }
        });

        profileImage = root.findViewById(R.id.wp_google_profile_image);
        connectingImage = root.findViewById(R.id.wp_google_mychart_connecting);
        // In right-to-left locales a scale of -1 on both axes turns the connecting arrow by 180
        // degrees, so it points the other way.
        if (LocaleUtil.isRightToLeft(getContext()))
        {
            connectingImage.setScaleX(-1);
            connectingImage.setScaleY(-1);
        }
        mailText = root.findViewById(R.id.wp_google_mail);

        fullNameText = root.findViewById(R.id.wp_patient_full_name);
        fullNameText.setText(Session.getPatientFullName());

        dataSwitchRoot = root.findViewById(R.id.wp_data_switch_root);
        dataSwitchContainer = root.findViewById(R.id.wp_data_switch_container);
        dataSwitch = root.findViewById(R.id.wp_data_switch);
        dataSwitch.setChecked(wifiOnly);
        // Each tap inverts wifiOnly, shows it on the switch and reschedules the job with a bundle
        // that carries the new value.
        dataSwitchContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wifiOnly = !dataSwitch.isChecked();
                dataSwitch.setChecked(wifiOnly);
                saveSyncSettings();
            }
        });

        linkedRowsRoot = root.findViewById(R.id.wp_google_fit_linked_rows_root);
        linkedRowsHeader = root.findViewById(R.id.wp_google_fit_linked_rows_header);
        lastSyncText = root.findViewById(R.id.wp_google_fit_last_sync);

        linkedDevicesRoot = root.findViewById(R.id.wp_google_fit_linked_devices_root);
        linkedDevicesHeader = root.findViewById(R.id.wp_google_fit_linked_devices_header);

        syncContainerRoot = root.findViewById(R.id.wp_google_fit_link_container);

        // The description is rebuilt each time the node info is created, so it follows the current
        // syncing flag without further calls.
        syncContainerRoot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(syncContainerRoot, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (syncing)
                {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_is_syncing, MyChartManager.getApplicationName(getContext())));
                }
                else
                {
                    info.setContentDescription(getString(R.string.wp_trackmyhealth_acc_healthapp_sync, MyChartManager.getApplicationName(getContext())));
                }
            }
        });

        // Without a theme, the colors from the layout are kept.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null)
        {
            root.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            linkedRowsHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        return root;
    }

    /**
     * The preference defaults to true, so the first call for a token prefix shows the dialog and
     * stores false, and every later call does nothing.
     */
    private void showFirstTimePrompt()
    {
        String key = AppPreferences.buildTokenPrefix() + ARG_FIRST_TIME_PROMPT;
        if (AppPreferences.getBooleanWithDefault(key, true))
        {
            String message = getString(R.string.wp_google_fit_sync_enabled, getString(R.string.wp_google_fit_data_switch_text));
            DialogHelper.createMessageDialogText(getContext(), message);
            AppPreferences.putBoolean(key, false);
        }
    }

    /**
     * An existing account is reused only when one is signed in, the scheduler matches the current
     * account and a refresh token is stored; it is passed with false so no token exchange happens.
     * Otherwise the sign-in activity is launched and its result returns through onActivityResult.
     */
    private void startGoogleSignIn()
    {
        GoogleSignInAccount alreadySignedInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
        if (alreadySignedInAccount != null && googleFitManager.matchesCurrentAccount() && !StringUtils.isBlank(googleFitManager.getRefreshToken()))
        {
            handleSignInAccount(alreadySignedInAccount, false);
        }
        else
        {
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * The one place where settings reach the scheduler; it is called after every row, Wi-Fi or
     * link change, with a bundle rebuilt from the current fields.
     */
    private void saveSyncSettings()
    {
        PersistableBundle bundle = buildSyncJobBundle();
        googleFitManager.scheduleSync(wifiOnly, bundle);
    }

    /**
     * The job is cancelled before sign-out. On success the UI goes to its disconnected state,
     * which also unlinks this device on the server if an id is held, and the credentials are
     * cleared. During reauthorization sign-in then restarts; on failure only linkErrorView is
     * shown.
     */
    final void disconnectGoogleFit()
    {
        googleFitManager.cancel();

        signInClient.signOut().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    updateConnectionUi(false, false);
                    clearCredentials();
                    if (reauthorizing)
                    {
                        reauthorizing = false;
                        startGoogleSignIn();
                    }
                }
                else
                {
                    linkErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * When connected, an existing link that is marked linked and authorized and has a stored id
     * from the scheduler is reused. Otherwise a new link is requested. sendTokenToServer is true
     * only after a fresh token exchange, so reusing a link reschedules the job only in that case.
     * When disconnected, the job is cancelled, the visuals are reset and the server link is
     * removed.
     */
    private void updateConnectionUi(boolean connected, boolean sendTokenToServer)
    {
        if (connectSwitch != null)
        {
            connectSwitch.setChecked(connected);
        }
        // Made visible in both branches, whatever the connection state.
        linkErrorView.setVisibility(View.VISIBLE);
        if (connected)
        {
            helpTextView.setText(getConnectHelpTextOn());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow);
            mailText.setText(userEmail);
            dataSwitchRoot.setVisibility(View.VISIBLE);

            if (googleFitInfo.getLinkInformation().isLinked() && googleFitInfo.getLinkInformation().isAuthorized())
            {
                linkedUserId = googleFitManager.getLinkedId();
                if (!StringUtils.isBlank(linkedUserId))
                {
                    refreshSyncStatus();
                    // Records the organization key joined with the WPR id as the owner of the
                    // link, under a fixed preference key that the unlink callback removes.
                    AppPreferences.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrganizationKey() + Session.getWprId());
                    if (sendTokenToServer)
                    {
                        saveSyncSettings();
                    }
                    linkedRowsRoot.setVisibility(View.VISIBLE);
                    showFirstTimePrompt();
                }
            }

            // A blank id here covers both a link not marked linked and authorized and a linked
            // state with no stored id; both go to a new server link.
            if (StringUtils.isBlank(linkedUserId))
            {
                linkedRowsRoot.setVisibility(View.INVISIBLE);
                // On success, linkedUserId is set before saveTokens and saveSyncSettings, because
                // the token save and the job bundle both use it. The local link info is marked
                // linked and authorized, and status 1 is reported to the activity.
                GoogleFitRequests.linkAccount(new GoogleFitRequests.GoogleFitLinkCallback()
                {
                    @Override
                    public void onSucceeded(String id)
                    {
                        linkedUserId = id;
                        refreshSyncStatus();
                        // Set to true after a new link; startSync sets it back to false when a
                        // sync is started.
                        AppPreferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        AppPreferences.putString("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER", CustomStrings.getOrganizationKey() + Session.getWprId());
                        googleFitInfo.getLinkInformation().setLinked(true);
                        googleFitInfo.getLinkInformation().setAuthorized(true);
                        resultIntent.putExtra(KEY_CONNECTION_STATUS, 1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        linkedSuccessfully = true;

                        GoogleFitRequests.saveTokens(getContext(), linkedUserId, accessToken, tokenExpiry);
                        saveSyncSettings();
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        showFirstTimePrompt();
                    }

                    @Override
                    public void onError(ServerResponse serverResponse)
                    {
                        // The rows are shown again even on failure; onWebServiceTaskFailed
                        // receives the server response.
                        linkedRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(serverResponse, true);
                    }
                });
            }
        }
        else
        {
            googleFitManager.cancel();
            helpTextView.setText(getConnectHelpTextOff());
            connectingImage.setImageResource(R.drawable.wp_gft_arrow_dotted);
            mailText.setText(R.string.wp_google_fit_name);
            dataSwitchRoot.setVisibility(View.GONE);
            profileImage.setImageResource(R.drawable.wp_gft_device);

            if (!StringUtils.isBlank(linkedUserId))
            {
                // Unlinks by this device's id. On success the local id and the owner preference
                // are cleared, the link info is marked unlinked, and status -1 is reported.
                GoogleFitRequests.unlinkAccount(ThisDeviceUtil.getOrCreateDeviceId(), new GoogleFitRequests.GoogleFitLinkCallback()
                {
                    @Override
                    public void onSucceeded(String id)
                    {
                        linkedUserId = null;
                        AppPreferences.removeValue("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                        googleFitInfo.getLinkInformation().setLinked(false);
                        googleFitInfo.getLinkInformation().setAuthorized(false);
                        resultIntent.putExtra(KEY_CONNECTION_STATUS, -1);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    }

                    @Override
                    public void onError(ServerResponse e)
                    {
                        onWebServiceTaskFailed(e, true);
                    }
                });
            }

            linkedRowsRoot.setVisibility(View.GONE);
        }
        // Makes onCreateOptionsMenu run again, so the sync item follows the new switch state.
        getActivity().invalidateOptionsMenu();
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    final void refreshSyncStatus()
    {
        showLinkedRowsSyncTimes();
        showLastSyncTime();
    }

    /**
     * A stored time of 0 or less hides the line; otherwise it shows the formatted date and time.
     */
    final void showLastSyncTime()
    {
        long lastSyncTime = FlowsheetGoogleFitTask.getLastSyncTime(linkedUserId);
        if (lastSyncTime > 0)
        {
            String dateTime = DateUtil.formatDateOfType(getContext(), new Date(lastSyncTime), DateUtil.DateFormatType.DATETIME);
            String lastSyncMsg = getString(R.string.wp_google_fit_last_sync_date_time, dateTime);
            lastSyncText.setText(lastSyncMsg);
            lastSyncText.setVisibility(View.VISIBLE);
        }
        else
        {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the subtitle of each row that has a cell and a positive last reading time; rows
     * with no reading keep whatever text they had.
     */
    private void showLinkedRowsSyncTimes()
    {
        for (int rowType : googleFitInfo.getRowIndexes())
        {
            // Only rows with a cell have a subtitle. For a diastolic or image-less row, the lookup
            // returns null and the row is skipped.
            TextView subtitleText = rowSubtitles.get(rowType);
            long lastReadingTime = FlowsheetGoogleFitTask.getLastReadingTime(linkedUserId, rowType);
            if (lastReadingTime > 0 && subtitleText != null)
            {
                String readingDateTimeMsg = DateUtil.formatDateOfType(getContext(), new Date(lastReadingTime), DateUtil.DateFormatType.DATETIME);
                subtitleText.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, readingDateTimeMsg));
            }
        }
    }

    /**
     * Splits the enabled scopes into the first and the rest, as requestScopes needs. With three
     * scopes, the first becomes firstScope and the other two fill extraScopes[0] and [1]. The
     * server auth code asked for with forceCodeForRefreshToken set is the one handleSignInAccount
     * later exchanges for tokens.
     */
    private void buildSignInClient()
    {
        Scope firstScope = null;
        List<GoogleFitScope> scopes = GoogleFitScope.getEnabledScopes();
        Scope[] extraScopes = new Scope[scopes.size() - 1];
        int i = 0;
        for (GoogleFitScope scope : scopes)
        {
            if (firstScope == null)
            {
                firstScope = new Scope(scope.getScope());
            }
            else
            {
                extraScopes[i] = new Scope(scope.getScope());
                i++;
            }
        }

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestScopes(firstScope, extraScopes);
        builder.requestEmail();
        builder.requestServerAuthCode(clientId, true);

        signInOptions = builder.build();
        signInClient = GoogleSignIn.getClient(getContext(), signInOptions);
    }

    /**
     * Leaves linkedUserId and the scheduler's stored values untouched.
     */
    private void clearCredentials()
    {
        userEmail = "";
        refreshToken = "";
        accessToken = "";
        tokenExpiry = 0L;
    }

    /**
     * Adds one cell per row type, except diastolic and types without an image. Each cell stores
     * its subtitle in rowSubtitles, starts its switch from enabledRowIds and shows the last
     * reading time when one is stored.
     */
    private void buildLinkedRows()
    {
        rowSubtitles.clear();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int rowType : googleFitInfo.getRowIndexes())
        {
            final FlowsheetDataType dataType = FlowsheetDataType.toDataType(rowType);
            // Diastolic shares the systolic row
            if (dataType == FlowsheetDataType.DIASTOLIC || dataType.getImageResourceId() == 0)
            {
                continue;
            }

            final LinearLayout linkedRow = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_row_cell, linkedRowsRoot, false);
            ImageView rowImage = linkedRow.findViewById(R.id.wp_google_fit_connected_row_image);
            rowImage.setImageResource(dataType.getImageResourceId());

            TextView titleView = linkedRow.findViewById(R.id.wp_google_fit_linked_row_title);
            titleView.setText(rowNames.get(rowType));

            TextView subtitleText = linkedRow.findViewById(R.id.wp_google_fit_linked_row_subtitle);
            rowSubtitles.put(rowType, subtitleText);

            final Switch rowSwitch = linkedRow.findViewById(R.id.wp_google_fit_row_switch);
            rowSwitch.setChecked(enabledRowIds.contains(rowType));

            final int dataTypeInt = rowType;

            long lastReadingTime = FlowsheetGoogleFitTask.getLastReadingTime(linkedUserId, rowType);
            if (lastReadingTime > 0)
            {
                String readingDateTimeMsg = DateUtil.formatDateOfType(getContext(), new Date(lastReadingTime), DateUtil.DateFormatType.DATETIME);
                subtitleText.setText(getString(R.string.wp_google_fit_linked_rows_has_readings, readingDateTimeMsg));
            }

            linkedRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggling moves the row id between the two sets, and a systolic row takes
                    // diastolic with it. For example, switching systolic off places both the
                    // systolic and diastolic ids in disabledRowIds and removes them from
                    // enabledRowIds.
                    boolean isEnabled = !rowSwitch.isChecked();
                    rowSwitch.setChecked(isEnabled);
                    if (isEnabled)
                    {
                        enabledRowIds.add(dataTypeInt);
                        disabledRowIds.remove(dataTypeInt);
                        FlowsheetDataType type = FlowsheetDataType.toDataType(dataTypeInt);
                        if (type == FlowsheetDataType.SYSTOLIC)
                        {
                            int diastolic = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRowIds.add(diastolic);
                            disabledRowIds.remove(diastolic);
                        }
                        else if (type == FlowsheetDataType.DIASTOLIC)
                        {
                            int systolic = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRowIds.add(systolic);
                            disabledRowIds.remove(systolic);
                        }
                    }
                    else
                    {
                        enabledRowIds.remove(dataTypeInt);
                        disabledRowIds.add(dataTypeInt);
                        FlowsheetDataType type = FlowsheetDataType.toDataType(dataTypeInt);
                        if (type == FlowsheetDataType.SYSTOLIC)
                        {
                            int diastolic = FlowsheetDataType.DIASTOLIC.getValue();
                            enabledRowIds.remove(diastolic);
                            disabledRowIds.add(diastolic);
                        }
                        else if (type == FlowsheetDataType.DIASTOLIC)
                        {
                            int systolic = FlowsheetDataType.SYSTOLIC.getValue();
                            enabledRowIds.remove(systolic);
                            disabledRowIds.add(systolic);
                        }
                    }

                    // Every tap reschedules the job with the updated row arrays.
                    saveSyncSettings();
                }
            });
            linkedRowsRoot.addView(linkedRow);
        }
    }

    /**
     * With no row indexes, the method returns without touching the sets or the stored list. For a
     * matching account, a row is disabled if it is in the stored list or in the scheduler's
     * disabled rows. For example, indexes {5,6,7}, stored {6} and scheduler {7} give enabled {5}
     * and disabled {6,7}. For any other account every row is enabled. The stored list is cleared
     * afterwards, so it is read only once.
     */
    private void loadRowSelections()
    {
        int[] indexes = googleFitInfo.getRowIndexes();
        if (indexes == null || indexes.length == 0)
        {
            return;
        }
        enabledRowIds.clear();
        disabledRowIds.clear();
        Set<Integer> disabledRowIdsFromPref = loadDisabledRowIds();

        if (googleFitManager.matchesCurrentAccount())
        {
            int[] disabledRowIdsFromServer = googleFitManager.getDisabledRows();
            for (int rowType : indexes)
            {
                if (disabledRowIdsFromPref.contains(rowType) || containsRow(rowType, disabledRowIdsFromServer))
                {
                    disabledRowIds.add(rowType);
                }
                else
                {
                    enabledRowIds.add(rowType);
                }
            }
        }
        else
        {
            for (int rowType : indexes)
            {
                enabledRowIds.add(rowType);
            }
        }

        clearDisabledRows();
    }

    /**
     * Linear scan; a null or empty array contains no row.
     */
    private boolean containsRow(int rowId, int[] rows)
    {
        if (rows == null || rows.length == 0)
        {
            return false;
        }
        for (int row : rows)
        {
            if (row == rowId)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the list from the end, so the last device gets the top cell. Non-Android devices get
     * the iOS image, plus their last-connected text when it is not blank. Each unlink button gets
     * a listener built from this fragment, the device and its cell.
     */
    private void buildLinkedDevices()
    {
        if (googleFitInfo == null)
        {
            return;
        }
        final List<LinkedDevice> linkedDevices = googleFitInfo.getLinkedDevices();
        if (linkedDevices.isEmpty())
        {
            return;
        }

        linkedDevicesRoot.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int i = linkedDevices.size() - 1; i >= 0; i--)
        {
            LinkedDevice device = linkedDevices.get(i);
            final LinearLayout deviceCell = (LinearLayout) inflater.inflate(R.layout.wp_gft_linked_device_cell, linkedDevicesRoot, false);
            ImageView deviceImage = deviceCell.findViewById(R.id.wp_google_fit_linked_device_image);
            if (!device.isAndroid())
            {
                deviceImage.setImageResource(R.drawable.wp_gft_linked_device_ios);
            }

            TextView deviceName = deviceCell.findViewById(R.id.wp_google_fit_linked_device_title);
            deviceName.setText(device.getName());

            String lastConnectDateText = device.getLastConnectedDate();
            if (!device.isAndroid() && !StringUtils.isBlank(lastConnectDateText))
            {
                TextView lastConnectedDate = deviceCell.findViewById(R.id.wp_google_fit_linked_device_subtitle);
                lastConnectedDate.setText(lastConnectDateText);
                lastConnectedDate.setVisibility(View.VISIBLE);
            }

            View unlinkButton = deviceCell.findViewById(R.id.wp_google_fit_unlink);
            unlinkButton.setOnClickListener(new OtherDeviceClickListener(this, device, deviceCell));
            linkedDevicesRoot.addView(deviceCell);
        }
    }

    /**
     * A second call while syncing is true returns at once. The skip-initial-sync flag is reset,
     * the progress view replaces linkErrorView, and a blank refresh token is filled from the
     * scheduler before the task runs.
     */
    public void startSync(boolean isJobRun)
    {
        if (syncing)
        {
            return;
        }
        syncing = true;
        AppPreferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);

        syncingView.setVisibility(View.VISIBLE);
        linkErrorView.setVisibility(View.INVISIBLE);

        if (StringUtils.isBlank(refreshToken))
        {
            refreshToken = googleFitManager.getRefreshToken();
        }

        runSync(isJobRun);
    }

    /**
     * The task receives the enabled row array, which is null when no row is enabled, along with
     * the weight units, and a SyncRequestCallback that holds this fragment, the job-run flag and
     * the current root view.
     */
    private void runSync(final boolean isJobRun)
    {
        final View rootView = getView();
        FlowsheetGoogleFitTask syncTask = new FlowsheetGoogleFitTask(getContext(), linkedUserId, refreshToken, clientId, clientSecret, googleFitInfo.getMaxSyncDays(), getEnabledRowIdArray(), weightUnits, null, new SyncRequestCallback(this, isJobRun, rootView));
        syncTask.execute();
    }

    /**
     * A null account or one with no Account turns the switch off and shows linkErrorView. During
     * reauthorization the method only signs out. Tokens are exchanged only for a result from the
     * sign-in activity that carries an auth code; on success the UI connects and sends the token.
     * On failure an error dialog finishes the activity when dismissed. A reused account connects
     * without the exchange.
     */
    private void handleSignInAccount(GoogleSignInAccount account, boolean isNetworkAccountUpdate)
    {
        if (account == null || account.getAccount() == null)
        {
            connectSwitch.setChecked(false);
            linkErrorView.setVisibility(View.VISIBLE);
            return;
        }
        if (reauthorizing)
        {
            disconnectGoogleFit();
            return;
        }

        userEmail = account.getEmail();
        String authCode = account.getServerAuthCode();

        if (isNetworkAccountUpdate && !StringUtils.isBlank(authCode))
        {
            GoogleFitRequests.exchangeTokens(clientId, clientSecret, authCode, new GoogleFitRequests.GoogleFitTokenCallback()
            {
                @Override
                public void onTokensReceived(GoogleFitTokens tokens)
                {
                    refreshToken = tokens.getRefreshToken();
                    accessToken = tokens.getAccessToken();
                    tokenExpiry = tokens.getExpiration();
                    updateConnectionUi(true, true);
                }

                @Override
                public void onFailed()
                {
                    DialogHelper.createMessageDialogWithListener(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogHelper.OkListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            getActivity().finish();
                        }

                        @Override
                        public void onOkClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                }
            });
        }
        else
        {
            updateConnectionUi(true, false);
        }
    }

    /**
     * An ApiException leaves the account null, so a failed or cancelled sign-in goes down the
     * null-account path; true marks the result as coming from the sign-in activity.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task)
    {
        GoogleSignInAccount account = null;
        try
        {
            account = task.getResult(ApiException.class);
        }
        catch (ApiException e)
        {
        }
        handleSignInAccount(account, true);
    }

    /**
     * Returns null rather than an empty array when no row is enabled, as toIntArray does.
     */
    private int[] getEnabledRowIdArray()
    {
        return toIntArray(enabledRowIds);
    }

    private int[] getDisabledRowIdArray()
    {
        return toIntArray(disabledRowIds);
    }

    /**
     * Gathers everything the job needs under GoogleFitJobScheduler keys. The enabled and disabled
     * row arrays are left out when empty, because toIntArray returns null for them. The multirow
     * and wifionly flags are stored as 1 or 0.
     */
    private PersistableBundle buildSyncJobBundle()
    {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedUserId);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#multirow", getMultiRowFlag());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", googleFitInfo.getMaxSyncDays());

        int[] enabledRowIds = getEnabledRowIdArray();
        if (enabledRowIds != null && enabledRowIds.length > 0)
        {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", enabledRowIds);
        }
        int[] disabledRowIds = getDisabledRowIdArray();
        if (disabledRowIds != null && disabledRowIds.length > 0)
        {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRowIds);
        }
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);

        // The decimals are stored as a flattened pair array, which may be empty, and the weight
        // units as one delimited string.
        bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#decimals", getDecimalsArray());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", getWeightUnitString());

        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", CustomStrings.getOrganizationKey());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", Session.getWprId());
        return bundle;
    }

    // Flattened as row id, decimal count pairs
    private int[] getDecimalsArray()
    {
        // An empty map gives an empty array rather than null. For example, {3→1, 8→2} gives
        // [3,1,8,2], with the pairs in HashMap iteration order.
        if (decimals == null || decimals.isEmpty())
        {
            return new int[0];
        }

        int index = 0;
        int[] decimalsArray = new int[decimals.size() * 2];
        for (int decimal : decimals.keySet())
        {
            decimalsArray[index++] = decimal;
            decimalsArray[index++] = decimals.get(decimal);
        }
        return decimalsArray;
    }

    /**
     * Joins the entries as key:unit pairs, all separated by colons; for example {4→"kg", 9→"lb"}
     * gives "4:kg:9:lb", and an empty map gives "".
     */
    private String getWeightUnitString()
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int key : weightUnits.keySet())
        {
            if(first)
            {
                sb.append(key);
                first = false;
            }
            else
            {
                sb.append(":");
                sb.append(key);
            }
            sb.append(":");
            sb.append(weightUnits.get(key));
        }
        return sb.toString();
    }

    /**
     * Both help texts insert the application name into their string resource.
     */
    private String getConnectHelpTextOff()
    {
        String applicationName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_off, applicationName);
    }

    private String getConnectHelpTextOn()
    {
        String applicationName = MyChartManager.getApplicationName(getContext());
        return getString(R.string.wp_connect_to_google_fit_help_text_on, applicationName);
    }

    private int getMultiRowFlag()
    {
        return GoogleFitRequests.isMultiRowEnabled() ? 1 : 0;
    }

    /**
     * Returns null for an empty set; otherwise the ids come out in the set's iteration order.
     */
    private int[] toIntArray(Set<Integer> rowIds)
    {
        if (rowIds.isEmpty())
        {
            return null;
        }

        int[] rowArray = new int[rowIds.size()];
        int index = 0;
        for (int rowId : rowIds)
        {
            rowArray[index++] = rowId;
        }
        return rowArray;
    }

    /**
     * Joins the enum constant names of the enabled rows with ", ", for example "SYSTOLIC,
     * DIASTOLIC", in set iteration order; it returns "" when no row is enabled.
     */
    final String getEnabledRowNames()
    {
        if (enabledRowIds.isEmpty())
        {
            return "";
        }

        StringBuilder nameListBuilder = new StringBuilder();
        boolean first = true;
        for (int rowId : enabledRowIds)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                nameListBuilder.append(", ");
            }
            nameListBuilder.append(FlowsheetDataType.toDataType(rowId).name());
        }
        return nameListBuilder.toString();
    }

    /**
     * The token prefix scopes the stored list, so different token prefixes do not share it.
     */
    private static String disabledRowsKey()
    {
        return AppPreferences.buildTokenPrefix() + DISABLED_ROWS_KEY;
    }

    /**
     * Writes the ids comma-joined, so {2,5} is stored as "2,5". A null or empty set writes nothing
     * and leaves any earlier value in place.
     */
    public static void saveDisabledRowIds(Set<Integer> disabledRowIds)
    {
        if (disabledRowIds != null && !disabledRowIds.isEmpty())
        {
            StringBuilder rowIdBuilder = new StringBuilder();
            boolean first = true;
            for (int row : disabledRowIds)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    rowIdBuilder.append(",");
                }
                rowIdBuilder.append(row);
            }
            String rowIdString = rowIdBuilder.toString();
            AppPreferences.putString(disabledRowsKey(), rowIdString);
        }
    }

    /**
     * A blank value gives an empty set, and pieces that do not parse are skipped, so "2,x,5" gives
     * {2,5}.
     */
    public static Set<Integer> loadDisabledRowIds()
    {
        Set<Integer> prefRowIds = new HashSet<>();
        String rowIdList = AppPreferences.getString(disabledRowsKey(), "");
        if (StringUtils.isBlank(rowIdList))
        {
            return prefRowIds;
        }
        String[] rowIds = rowIdList.split(",");
        for (String rowId : rowIds)
        {
            try
            {
                prefRowIds.add(Integer.parseInt(rowId));
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return prefRowIds;
    }

    /**
     * Called at the end of loadRowSelections, so a saved list is applied only once.
     */
    public static void clearDisabledRows()
    {
        AppPreferences.removeValue(disabledRowsKey());
    }

    /**
     * With a null googleFitInfo no arguments are set, and onCreate then leaves the info, maps and
     * trySignIn at their defaults.
     */
    public static GoogleFitLinksFragment newInstance(GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames, HashMap<Integer, Integer> decimals, HashMap<Integer, String> weightUnits, boolean trySignIn)
    {
        GoogleFitLinksFragment fragment = new GoogleFitLinksFragment();
        if (googleFitInfo != null)
        {
            Bundle args = new Bundle();
            args.putParcelable(KEY_GOOGLE_FIT_INFO, googleFitInfo);
            args.putSerializable(KEY_GOOGLE_FIT_ROW_NAME, rowNames);
            args.putSerializable(KEY_GOOGLE_FIT_DECIMALS, decimals);
            args.putSerializable(KEY_GOOGLE_FIT_WEIGHT_UNIT, weightUnits);
            args.putBoolean(KEY_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * True only after linkAccount succeeded during this fragment's life.
     */
    public boolean isLinkedSuccessfully()
    {
        return linkedSuccessfully;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Any other request code goes only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * The sync item is inflated only while the connect switch is checked and the menu does not
     * already hold it, so repeated invalidations never add it twice.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (connectSwitch != null && connectSwitch.isChecked() && menu.findItem(R.id.wp_gft_sync_now) == null)
        {
            inflater.inflate(R.menu.wp_gft_sync, menu);
        }

        IPETheme theme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.wp_gft_sync_now)
        {
            // False marks a sync the user started from the menu rather than a job run.
            startSync(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Rows are built first, so their subtitles exist before any sync status refresh. Without a
     * matching account and without trySignIn, only linkErrorView is shown. Otherwise the switch is
     * turned on at once. If the account matches and trySignIn is set, the stored token and id are
     * restored and the job is rescheduled before sign-in. Linked devices are added last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        buildLinkedRows();

        if (!googleFitManager.matchesCurrentAccount() && !trySignIn)
        {
            linkErrorView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (connectSwitch != null)
            {
                connectSwitch.setChecked(true);
            }
            if (googleFitManager.matchesCurrentAccount() && trySignIn)
            {
                refreshToken = googleFitManager.getRefreshToken();
                linkedUserId = googleFitManager.getLinkedId();
                saveSyncSettings();
            }
            // Cleared before sign-in, so later calls never repeat the restore.
            trySignIn = false;
            startGoogleSignIn();
        }

        buildLinkedDevices();
    }
}
