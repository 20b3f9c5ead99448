/*
 * Shows the details screen for one upcoming appointment and starts the actions a patient can take
 * from it. onCreate reads the visit id and options from the launching intent, either from
 * deep-link query parameters or from plain extras, into a fragment-scoped AppointmentViewModel.
 * onCreateView inflates the layout and binds the view model's observables and one-shot events;
 * from then on the view model drives the UI by pushing section lists, banners, loading state and
 * events. Most events open dialogs or start activities with numeric request codes, and their
 * results return through onActivityResult and onPostLoginActivityResult, which mostly refresh the
 * view model or reload the open popup. Inner helpers keep their own state: FeatureLinkLoader loads
 * custom links, ScrollPinner freezes scrolling while sections change, NotificationPrompter offers
 * notification settings, and VideoVisitController runs the video-visit start flow.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.appointments.AddToCalendarCallback;
import epic.mychart.android.library.appointments.VisitGuideDialogFragment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.appointments.Views.AppointmentPopupDialog;
import epic.mychart.android.library.appointments.Views.CopayPopupDialog;
import epic.mychart.android.library.appointments.Views.EcheckinPopupDialog;
import epic.mychart.android.library.appointments.Views.QuestionnairePopupDialog;
import epic.mychart.android.library.appointments.Views.AppointmentInfoBinding;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDialogs;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.custominterfaces.Action2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureRequests;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoError;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CalendarEventUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.FeatureImageLoader;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides showing details, the fragment is the callback target for the visit guide loader and the
 * three composite popups, and it observes VideoResponse values for the video how-to card through
 * onChanged.
 */
public class FutureAppointmentFragment extends MyChartFragment implements VisitGuideDialogFragment.VisitGuideResultListener, EcheckinPopupDialog.EcheckinListener, QuestionnairePopupDialog.QuestionnaireListener, CopayPopupDialog.CopayDetailListener, Observer<VideoResponse> {
    /**
     * The single security point that every feature check below requires; wrapped as unmodifiable
     * so the static set cannot be altered at runtime.
     */
    private static final Set<String> enabledVisitTypes = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTREVIEW")));
    private LinearLayout sectionsLayout;
    private AppointmentViewModel viewModel;
    /**
     * Held weakly so the fragment does not keep a closed dialog reachable; every use checks get()
     * for null before calling the popup.
     */
    private WeakReference<AppointmentPopupDialog> activePopupRef;
    /**
     * Saved in onSaveInstanceState and read back in onCreateView to decide which listener to
     * re-attach to a popup restored by the FragmentManager.
     */
    private CompositeAppointmentSelectionPopupType activePopupType;
    private TextView unavailableLabel;
    private StartVideoButton startVideoButton;
    private VideoCardView videoCardView;
    private IComponentHost componentHost;
    private final FeatureLinkLoader linkLoader = new FeatureLinkLoader();
    private NestedScrollView scrollView;
    private final ScrollPinner scrollPinner = new ScrollPinner();
    /**
     * Created in a field initializer with this fragment as host; its handlers read the fragment's
     * viewModel field at call time rather than a captured copy.
     */
    private final VideoVisitController videoController = new VideoVisitController(this);
    private VideoConnectingView videoConnectingView;
    /**
     * One-shot request to start the video visit as soon as the start button first becomes visible;
     * it is cleared before the click is simulated and saved across recreation.
     */
    private boolean startVideoVisit;
    private final NotificationPrompter notificationPrompter = new NotificationPrompter();
    /**
     * Becomes true after the first VideoResponse binds successfully and is not set back to false,
     * so a later check-in enable can show the card again without observing a second time.
     */
    private boolean videoCardVisible = false;
    /**
     * Set just before the reschedule (16) or ticket scheduling (18) activity is launched and
     * cleared in handleSchedulingResult. While it is true, arrival broadcasts and onCreateView
     * skip their automatic refresh, because the scheduling result decides what to load next.
     */
    private boolean webSchedulingInFlight;

    /**
     * Registered in onCreate for two actions, but only the arrival status change leads to work;
     * the appointment list refresh action reaches this receiver and is ignored.
     */
    private final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and blank actions are dropped before any comparison so getAction() and
            // equals() never see null.
            if (intent == null) return;
            String action = intent.getAction();
            if (StringUtils.isBlank(action)) return;

            if ("APPOINTMENT_ARRIVAL_STATUS_CHANGED".equals(action)) {
                // A broadcast can arrive before onCreate has assigned the view model, so this
                // guard avoids calling refresh on null.
                if (viewModel == null) return;

                // While a scheduling activity is open, the scheduling result loads or refreshes
                // the appointment itself, so refreshing here would load data that is about to be
                // replaced.
                if (!webSchedulingInFlight){
                    viewModel.refresh(context);
                }
            }
        }
    };

    /**
     * The session-wide form of the check: passing null makes isEnabledFor use the security points
     * of the session rather than those of one patient.
     */
    public static boolean isFeatureEnabled() {
        return isEnabledFor(null);
    }

    /**
     * Returns null when the feature is disabled, so callers must check before starting the intent.
     */
    public static Intent getLaunchIntent(Context c) {
        if (!isFeatureEnabled()) return null;
        return ComponentActivity.createIntent(c, newInstance());
    }

    /**
     * A null visitType checks the security point across the session; any other value asks whether
     * the patient identified by that number has it. Example: isEnabledFor(null) calls
     * Session.hasSecurityPoints, isEnabledFor(3) calls Session.hasSecurityPointsForPatient with 3.
     */
    public static boolean isEnabledFor(Integer visitType) {
        return visitType == null ? Session.hasSecurityPoints(enabledVisitTypes) : Session.hasSecurityPointsForPatient(enabledVisitTypes, visitType);
    }

    /**
     * The appointment must be non-null; its visit name is sent as the CSN with the encrypted flag
     * set to false, together with its organization, wait list entry and just-scheduled details.
     */
    public static Intent createIntent(Context context, Appointment appt) {
        return createIntentWithDetails(context, appt.getVisitName(), false, appt.getPrimaryOrgInfo(), appt.getWaitListEntry(), appt.getJustScheduledDetails());
    }

    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }

    /**
     * Writes the extras under the same keys that onCreate reads back in its non-deep-link branch.
     * Returns null when the feature is disabled, before any intent is built.
     */
    public static Intent createIntentWithDetails(Context context, String visitId, boolean isCSNEncrypted, OrganizationInfo orgInfo, WaitListEntry waitListEntry, JustScheduledDetails justScheduledDetails) {
        if (!isFeatureEnabled()) return null;
        Intent intent = ComponentActivity.createIntent(context, newInstance());
        intent.putExtra("CSN", visitId);
        intent.putExtra("is_encrypted", isCSNEncrypted);
        intent.putExtra("extras_organization_info", orgInfo);
        intent.putExtra("extras_wait_list_entry", waitListEntry);
        intent.putExtra("justScheduledDetails", justScheduledDetails);
        return intent;
    }

    /**
     * Changes the given intent in place and returns it for chaining; onCreate turns the flag into
     * the one-shot startVideoVisit field.
     */
    public static Intent addStartVideoVisitExtra(Intent intent) {
        intent.putExtra("startVideoVisit", true);
        return intent;
    }

    /**
     * Needs a context and a non-blank visit name, otherwise nothing starts. Shares request code 11
     * with the native payment path, so both results go through handleCopayPaymentResult.
     */
    private void openWebBillPayment(Appointment appt) {
        if (getContext() == null || StringUtils.isBlank(appt.getVisitName())) return;

        Intent intent = WebBillPaymentActivity.newVisitPaymentIntent(getContext(), appt.getVisitName());
        startActivityForResult(intent, 11);
    }

    private void openNativeBillPayment(Appointment appt) {
        Context context = getContext();
        if (context == null) return;

        Intent intent = new Intent(context, BillPaymentActivity.class);
        // The payment context travels as its enum ordinal, an int, so the receiving activity must
        // map the number back to the same enum order.
        intent.putExtra("PaymentContext", BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal());
        intent.putExtra("SelectedAppt", appt);
        startActivityForResult(intent, 11);
    }

    /**
     * Only the cancelled result code acts: the appointment list is told to refresh, and then this
     * screen closes because the appointment it shows no longer applies. Any other result leaves
     * the screen unchanged.
     */
    private void handleCancelResult(int resultCode) {
        if (resultCode == CancelAppointmentActivity.RESULT_APPOINTMENT_CANCELLED && getContext() != null) {
            broadcastRefresh(); // Make the main appointment list refresh
            finishFragment();
        }
    }

    /**
     * Acts only when the payment screen returned extras with CopayPaymentMade set to true; then
     * the open popup is reloaded and the appointment data refreshed to show the payment.
     */
    private void handleCopayPaymentResult(Intent data) {
        if (data == null || viewModel == null || getContext() == null) return;

        Bundle extras = data.getExtras();
        if (extras != null && extras.getBoolean("CopayPaymentMade")) {
            dismissPopup();
            viewModel.refresh(getContext());
        }
    }

    /**
     * Handles results of codes 16 and 18. On RESULT_OK the list is told to refresh and, when a
     * scheduling activity was in flight and data came back, the appointment with the returned eCSN
     * is loaded and the just-scheduled details and banner are applied. On any other result with an
     * activity in flight, the current appointment is refreshed instead. In both branches the
     * in-flight flag is cleared so later broadcasts and view creation refresh again.
     */
    private void handleSchedulingResult(int resultCode, Intent data) {
        if (getContext() == null) return;

        if (resultCode == Activity.RESULT_OK) {
            broadcastRefresh();
            if (viewModel != null && data != null && webSchedulingInFlight) {
                viewModel.loadAppointmentById(getContext(), data.getStringExtra("eCSN"), true);
                JustScheduledDetails justScheduledDetails = data.getParcelableExtra("justScheduledDetails");
                viewModel.setShouldArrive(false);
                viewModel.setJustScheduledDetails(justScheduledDetails);
                viewModel.addJustScheduledBanner();
            }
            // Cleared for every OK result, even when data or the view model was null and nothing
            // was loaded.
            webSchedulingInFlight = false;
        } else if (webSchedulingInFlight && viewModel != null) {
            viewModel.refresh(getContext());
            webSchedulingInFlight = false;
        }
    }

    /**
     * Reads the error key that the video activity (request code 12) returns; when there is no
     * data, no extras or no key, no dialog is shown.
     */
    private void showVidyoError(Intent data) {
        if (data == null) return;
        Bundle b = data.getExtras();

        if (b != null) {
            String errorKey = b.getString("vidyo_result_error_key");

            if (errorKey != null && getContext() != null) {
                AppointmentDialogs.showVideoErrorDialog(getContext(), errorKey);
            }
        }
    }

    /**
     * Clears any registrations held for this fragment before binding again, since this runs on
     * every onCreateView and the view model survives view recreation. The binder groups run in a
     * fixed order, but each only registers handlers.
     */
    private void bindViewModel(AppointmentViewModel viewModel) {
        PEBindingManager.unregisterObserver(this);
        bindSectionEvents(viewModel);
        bindLoadingEvents(viewModel);
        bindNavigationEvents(viewModel);
        bindDialogEvents(viewModel);
        bindSchedulingEvents(viewModel);
        bindVisitEvents(viewModel);
        bindVideoEvents(viewModel);

        // The prompter binds under its own identity, so it unregisters and rebinds itself
        // separately from the fragment.
        notificationPrompter.bindViewModel(viewModel);
    }

    /**
     * Empties the section container and hides every optional view so the view model's bindings
     * decide what becomes visible again.
     */
    private void resetViews() {
        sectionsLayout.removeAllViews();
        startVideoButton.setVisibility(View.GONE);
        unavailableLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
        videoCardView.setVisibility(View.GONE);
    }

    /**
     * Reloads the open popup, if one is still alive, so it shows fresh data; the popup itself
     * stays on screen.
     */
    private void dismissPopup() {
        if (activePopupRef != null && activePopupRef.get() != null) {
            activePopupRef.get().reload();
        }
    }

    /**
     * The Yes button launches the appointment's FDI through TelemedicineUtil in the current
     * activity; No and dismiss have empty handlers and do nothing.
     */
    private void showExternalLaunchDialog(Appointment appointment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_title)
                .setPositiveButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_yes,
                        (dialog, which) -> TelemedicineUtil.launchContextualFdi(appointment, appointment.getFdiId(), getActivity()))
                .setNegativeButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_no,
                        (dialog, which) -> {
                        })
                .setOnDismissListener(dialog -> {
                });
        builder.create().show();
    }

    /**
     * Loads custom feature links, stores them in the session, then loads their images; the stored
     * listener runs once the images finish, or straight away when the link result is null or the
     * request fails.
     */
    private class FeatureLinkLoader {
        /**
         * Replaced on each loadFeatures call, so only the most recent caller is told when images
         * finish.
         */
        private Action2 listener;

        private FeatureImageLoader featureCollector = new FeatureImageLoader(new FeatureImageLoader.ImageLoadListener() {
            @Override
            public void onComplete() {
                if (listener != null) listener.execute();
            }

            @Override
            public boolean isStopped() {
                // Reports the loader as stopped when the fragment has no activity or the activity
                // is finishing, so image loading can stop for a screen that is going away.
                if (getActivity() != null) {
                    return getActivity().isFinishing();
                }
                return true;
            }
        });

        private void loadFeatures(final Action2 listener) {
            this.listener = listener;
            // The session flag is written before the request starts, whatever its outcome.
            Session.setValue("keep_appointmentLinksLoaded", Boolean.TRUE);
            FeatureRequests.loadCustomLinks(new FeatureRequests.FeatureLinkCallback() {
                @Override
                public void onGetCustomLinks(ServerListResult<CustomFeature> serverListResult) {
                    // A null result skips image loading and signals completion at once, so the
                    // caller is not left waiting.
                    if (serverListResult != null) {
                        ArrayList<CustomFeature> customFeatures = serverListResult.getItems();
                        Session.setCustomFeatures(customFeatures);
                        featureCollector.loadFeatureImages(getContext(), customFeatures);
                    } else if (listener != null) {
                        listener.execute();
                    }
                }

                @Override
                public void onFailGetCustomLinks(ServerResponse serverResponse) {
                    // Failure also runs the listener, so the caller's completion action runs
                    // whether or not links loaded.
                    if (listener != null) listener.execute();
                }
            });
        }
    }

    /**
     * Pins the scroll view at its current offset for a short time so adding or removing section
     * views does not make the content jump.
     */
    private class ScrollPinner {
        private Timer scrollTimer;
        private TimerTask scrollTimerTask;
        private ViewTreeObserver.OnScrollChangedListener scrollListener;

        // Keeps the scroll view at its current position for the given time while sections change.
        private void holdScrollPosition(int millis) {
            // Removes the previous anchor first so only one pinning listener is active. Example:
            // called at scrollY 240, every scroll change within the next 100 ms is sent back to y
            // 240.
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            final int anchoredScrollPosition = scrollView.getScrollY();
            // Fires on each scroll change and snaps back to the anchored y while keeping the
            // current x.
            scrollListener = () -> scrollView.scrollTo(scrollView.getScrollX(), anchoredScrollPosition);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // The previous release task is cancelled because its listener was already removed on
            // the line above.
            if (scrollTimerTask != null) scrollTimerTask.cancel();
            // Captured in a final local because the scrollListener field can be replaced by a
            // later call before this task runs; the task must remove exactly the listener it was
            // made for.
            final ViewTreeObserver.OnScrollChangedListener pinnedListener = scrollListener;
            scrollTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs off the UI thread, so the removal is posted to the scroll
                    // view to touch the ViewTreeObserver on the UI thread.
                    scrollView.post(() -> scrollView.getViewTreeObserver().removeOnScrollChangedListener(pinnedListener));
                }
            };
            // The release task runs on the Timer's own background thread and posts the removal to
            // the UI thread. Every call creates a new Timer.
            scrollTimer = new Timer();
            scrollTimer.schedule(scrollTimerTask, millis);
        }
    }

    /**
     * Binds the rescheduling, cancellation and ticket scheduling events; each handler checks the
     * fragment's context before opening a dialog or starting an activity.
     */
    private void bindSchedulingEvents(AppointmentViewModel viewModel) {
        viewModel.doneEvent.bind(this, fragment -> {
            if (fragment.getContext() == null) return;
            // The reschedule choice callback reads fragment.viewModel when the user picks, not
            // when the dialog opens, and skips the call if it is null by then.
            AppointmentDialogs.showRescheduleOptionsDialog(fragment.getContext(), reschedulingOption -> {
                AppointmentViewModel vm = fragment.viewModel;
                if (vm != null) vm.handleChangeAppointment(reschedulingOption);
            });
        });
        viewModel.rescheduleEvent.bind(this, (fragment, appt) -> {
            if (fragment.getContext() == null || appt == null || StringUtils.isBlank(appt.getVisitName()))
                return;
            // Needs a non-blank visit name. The in-flight flag is set before the activity starts
            // so a broadcast arriving meanwhile does not trigger a refresh; the result returns as
            // code 16.
            Intent intent = WebSchedulingActivity.createRescheduleIntent(fragment.getContext(), appt.getVisitName(), appt.getPrimaryOrgInfo(), WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS);
            webSchedulingInFlight = true;
            fragment.startActivityForResult(intent, 16);
        });
        viewModel.directCancelEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;
            // Direct cancel and request cancel start the same activity and both use request code
            // 2; only the boolean passed to createIntent differs, true here and false below.
            Intent intent = CancelAppointmentActivity.createIntent(c, appt, true);
            fragment.startActivityForResult(intent, 2);
        });
        viewModel.requestCancelEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;
            Intent intent = CancelAppointmentActivity.createIntent(c, appt, false);
            fragment.startActivityForResult(intent, 2);
        });
        viewModel.callCancelEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;
            AppointmentDialogs.confirmCancelByPhone(c, appt);
        });
        viewModel.noneCancelEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;
            AppointmentDialogs.showCancelErrorDialog(c, appt);
        });
        viewModel.cancelSuccessEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;
            // Starts the arrival check-in activity for the current patient without a request code,
            // so no result returns to this fragment.
            c.startActivity(AppointmentArrivalCheckInActivity.createIntent(c, Session.getPatientContext(), new CheckInData(Session.getCurrentPatientAccess(), appt)));
        });
        viewModel.ticketSchedulingEvent.bind(this, (fragment, appt) -> {
            Context c = fragment.getContext();
            if (c == null || appt == null) return;

            // Ticket scheduling uses the appointment's ticket id and returns as code 18, which
            // handleSchedulingResult treats the same as a reschedule.
            Intent intent = WebSchedulingActivity.createIntent(c, appt.getTicketId(), null, null, appt.getPrimaryOrgInfo(), WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS);
            webSchedulingInFlight = true;
            fragment.startActivityForResult(intent, 18);
        });
    }

    /**
     * Keeps sectionsLayout's children in step with the view model's section list: child i always
     * shows section i, so every handler below works on the same indexes as the list change it
     * receives.
     */
    private void bindSectionEvents(AppointmentViewModel viewModel) {
        // Add the views for the sections
        viewModel.sections.sectionList.bindListTo(this, new IPEListEventListener<FutureAppointmentFragment, AppointmentViewModel.SectionManager.Section>() {
            @Override
            public void onListReset(FutureAppointmentFragment listener, List<AppointmentViewModel.SectionManager.Section> oldList, List<AppointmentViewModel.SectionManager.Section> newList) {
                // A full reset drops every child and builds one view per section in the new order.
                sectionsLayout.removeAllViews();
                // Pinned for 100 ms before views are added, so the growth of the layout does not
                // move the visible content.
                scrollPinner.holdScrollPosition(100);
                for (AppointmentViewModel.SectionManager.Section section : newList) {
                    try {
                        // Instantiate the actual View class that should be used for this section. The section has a reference to the class type.
                        Class<?> sectionClass = section.type.getSectionViewClass();
                        // The section type names a View class that must have a constructor taking
                        // only a Context; any reflection failure, or a class that is not a View,
                        // ends in the catch below.
                        View sectionView = (View) sectionClass.getDeclaredConstructor(Context.class).newInstance(getContext());
                        // Set layout params so it gets 100% width.
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Hide the section or set its view model. The view model could be null if there wasn't anything returned for it, supporting
                        // conditional sections.
                        if (section.handler == null) {
                            // A section with no handler is still added, only hidden, so child
                            // indexes keep matching list indexes for later insert and remove
                            // events.
                            sectionView.setVisibility(View.GONE);
                        } else {
                            // The cast fails with ClassCastException, caught below, if the section
                            // view does not implement AppointmentInfoBinding.
                            AppointmentInfoBinding binding = (AppointmentInfoBinding) sectionView;
                            binding.setViewModel(section.handler);
                        }
                        // Add the configured section view to the layout.
                        sectionsLayout.addView(sectionView);
                    } catch (Exception ex) {
                        // Rethrown as an Error rather than an Exception so ordinary catch blocks
                        // above do not swallow it; the message includes the cause and its first
                        // stack frame.
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onItemsReplaced(FutureAppointmentFragment listener, List<AppointmentViewModel.SectionManager.Section> oldList, List<AppointmentViewModel.SectionManager.Section> newList, PEIndexRange removalRange, PEIndexRange newRange) {
                // Removes from the end of the range downwards so earlier indexes are not shifted
                // by each removal. Example: a range from 2 to 4 removes child 3 and then child 2.
                for (int i = removalRange.getEnd() - 1; i >= removalRange.getStart(); i--) {
                    sectionsLayout.removeViewAt(i);
                }

                scrollPinner.holdScrollPosition(100);
                // Inserts at the same indexes the new list uses. Example: start 2 and length 3
                // creates views for sections 2, 3 and 4 and adds them at children 2, 3 and 4.
                for (int i = newRange.getStart(); i < newRange.getStart() + newRange.getLength(); i++) {
                    try {
                        // Get the section.
                        AppointmentViewModel.SectionManager.Section section = newList.get(i);
                        Class<?> sectionClass = section.type.getSectionViewClass();
                        View sectionView = (View) sectionClass.getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Hide the section or set its view model. The view model could be null if there wasn't anything returned for it, supporting
                        // conditional sections.
                        if (section.handler == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            AppointmentInfoBinding binding = (AppointmentInfoBinding) sectionView;
                            binding.setViewModel(section.handler);
                        }
                        // Adding at index i, not at the end, keeps the order matching the list
                        // when the range is in the middle.
                        sectionsLayout.addView(sectionView, i);
                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onItemsRemoved(FutureAppointmentFragment listener, List<AppointmentViewModel.SectionManager.Section> oldList, List<AppointmentViewModel.SectionManager.Section> newList, PEIndexRange range) {
                // Walks from the end of the range downwards, skipping negative indexes and
                // children that do not exist, so a range larger than the layout does not throw.
                for (int i = range.getEnd() - 1; i >= range.getStart(); i--) {
                    if (i < 0) continue;
                    if (sectionsLayout.getChildAt(i) != null) {
                        sectionsLayout.removeViewAt(i);
                    }
                }
            }

            @Override
            public void onItemsInserted(FutureAppointmentFragment listener, List<AppointmentViewModel.SectionManager.Section> oldList, List<AppointmentViewModel.SectionManager.Section> newList, PEIndexRange newRange) {
                // Pinned before insertion for the same reason as the reset and replace paths.
                scrollPinner.holdScrollPosition(100);
                for (int i = newRange.getStart(); i < newRange.getStart() + newRange.getLength(); i++) {
                    try {
                        // Get the section.
                        AppointmentViewModel.SectionManager.Section section = newList.get(i);
                        Class<?> sectionClass = section.type.getSectionViewClass();
                        View sectionView = (View) sectionClass.getDeclaredConstructor(Context.class).newInstance(getContext());
                        sectionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Hide the section or set its view model. The view model could be null if there wasn't anything returned for it, supporting
                        // conditional sections.
                        if (section.handler == null) {
                            sectionView.setVisibility(View.GONE);
                        } else {
                            AppointmentInfoBinding binding = (AppointmentInfoBinding) sectionView;
                            binding.setViewModel(section.handler);
                        }
                        sectionsLayout.addView(sectionView, i);
                    } catch (Exception ex) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + ex.toString() + " at " + ex.getStackTrace()[0].toString());
                    }
                }
            }
        });
        // The banner label shows only a non-blank message resolved with the current context; a
        // null message, a missing context or a blank string hides it.
        viewModel.bannerObservable.bindTo(this, (fragment, areEnabled, message) -> {
            if (message == null || getContext() == null || StringUtils.isBlank(message.getString(getContext()))) {
                unavailableLabel.setVisibility(View.GONE);
            } else {
                unavailableLabel.setText(message.getString(getContext()));
                unavailableLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    private void bindLoadingEvents(AppointmentViewModel viewModel) {
        // Shows the loading dialog only when a context exists and the new value is true; null or
        // false hides it.
        viewModel.isLoading.bindTo(this, (fragment, loadingStarted, isLoadingNow) -> {
            if (getContext() != null && isLoadingNow != null && isLoadingNow) {
                showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
            } else {
                hideLoadingDialog();
            }
        });
        // Server errors from the view model are passed to the base fragment's failure handling.
        viewModel.errorEvent.bind(this, (fragment, serverResponse) -> fragment.onWebServiceTaskFailed(serverResponse, true));
        // Once the view model reports the just-scheduled event, this screen closes.
        viewModel.justScheduledEvent.bind(this, fragment -> fragment.finishFragment());
        // Shows the details-unavailable alert for the reported organization, with addErrorIfNeeded
        // set to true.
        viewModel.organizationEvent.bind(this, (fragment, organizationInfo) -> showDetailsUnavailableAlert(organizationInfo, true));
    }

    /**
     * Binds events for actions on the visit: each one with an appointment argument ignores null,
     * and the popup ones go through showCompositePopup, which closes any open popup first.
     */
    private void bindVisitEvents(AppointmentViewModel viewModel) {
        viewModel.scheduleEvent.bind(this, (fragment, appointment) -> {
            if (getContext() == null) return;
            AppointmentDisplayUtil.scheduleInfoDialog(getContext()).open(getContext());
        });
        // Routes the copay choice to onWorkflowSelected with the appointment and workflow carried
        // by the copay view model.
        viewModel.copayEvent.bind(this, (fragment, copayViewModel) -> {
            if (copayViewModel != null) fragment.onWorkflowSelected(copayViewModel.appointment, copayViewModel.workflow);
        });
        viewModel.detailsEvent.bind(this, (fragment, appt) -> {
            // The details event opens the COPAY popup type.
            if (appt != null)
                fragment.showCompositePopup(appt, CompositeAppointmentSelectionPopupType.COPAY);
        });
        viewModel.timeEvent.bind(this, (fragment, appt) -> {
            // The time event starts online check-in (code 13) and the wait list event opens post
            // check-in details (code 14).
            if (appt != null) fragment.onCheckinAction(appt);
        });
        viewModel.waitListEvent.bind(this, (fragment, appt) -> {
            if (appt != null) fragment.onCheckinDetails(appt);
        });
        viewModel.checkedInEvent.bind(this, (fragment, appt) -> {
            if (appt != null)
                fragment.showCompositePopup(appt, CompositeAppointmentSelectionPopupType.ECHECKIN);
        });
        viewModel.videoVisitEvent.bind(this, (fragment, appt) -> {
            // Opens the messages deep link; the appointment is only checked for null.
            if (appt != null) fragment.openMessages(appt);
        });
        viewModel.reloadEvent.bind(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment listener) {
                Context c = listener.getContext();
                if (c == null) return;
                // Arrival setup starts only when a user context exists for the session's
                // organization and user; its result returns as 18420 to onActivityResult.
                UserContext uc = ContextProvider.getInstance().getUserContext(Session.getOrganization(), Session.getUser());
                if (uc != null) {
                    listener.startActivityForResult(AppointmentArrivalSetupActivity.createIntent(
                            c,
                            uc
                    ), 18420);
                }
            }
        });

        viewModel.locationInfoEvent.bind(this, (fragment, nav) -> {
            // Passes nav.organizationId as the visit id argument of onOrganizationSelected, which
            // opens the questionnaires screen; a blank id does nothing.
            if (nav != null && !StringUtils.isBlank(nav.organizationId)) {
                fragment.onOrganizationSelected(nav.organizationId, nav.organization);
            }
        });

        viewModel.arrivalEvent.bind(this, (fragment, appt) -> {
            if (appt != null)
                fragment.showCompositePopup(appt, CompositeAppointmentSelectionPopupType.QUESTIONNAIRE);
        });
        viewModel.backEvent.bind(this, fragment -> {
            // The listener is set before the activity check, and the dialog is retained across
            // configuration changes; the loaded guide comes back to onVisitGuideReceived.
            VisitGuideDialogFragment vgdf = VisitGuideDialogFragment.newInstance();
            vgdf.setListener(fragment);
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) return;
            vgdf.setRetainInstance(true);
            vgdf.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
        });
        // Loads custom feature links and runs the view model's completion action once images
        // finish or loading fails.
        viewModel.actionEvent.bind(this, (fragment, loadCompleteAction) -> linkLoader.loadFeatures(loadCompleteAction));
        viewModel.featureEvent.bind(this, (fragment, link) -> {
            Context c = getContext();
            // Launching needs an Activity context. When the feature can build an intent it is
            // launched directly; otherwise open is called with the link's items.
            if (link == null || !(c instanceof Activity)) return;
            CustomFeature customFeature = link.feature;
            Intent intent = customFeature.createIntent(c);
            if (intent != null) {
                customFeature.launchDirect((Activity) c, intent);
            } else {
                customFeature.open((Activity) c, link.items, null);
            }
        });
        viewModel.checkInResultEvent.bind(this, (fragment, appt) -> {
            // A null appointment closes the popup; otherwise the appointment is selected in the
            // popup that is still open, and nothing happens if none is.
            if (appt == null) {
                fragment.dismissCompositePopup();
            } else if (activePopupRef != null && activePopupRef.get() != null) {
                activePopupRef.get().selectAppointment(appt);
            }
        });
        // Asks before launching the appointment's FDI outside the app.
        viewModel.videoEvent.bind(this, (fragment, appt) -> {
            if (appt == null) return;
            showExternalLaunchDialog(appt);
        });
    }

    /**
     * Binds events that open dialogs, URLs, calendar access and session actions; the launch-action
     * and URL handlers need the host to be a MyChartActivity and otherwise do nothing.
     */
    private void bindDialogEvents(AppointmentViewModel viewModel) {
        viewModel.launchActionEvent.bind(this, (fragment, e) -> {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof MyChartActivity && e != null)
                SessionUtil.launchAction((MyChartActivity) activity, e.target, "for future appointment", null, e.details.displayName, e.details.identifier);
        });
        viewModel.appointmentEvent.bind(this, (fragment, appointment) -> {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null || appointment == null) return;
            // Calendar access is requested from the activity, and AddToCalendarCallback receives
            // this fragment, the activity and the appointment for the follow-up.
            CalendarEventUtil.requestCalendarAccess(activity, new AddToCalendarCallback(this, activity, appointment, fragment));
        });
        viewModel.messageEvent.bind(this, (fragment, url) -> {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof MyChartActivity)
                SessionUtil.openUrl((MyChartActivity) activity, url);
        });
        viewModel.dialogEvent.bind(this, (fragment, dialog) -> {
            if (fragment.getContext() != null && dialog != null)
                DialogHelper.showMessageDialogText(fragment.getContext(), dialog.title, dialog.message);
        });
    }

    /**
     * Binds the start-video button, the check-in event and the check-in flag that controls the
     * video how-to card.
     */
    private void bindVideoEvents(final AppointmentViewModel viewModel) {
        viewModel.startVideoButton.getVisibleObservable().bindTo(this, (fragment, transient1, state) -> {
            // A null or false state hides the button; true shows it, wires its click to the
            // controller and hands it the view model's button state.
            if (state != null && state) {
                startVideoButton.setVisibility(View.VISIBLE);
                startVideoButton.setOnClickListener(v -> videoController.onVideoButtonClicked());
                if (FutureAppointmentFragment.this.viewModel != null) {
                    startVideoButton.setViewModel(FutureAppointmentFragment.this.viewModel.startVideoButton);
                }
                // The pending one-shot start is cleared before the simulated click, so a second
                // true emission or a saved state does not start the visit again.
                if (FutureAppointmentFragment.this.startVideoVisit) {
                    FutureAppointmentFragment.this.startVideoVisit = false;
                    videoController.onVideoButtonClicked();
                }
            } else {
                startVideoButton.setVisibility(View.GONE);
            }
        });
        viewModel.checkInEvent.bind(this, (fragment, data) -> {
            Context c = getContext();
            if (c == null) return;
            // Check-in from the video flow shows the e-check-in dialog through the controller,
            // which also resets any video request state.
            videoController.startEcheckIn(c);
        });
        viewModel.isCheckInEnabled.subscribe(this, (fragment, wasCheckInEnabled, checkInEnabled) -> {
            // When check-in becomes enabled, the card is shown again if it has already bound a
            // response; otherwise observation of video responses begins, and onChanged decides
            // visibility. Any other value hides the card.
            if (checkInEnabled != null && checkInEnabled) {
                if (videoCardVisible) {
                    videoCardView.setVisibility(View.VISIBLE);
                } else {
                    observeVideoResponses();
                }
            } else {
                videoCardView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uses a VideoResponseViewModel scoped to the activity and observes the how-to response with
     * this fragment as lifecycle owner, so onChanged only receives values while the fragment is
     * active. getActivity() must be non-null here.
     */
    private void observeVideoResponses() {
        VideoResponseViewModel viewModel = ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class);
        viewModel.getVideoResponse(Session.getPatientContext(), "VideoVisitHowToMobile").observe(this, this);
    }

    /**
     * Asks the patient to enable notifications when the view model reports the no-appointment
     * event; it is bound separately from the fragment's own registrations.
     */
    class NotificationPrompter {
        private NotificationPrompter() {
        }

        private void bindViewModel(final AppointmentViewModel viewModel) {
            // Clears the prompter's previous registration before binding, since bindViewModel runs
            // again on each onCreateView.
            PEBindingManager.unregisterObserver(this);
            viewModel.noAppointmentEvent.bind(this, NotificationPrompter::showVideoNotificationPrompt);
        }

        private void showVideoNotificationPrompt() {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            // Requires that the view model already holds an appointment; a null appointment throws
            // NullPointerException. When a notification has already been sent, no prompt is shown.
            boolean affirmed = Objects.requireNonNull(viewModel.getAppointment()).hasNotificationBeenSent();
            if (affirmed) {
                return;
            }

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // Three cases: notifications blocked at system level asks to open settings; allowed
            // with push status ON shows an information message; allowed but push not ON asks
            // through ConfirmDialogListener.
            if (!manager.areNotificationsEnabled()) {
                DialogHelper.createConfirmDialog(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no, new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        // Opens the app notification settings screen, carrying the package under
                        // the older app_package and app_uid keys and under
                        // Settings.EXTRA_APP_PACKAGE, so either form of the settings screen can
                        // find the app.
                        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                        i.putExtra("app_package", context.getPackageName());
                        i.putExtra("app_uid", context.getApplicationInfo().uid);
                        i.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                        startActivity(i);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            } else {
                // Push status comes from the device utility, not from NotificationManagerCompat,
                // so system-level permission and the app's own push registration are checked
                // separately.
                if (ThisDeviceUtil.getInstance().getPnStatus() == Device.PnStatus.ON) {
                    DialogHelper.showMessageDialog(context, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
                } else {
                    DialogHelper.createConfirmDialog(context, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no, new ConfirmDialogListener(this, context));
                }
            }
        }
    }

    /**
     * Binds events for reschedule errors, wait list offers and refresh confirmations; each handler
     * returns early without a context.
     */
    private void bindNavigationEvents(AppointmentViewModel viewModel) {
        viewModel.rescheduleErrorEvent.bind(this, (fragment, d) -> {
            if (fragment.getContext() == null) return;
            AppointmentDialogs.showSchedulingFailedDialog(fragment.getContext());
        });
        viewModel.offerResponseEvent.bind(this, (fragment, success) -> {
            if (fragment.getContext() == null || success == null) return;
            // Shows the offer result, including whether it was cancelled, and tells the
            // appointment list to refresh.
            AppointmentDialogs.showRespondToOfferResult(fragment.getContext(), success.response, success.wasCancelled);
            fragment.broadcastRefresh();
        });
        viewModel.refreshEvent.bind(this, fragment -> {
            Context context = fragment.getContext();
            if (context == null) return;
            // The refresh runs only after the user confirms, and reads the view model at that
            // moment.
            AppointmentDialogs.showRescheduleConfirmDialog(context, () -> {
                AppointmentViewModel vm = fragment.viewModel;
                if (vm != null) {
                    vm.refreshTimeAndWaitList();
                }
            });
        });
        viewModel.cancelErrorEvent.bind(this, (fragment, data) -> {
            if (fragment.getContext() == null) return;
            AppointmentDisplayUtil.getRemoveWaitListErrorAlert(fragment.getContext()).open(fragment.getContext());
        });
        viewModel.offerErrorEvent.bind(this, (fragment, data) -> {
            if (fragment.getContext() == null) return;
            AppointmentDisplayUtil.offerInfoDialog(fragment.getContext()).open(fragment.getContext());
        });
        viewModel.waitListAddEvent.bind(this, (fragment, entry) -> {
            Context context = fragment.getContext();
            if (context == null || entry == null) return;
            // The context captured here is the one passed to acceptWaitListOffer after
            // confirmation; decline below follows the same pattern.
            AppointmentDialogs.showAcceptWaitListOfferDialog(context, entry, () -> {
                AppointmentViewModel vm = fragment.viewModel;
                if (vm != null) {
                    vm.acceptWaitListOffer(context, entry);
                }
            });
        });
        viewModel.waitListRemoveEvent.bind(this, (fragment, entry) -> {
            Context context = fragment.getContext();
            if (context == null || entry == null) return;
            AppointmentDialogs.showDeclineWaitListOfferDialog(context, entry, () -> {
                AppointmentViewModel vm = fragment.viewModel;
                if (vm != null) {
                    vm.declineWaitListOffer(context, entry);
                }
            });
        });
    }

    /**
     * Tells the appointment list to refresh through a local broadcast and marks the host
     * activity's result as OK, so whoever started this screen also sees that something changed.
     */
    private void broadcastRefresh() {
        if (getContext() == null) return;

        Intent refreshIntent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshIntent);
        if (getActivity() != null) getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * The references are cleared only when the popup was still alive; if it was already collected,
     * the stale type stays until onDismissed or a new popup replaces it.
     */
    private void dismissCompositePopup() {
        if (activePopupRef != null && activePopupRef.get() != null) {
            activePopupRef.get().dismiss();
            activePopupRef = null;
            activePopupType = null;
        }
    }

    // Let the user know the details for the appointment can't be shown, adding the org name if it is provided.
    private void showDetailsUnavailableAlert(OrganizationInfo orgInfo, boolean addErrorIfNeeded) {
        Context context = getContext();
        if (context == null) return;

        if (Session.getUser().isPatientUser() && Session.getCurrentPatientIndex() == 0) {
            if (orgInfo == null || StringUtils.isBlank(orgInfo.getOrganizationName())) {
                displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, addErrorIfNeeded);
            } else {
                // Use the org name as part of the detail
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName()), context.getString(R.string.wp_alert_title_details_not_available), addErrorIfNeeded);
            }
        } else {
            if (orgInfo == null || StringUtils.isBlank(orgInfo.getOrganizationName())){
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy), context.getString(R.string.wp_alert_title_details_not_available), addErrorIfNeeded);
            } else {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, orgInfo.getOrganizationName(), Session.getCurrentPatientAccess().getNickname()), context.getString(R.string.wp_alert_title_details_not_available), addErrorIfNeeded);
            }
        }
    }

    /**
     * Only one popup is shown at a time under a single tag; any open one is closed first. The
     * reference and type are recorded only after the dialog is shown, so they stay null when there
     * is no FragmentManager.
     */
    private void showCompositePopup(Appointment appointment, CompositeAppointmentSelectionPopupType desiredPopupType) {
        dismissCompositePopup();

        DialogFragment dialog = null;
        switch (desiredPopupType) {
            case ECHECKIN: {
                dialog = EcheckinPopupDialog.newInstance(appointment, this);
                break;
            }
            case COPAY: {
                dialog = CopayPopupDialog.newInstance(appointment, this);
                break;
            }
            case QUESTIONNAIRE: {
                dialog = QuestionnairePopupDialog.newInstance(appointment, this);
                break;
            }
        }
        if (dialog == null) return;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            dialog.show(fragmentManager, "composite appointment popup dialog tag");
            // The cast assumes all three popup classes extend AppointmentPopupDialog, so later
            // reload, select and dismiss calls work on any of them.
            activePopupRef = new WeakReference<>((AppointmentPopupDialog) dialog);
            activePopupType = desiredPopupType;
        }
    }

    public void openMessages(Appointment appointment) {
        Context c = getContext();
        if (c == null) return;
        // Opens the messages deep link through DeepLinkManager with no extra arguments.
        DeepLinkManager.handleDeepLink(c, "epichttp://messages", null);
    }

    /**
     * Saved as a Serializable in the instance state, so it tells a restored popup which listener
     * interface to re-attach.
     */
    public enum CompositeAppointmentSelectionPopupType {
        ECHECKIN,
        COPAY,
        QUESTIONNAIRE
    }

    /**
     * Called when a popup closes, so later reload and select calls no longer target it.
     */
    @Override
    public void onDismissed(AppointmentPopupDialog dialog) {
        activePopupRef = null;
        activePopupType = null;
    }

    @Override
    public void onOrganizationSelected(String visitId, OrganizationInfo orgInfo) {
        Context context = getContext();
        // A blank visit id or missing context does nothing. When no intent can be built a server
        // error toast is shown; otherwise the questionnaires return as code 15.
        if (context == null || StringUtils.isBlank(visitId)) return;

        Intent intent = WebAppointmentQuestionnairesActivity.createIntent(context, visitId, orgInfo);
        if (intent != null) {
            startActivityForResult(intent, 15);
        } else {
            ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckinDetails(Appointment appointment) {
        Context context = getContext();
        // Needs a non-blank visit name; post check-in results return as code 14, and a null intent
        // gives the server error toast.
        if (context == null || StringUtils.isBlank(appointment.getVisitName())) return;

        Intent intent = WebPostCheckInOnlineActivity.createIntent(context, appointment.getVisitName(), appointment.getPrimaryOrgInfo());
        if (intent != null) {
            startActivityForResult(intent, 14);
        } else {
            ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWorkflowSelected(Appointment appointment, CopayDetailViewModel.CopayWorkflow copayWorkflow) {
        Context context = getContext();
        if (context == null) return;

        // MOBILE_OPTIMIZED opens web payment, NATIVE opens native payment directly, and
        // CONFIRM_NATIVE asks through a dialog first and opens native payment from its callback.
        switch (copayWorkflow) {
            case MOBILE_OPTIMIZED:
                openWebBillPayment(appointment);
                break;
            case NATIVE:
                openNativeBillPayment(appointment);
                break;
            case CONFIRM_NATIVE:
                AppointmentDialogs.showCancelAppointmentDialog(context, () -> openNativeBillPayment(appointment));
                break;
        }
    }

    @Override
    public void onCheckinAction(Appointment appointment) {
        Context context = getContext();
        if (context == null) return;

        // A blank visit name shows the server error toast instead of starting check-in, whose
        // result returns as code 13.
        if (StringUtils.isBlank(appointment.getVisitName())) {
            ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = WebCheckInOnlineActivity.createIntent(context, appointment.getVisitName(), appointment.getPrimaryOrgInfo(), appointment.isAdmissionCategory(), false, appointment.isEVisit());
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            // The activity title is set to the appointments list name whenever the activity is
            // created.
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Arrival setup (18420) starts the location workflow before refreshing, so arrival
        // tracking is running when the new data loads.
        if (requestCode == 18420 && resultCode == Activity.RESULT_OK) {
            AppointmentLocationManager.startWorkflow(getActivity());
            if (viewModel != null && getContext() != null) {
                viewModel.refresh(getContext());
            }
        }

        // Questionnaire (15) and check-in (13) results refresh only on RESULT_OK; these codes are
        // also dispatched in onPostLoginActivityResult, which reloads the popup as well.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            if (viewModel != null && getContext() != null) {
                viewModel.refresh(getContext());
            }
        }

        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            if (viewModel != null && getContext() != null) {
                viewModel.refresh(getContext());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only when the attached context implements IComponentHost; otherwise it
        // stays null and is passed to the video card as null in onCreateView.
        if (context instanceof IComponentHost) componentHost = (IComponentHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, so it survives configuration changes while
        // the view is rebuilt and rebound.
        viewModel = ViewModelProviders.of(this).get(AppointmentViewModel.class);

        boolean arrivedAppointment = false;

        // The check-in and scheduling flags are restored only when the arrived key is present;
        // onSaveInstanceState always writes it, and the in-flight key defaults to false when
        // absent.
        if (savedInstanceState != null && savedInstanceState.containsKey("arrived_appointment")) {
            arrivedAppointment = savedInstanceState.getBoolean("arrived_appointment");
            webSchedulingInFlight = savedInstanceState.getBoolean("web_scheduling_activity_in_flight");
        }

        // Get CSN from any passed in intent. This is how we get the primary arg when navigated in.
        Intent intent = getActivity() == null ? null : getActivity().getIntent();

        // The deeplink navigation logic passes their navigation params as a List<Parameter> (or ArrayList<Parameter>) in an extra
        // of key "queryparameters". Otherwise we gather params from the Extras bundle.
        if (intent != null && intent.hasExtra("queryparameters")) {
            // Deep-link parameters arrive as a list; names match case-insensitively, and a
            // repeated name keeps the last value.
            ArrayList<Parameter> queryParameters = intent.getParcelableArrayListExtra("queryparameters");
            String csn = null;
            String orgId = null;
            boolean encryptedId = true;
            boolean arriveAppointment = false;

            // Pick the known parameters out of the list; a later value overrides an earlier one.
            for (Parameter queryParameter : queryParameters) {
                if (queryParameter.getName().equalsIgnoreCase("csn")) csn = queryParameter.getValue();
                if (queryParameter.getName().equalsIgnoreCase("isCsnEncrypted"))
                    encryptedId = Boolean.valueOf(queryParameter.getValue());
                if (queryParameter.getName().equalsIgnoreCase("h2g_org_id"))
                    orgId = queryParameter.getValue();
                if (queryParameter.getName().equalsIgnoreCase("ArriveAppointment")) {
                    // Only the value "1" requests arrival; "0" gives false, and a non-numeric
                    // value makes Integer.valueOf throw NumberFormatException.
                    arriveAppointment = (Integer.valueOf(queryParameter.getValue()) == 1);
                }
            }

            // Without a CSN there is nothing to show, so the host activity finishes instead of
            // setting up the view model.
            if (StringUtils.isBlank(csn)) {
                // We don't have an appointment to get details for
                getActivity().finish();
            } else {
                // An organization is built only from a non-blank id, and the restored arrived flag
                // is passed as the last argument to setup.
                OrganizationInfo orgInfo = StringUtils.isBlank(orgId) ? null : new OrganizationInfo(orgId, null, true);
                viewModel.setup(csn, encryptedId, orgInfo, null, null, arriveAppointment, arrivedAppointment);
            }
        } else {
            // The non-deep-link path reads the extras written by createIntentWithDetails; with no
            // extras, the view model is not set up here.
            Bundle args = intent == null ? null : intent.getExtras();
            if (args != null) {
                try {
                    String visitId = args.getString("CSN");
                    OrganizationInfo organizationInfo = (OrganizationInfo) args.get("extras_organization_info");
                    WaitListEntry waitListEntry = (WaitListEntry) args.get("extras_wait_list_entry");
                    boolean isCSNEncrypted = args.getBoolean("is_encrypted");
                    JustScheduledDetails justScheduledDetails = args.getParcelable("justScheduledDetails");
                    viewModel.setup(visitId, isCSNEncrypted, organizationInfo, waitListEntry, justScheduledDetails, false, false);
                } catch (ClassCastException ex) {
                    Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
                }
            }
        }

        startVideoVisit = false;
        if (intent != null && intent.getBooleanExtra("startVideoVisit", false)) {
            // We only want to handle the one-time event of launching immediately. Storing the information in the savedInstanceState
            // enables preserving the flag for that startup but still avoiding repeats after a resume.
            if (savedInstanceState == null || !savedInstanceState.containsKey("startVideoVisit") || savedInstanceState.getBoolean("startVideoVisit")) {
                startVideoVisit = true;
            }
        }

        // The receiver registered here is unregistered in onDestroy, so it lives for the
        // fragment's whole lifetime, not just while the view exists.
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
            filter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");

            LocalBroadcastManager.getInstance(context).registerReceiver(arrivalReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to container; the fragment framework adds the
        // returned view.
        View topLevelView = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            topLevelView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        scrollView = topLevelView.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = topLevelView.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        videoCardView = topLevelView.findViewById(R.id.wp_video_card_container);
        unavailableLabel = topLevelView.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = topLevelView.findViewById(R.id.wp_start_video_button);
        videoConnectingView = topLevelView.findViewById(R.id.wp_video_connecting_view);
        View spacer = topLevelView.findViewById(R.id.wp_scrollview_bottom_spacer);

        // Passes the host captured in onAttach, which runs before this method.
        videoCardView.setComponentHost(componentHost);
        if (Session.getPatientContext() != null && Session.getPatientContext().getOrganization() != null) {
            videoCardView.applyTheme(Session.getPatientContext().getOrganization().getBrandingTheme());
        }
        // Resizes the bottom spacer whenever layout changes, so the last section can scroll above
        // the floating start button. Example: a 48 px button with a 16 px margin gives a spacer of
        // 48 + 2 × 16 = 80 px; a hidden or zero-height button hides the spacer.
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (startVideoButton.getVisibility() != View.VISIBLE) {
                spacer.setVisibility(View.GONE);
                return;
            }

            if (startVideoButton.getHeight() != 0) {
                int margin = 0;
                if (getContext() != null) {
                    margin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
                }
                spacer.getLayoutParams().height = startVideoButton.getHeight() + margin * 2;
                spacer.setVisibility(View.VISIBLE);
            } else {
                spacer.setVisibility(View.GONE);
            }
        });

        // Reset and get loading
        resetViews();

        if (viewModel != null && getContext() != null) {
            if (savedInstanceState != null) {
                // Restores the popup type before looking for the restored dialog, because the type
                // decides which listener to attach.
                activePopupType = (CompositeAppointmentSelectionPopupType) savedInstanceState.getSerializable("active component popup type bundle key");
            }

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // Check if there is an active dialog that needs to be bound.
                Fragment activeComponentPopupDialogFragment = fragmentManager.findFragmentByTag("composite appointment popup dialog tag");
                if (activeComponentPopupDialogFragment instanceof AppointmentPopupDialog) {
                    AppointmentPopupDialog activePopupDialog = (AppointmentPopupDialog) activeComponentPopupDialogFragment;

                    // A restored dialog with no saved type cannot be given a listener, so it is
                    // dismissed; otherwise the listener matching the saved type is re-attached
                    // when the dialog class matches, then the dialog is tracked again and
                    // reloaded.
                    if (activePopupType == null) {
                        activePopupDialog.dismiss();
                    } else {
                        switch (activePopupType) {
                            case COPAY: {
                                if (activePopupDialog instanceof CopayPopupDialog)
                                    ((CopayPopupDialog) activePopupDialog).setListener(this);
                                break;
                            }
                            case ECHECKIN: {
                                if (activePopupDialog instanceof EcheckinPopupDialog)
                                    ((EcheckinPopupDialog) activePopupDialog).setListener(this);
                                break;
                            }
                            case QUESTIONNAIRE: {
                                if (activePopupDialog instanceof QuestionnairePopupDialog)
                                    ((QuestionnairePopupDialog) activePopupDialog).setListener(this);
                                break;
                            }
                        }
                        activePopupRef = new WeakReference<>(activePopupDialog);
                        activePopupDialog.reload();
                    }
                }
            }

            // Binding comes before the refresh so the first results from the refresh reach the new
            // views; the refresh is skipped while a scheduling activity is in flight.
            bindViewModel(viewModel);
            if (viewModel != null && !webSchedulingInFlight){
                // Update the appointment data
                viewModel.refresh(getContext());
            }
        }

        return topLevelView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getContext();
        if (context != null) {
            // Unregisters the receiver registered in onCreate; without a context it stays
            // registered.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(arrivalReceiver);
        }
    }

    @Override
    public void onChanged(VideoResponse videoResponse) {
        // bindResponse reports whether the response can be shown; only a successful bind marks the
        // card as visible for later check-in updates.
        if (videoCardView.bindResponse(videoResponse)) {
            videoCardView.setVisibility(View.VISIBLE);
            videoCardVisible = true;
        } else {
            videoCardView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (getContext() == null) return;

        // Dispatches results by request code; codes not listed, such as 17 from the waiting room,
        // do nothing here.
        switch (requestCode) {
            case 2:
                handleCancelResult(resultCode);
                break;
            case 11:
                handleCopayPaymentResult(data);
                break;
            case 12:
                showVidyoError(data);
                break;
            case 13:
                // Check-in results refresh the appointment list and reload the open popup whatever
                // the result code.
                broadcastRefresh();
                dismissPopup();
                break;
            case 14:
            // Post check-in (14) and questionnaire (15) results only reload the popup here.
            case 15:
                dismissPopup();
                break;
            case 16:
            // Reschedule (16) and ticket scheduling (18) share one handler, which reads the result
            // code and the in-flight flag.
            case 18:
                handleSchedulingResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewModel != null) {
            // Brings the loading dialog in line with the view model's current state, since a
            // change during the pause may have been missed.
            Boolean isLoading = viewModel.isLoading.getValue();
            if (isLoading != null && isLoading) {
                if (getContext() != null) {
                    showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
                }
            } else {
                hideLoadingDialog();
            }

            // Once check-in has started, the just-scheduled details are cleared before the banner
            // is rebuilt.
            if(viewModel.getCheckInStarted()){
                viewModel.setJustScheduledDetails(null);
                viewModel.addJustScheduledBanner();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("active component popup type bundle key", activePopupType);
        outState.putBoolean("startVideoVisit", startVideoVisit);
        // Requires the view model assigned in onCreate; this value comes back as
        // arrivedAppointment when the fragment is recreated.
        outState.putBoolean("arrived_appointment", viewModel.getCheckInStarted());
        // Written only when true; onCreate reads the key with a default of false, so the absent
        // key means no activity is in flight.
        if (webSchedulingInFlight){
            outState.putBoolean("web_scheduling_activity_in_flight", true);
        }
    }

    @Override
    public void onVisitGuideReceived(GetVisitGuideResponse response) {
        if (response == null || getContext() == null) return;

        // The guide's bytes are shown as a PDF in a new component activity; a null response or
        // missing context shows nothing.
        PdfFragment pdfFragment = PdfFragment.createFromBytes(getContext(), response.getData(), null, true);
        startActivity(ComponentActivity.createIntent(getContext(), pdfFragment));
    }

    /**
     * Runs the video-visit start flow. pendingTask is non-null while an init request runs and
     * blocks repeat clicks; deferResponse is true while the cancel prompt is open, and a response
     * arriving then is held in pendingResponse until the prompt closes; conferenceFull mirrors the
     * view model's conference-full flag so each change is sent only once.
     */
    private class VideoVisitController {
        private InitVideoResponse pendingResponse;
        private CustomAsyncTask<String> pendingTask;
        private boolean deferResponse = false;
        private boolean conferenceFull = false;
        FutureAppointmentFragment host;

        private VideoVisitController(FutureAppointmentFragment host) {
            this.host = host;
        }

        private void beginVideoVisit(Appointment appointment) {
            // With a waiting-room FDI the provider status decides: connected or an error starts
            // the visit, not connected opens the waiting room. The connecting view appears while
            // the status request is pending.
            if (appointment.hasWaitingRoomFdiid()) {
                TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener() {
                    @Override
                    public void onError(ServerResponse serverResponse) {
                        startVideoVisit(appointment);
                    }

                    @Override
                    public void onSuccess(GetProviderStatusResponse response) {
                        if (response.isConnected()) {
                            startVideoVisit(appointment);
                        } else {
                            openWaitingRoom(appointment);
                        }
                    }
                });
                videoConnectingView.setVisibility(View.VISIBLE);
            } else {
                startVideoVisit(appointment);
            }
        }

        private void startVideoVisit(Appointment appointment) {
            // An appointment with an FDI id opens externally; otherwise the in-app video init
            // request runs.
            if (appointment.hasFdiId()) {
                openExternalVideo(appointment);
            } else {
                requestVideoInit(appointment);
            }
        }

        private void openWaitingRoom(Appointment appointment) {
            videoConnectingView.setVisibility(View.GONE);
            Context c = host.getContext();
            if (c == null) {
                return;
            }

            Intent intent = TelehealthWaitingRoomActivity.createIntent(c, appointment);
            // The waiting room returns as code 17.
            host.startActivityForResult(intent, 17);
        }

        private void handleInitResponse(Appointment appointment, InitVideoResponse response) {
            // A response that is not ready shows why and resets; a ready one clears
            // conference-full and launches the video activity. The state is reset afterwards in
            // both cases.
            if (!response.isReadyToJoin()) {
                handleCannotJoin(response);
                resetVideoState();
                return;
            }
            clearConferenceFull();
            launchVidyo(appointment, response);
            resetVideoState();
        }

        /**
         * Cancels any running init request, hides and disarms the connecting view, and drops any
         * held response, returning the controller to idle.
         */
        private void resetVideoState() {
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            videoConnectingView.setVisibility(View.GONE);
            videoConnectingView.setOnClickListener(null);
            deferResponse = false;
            pendingResponse = null;
        }

        private void openExternalVideo(final Appointment a) {
            videoConnectingView.setVisibility(View.GONE);
            FragmentActivity activity = host.getActivity();
            if (activity != null) TelemedicineUtil.launchContextualFdi(a, a.getFdiId(), activity);
        }

        private void onVideoButtonClicked() {
            // Prevent multiple requests
            if (pendingTask != null) return;

            Appointment appointment = (viewModel == null) ? null : viewModel.getAppointment();

            if (appointment == null) return;

            // FDI appointments only check availability. Others need video support on the device
            // and then go through the permission flow; without support the click does nothing.
            if (appointment.hasFdiId()) {
                checkVisitAvailability(appointment);
            } else if (MyChartManager.isVideoSupported()) {
                requestVideoPermissions(appointment);
            }
        }

        private void launchVidyo(Appointment appointment, InitVideoResponse response) {
            Context c = host.getContext();
            if (c == null) return;

            System.gc();

            Intent intent = VidyoVisitActivity.createVideoVisitIntent(c, appointment, response);
            // The video activity returns as code 12; its error key is shown by showVidyoError.
            host.startActivityForResult(intent, 12);
        }

        /**
         * Cancels the running request; if a ready response had been held while the prompt was
         * open, the server is told to hang up so the visit is not left joined. Hangup failures go
         * to the base failure handling, and the state is reset either way.
         */
        private void cancelPendingInit() {
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            final Appointment a = (viewModel == null) ? null : viewModel.getAppointment();
            if (pendingResponse != null && pendingResponse.isReadyToJoin() && a != null) {
                TelemedicineUtil.sendHangupStatus(a, pendingResponse.getVideoVisitKey(), new TelemedicineUtil.HangupListener() {
                    @Override
                    public void onError(ServerResponse error) {
                        onWebServiceTaskFailed(error, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                    }
                });
            }
            resetVideoState();
        }

        /**
         * With a held response, the task reference is dropped before handling so the following
         * reset does not cancel the finished task. Without one, nothing happens here; since
         * deferResponse is already false, the still-running request handles its own result in
         * onSuccess.
         */
        private void resumePendingResponse() {
            if (pendingResponse != null) {
                pendingTask = null;
                videoConnectingView.setVisibility(View.GONE);
                videoConnectingView.setOnClickListener(null);
                Appointment a = (viewModel == null) ? null : viewModel.getAppointment();
                if (a != null) handleInitResponse(a, pendingResponse);
            }
        }

        /**
         * Negative and dismiss resume the wait; positive cancels. Example: tapping No sets
         * handled, resumes, then the dismiss that follows skips and resets handled. Tapping Yes
         * cancels and resets; the dismiss then calls confirmAndResume, which finds no held
         * response and does nothing.
         */
        private class VideoPromptListener implements DialogHelper.YesNoListener {
            // Both the negative button and a dismiss resume the wait; the flag keeps it from resuming twice.
            private boolean handled = false;

            private void confirmAndResume() {
                handled = true;
                deferResponse = false;
                resumePendingResponse();
            }

            private void cancelAndRetry() {
                deferResponse = false;
                cancelPendingInit();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                if (!handled) confirmAndResume();
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                cancelAndRetry();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!handled) confirmAndResume();
                handled = false;
            }
        }

        private void startEcheckIn(Context context) {
            final Appointment a = (viewModel == null) ? null : viewModel.getAppointment();
            if (a == null || StringUtils.isBlank(a.getVisitName())) return;
            // The chosen appointment must have a non-blank visit name, or the server error toast
            // is shown; check-in returns as code 13.
            AppointmentDialogs.showEcheckinDialog(context, a, appointment -> {
                if (StringUtils.isBlank(appointment.getVisitName())) {
                    ToastUtil.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = WebCheckInOnlineActivity.createIntent(context, appointment.getVisitName(), appointment.getPrimaryOrgInfo(), appointment.isAdmissionCategory(), false, appointment.isEVisit());
                host.startActivityForResult(intent, 13);
            });
            // The video state is reset as soon as the dialog is shown, not after the user chooses.
            resetVideoState();
        }

        private void handleCannotJoin(InitVideoResponse response) {
            Context c = host.getContext();
            if (c == null) return;

            // Cannot join visit
            InitVideoResponse.TelemedicineCannotJoinReason cannotJoinReason = response.getCannotJoinReason();

            // only show this dialog for the special case "patient is already connected"
            //  and show standard dialog for all other cases
            if (response.getError() != null && response.getError().getErrorId() != null && response.getError().getErrorId() == VideoError.VideoErrorID.PatientAlreadyConnected) {
                AppointmentDialogs.showOfferDialog(c);
            } else {
                showCannotJoinReason(cannotJoinReason, c, true, 0);
            }
        }

        private void checkVisitAvailability(Appointment appointment) {
            Context context = host.getContext();
            if (context == null) return;

            // The appointment's own joinability is checked before any request, using the too-early
            // text that includes its early-start duration.
            if (!appointment.canJoinVideoVisit()) {
                showCannotJoinReason(appointment.getCannotJoinReason(), context, false, appointment.getEarlyStartDuration());
            } else {
                beginVideoVisit(appointment);
            }
        }

        private void requestVideoPermissions(final Appointment a) {
            FragmentActivity activity = host.getActivity();
            Context context = host.getContext();

            // Without a MyChartActivity host, permissions cannot be requested and the click does
            // nothing.
            if (!(activity instanceof MyChartActivity)) {
                return;
            }

            final MyChartActivity myChartActivity = (MyChartActivity) activity;
            // Cannot join visit
            if (!a.canJoinVideoVisit()) {
                InitVideoResponse.TelemedicineCannotJoinReason cannotJoinReason = a.getCannotJoinReason();
                showCannotJoinReason(cannotJoinReason, context, true, a.getEarlyStartDuration());
                return;
            }

            DeviceUtil.VideoMissingHardware missingHardware = DeviceUtil.getVideoMissingHardware(activity);

            // Any missing camera or audio hardware stops the flow with a dialog naming what is
            // missing.
            if (missingHardware != DeviceUtil.VideoMissingHardware.ALL_HARDWARE_PRESENT) {
                AppointmentDialogs.showVideoHardwareMissingDialog(activity, missingHardware);
                return;
            }

            // Requests camera, audio and storage permissions with a rationale; granting starts the
            // visit, while denial or dismissal resets the state.
            PermissionUtil.requestPermissionsWithDefaultDialog(
                    myChartActivity,
                    new String[]{
                            "android.permission.CAMERA",
                            "android.permission.RECORD_AUDIO",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    R.string.wp_permissions_videovisit_rationale_title,
                    R.string.wp_permissions_videovisit_rationale_message,
                    PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                    R.string.wp_permissions_videovisit_error_title,
                    R.string.wp_permissions_videovisit_error_message,
                    new PermissionUtil.PermissionCallback() {
                        @Override
                        public void onDenied() {
                            resetVideoState();
                        }

                        @Override
                        public void onDismissed() {
                            resetVideoState();
                        }

                        @Override
                        public void onGranted() {
                            startVideoVisit(a);
                        }

                        @Override
                        public void onRetry() {
                            // Retrying shows the connecting view and asks again without the
                            // rationale, reusing this callback so the same outcomes apply.
                            videoConnectingView.setVisibility(View.VISIBLE);
                            if (getActivity() instanceof MyChartActivity) {
                                PermissionUtil.requestPermissionsWithoutRationale(myChartActivity, new String[]{
                                                "android.permission.CAMERA",
                                                "android.permission.RECORD_AUDIO",
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
                                        R.string.wp_permissions_videovisit_error_title,
                                        R.string.wp_permissions_videovisit_error_message,
                                        this);
                            }
                        }
                    });
        }

        /**
         * Maps each reason to one action: conference full sets the flag, incomplete e-check-in
         * starts check-in, outside the window shows the generic or duration-based too-early text,
         * the two blocking reasons show their own dialogs, and anything else, including null,
         * falls to the last dialog.
         */
        private void showCannotJoinReason(InitVideoResponse.TelemedicineCannotJoinReason cannotJoinReason, Context c, boolean showEarlyGeneric, int durEarlyJoining) {
            if (cannotJoinReason == InitVideoResponse.TelemedicineCannotJoinReason.CONFERENCE_FULL) {
                markConferenceFull();
            } else if (cannotJoinReason == InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
                startEcheckIn(c);
            } else if (cannotJoinReason == InitVideoResponse.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                if (showEarlyGeneric) AppointmentDialogs.showVideoTooEarlyAlert(c);
                else {
                    AppointmentDialogs.showDialogForCode(c, durEarlyJoining);}
            } else if (cannotJoinReason == InitVideoResponse.TelemedicineCannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT) {
                AppointmentDialogs.showAppointmentDialog(c);
            } else if (cannotJoinReason == InitVideoResponse.TelemedicineCannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.showVisitDialog(c);
            } else {
                AppointmentDialogs.showWaitListErrorDialog(c);
            }
        }

        private void clearConferenceFull() {
            // Does nothing unless the flag is set, so the view model is cleared only on a real
            // change.
            if (!conferenceFull) return;
            conferenceFull = false;
            if (viewModel != null) viewModel.clearConferenceFull();
        }

        private void markConferenceFull() {
            // Sets the flag once; the view model update and the wait list dialog happen only when
            // a view model exists, and the dialog also needs a context.
            if (conferenceFull) return;
            conferenceFull = true;
            if (viewModel != null) {
                viewModel.setConferenceFull();
                if (host.getContext() != null)  AppointmentDialogs.showWaitListDialog(host.getContext());
            }
        }

        private void requestVideoInit(final Appointment a) {
            videoConnectingView.setVisibility(View.VISIBLE);
            // Tapping the connecting view marks the response as deferred before showing the cancel
            // prompt, so a response arriving while the prompt is open is held, not handled.
            videoConnectingView.setOnClickListener(view -> {
               Context context = getContext();
               if (context == null) return;
               deferResponse = true;
               AppointmentDialogs.showCancelVideoDialog(context, new VideoPromptListener());
            });
            pendingTask = TelemedicineUtil.initializeVideoVisit(a, new TelemedicineUtil.InitVideoListener() {
                @Override
                public void onSuccess(InitVideoResponse response) {
                    // A deferred response is stored and the connecting view stays;
                    // VideoPromptListener later resumes or cancels it.
                    if (deferResponse) {
                        pendingResponse = response;
                    } else {
                        videoConnectingView.setVisibility(View.GONE);
                        handleInitResponse(a, response);
                    }
                }

                @Override
                public void onError(ServerResponse error) {
                    // Errors go to the base failure handling and the controller returns to idle so
                    // the button can be clicked again.
                    host.onWebServiceTaskFailed(error, false);
                    resetVideoState();
                }
            });
        }
    }
}
