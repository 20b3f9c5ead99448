package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtils;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A dialog fragment in the style of a drop-down that appears at the top of the screen and displays a long list of
 * possible alert items.
 */
public class SpringboardAlertFragment extends DialogFragment implements View.OnClickListener {
    public interface OnAlertActionListener {
        void selectAccount(int localUserIndex);
    }

    private OnAlertActionListener listener;

    /**
     * Holds the LinearLayout that alert rows go into. It is set in onCreateView before
     * populateAlerts runs.
     */
    ViewGroup container;
    /**
     * Records that launchWebApp called retainSession, so onDetach releases the session exactly
     * once.
     */
    boolean webLaunched = false;
    boolean hasPushRegistration;

    private List<BaseAlert> getAlerts() {
        return AlertCache.getInstance().getAllAlerts();
    }

    /**
     * Helper method for measuring the size that the fragment needs to be based on the contents actually inside.
     * @param width Maximum width to measure, and only accept sizes smaller than this width.
     * @param height Maximum height to measure, and only accept sizes smaller than this height.
     * @return A Point object containing the calculated width and height, respectively in the x and y fields.
     */
    private Point measureWindow(int width, int height) {
        // Starts at the requested bounds so the caller still gets a usable size if measuring
        // throws.
        Point p = new Point();

        p.y = height;
        p.x = width;
        try {
            View parentView = getDialog().getWindow().getDecorView();
            // AT_MOST lets the decor view shrink to fit its content, but never beyond the computed
            // bounds.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
            getChildFragmentManager().executePendingTransactions();
            parentView.measure(widthMeasureSpec, heightMeasureSpec);
            p.y = parentView.getMeasuredHeight();
            p.x = parentView.getMeasuredWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return p;
    }

    /**
     * Helper method to calculate the height the Alert Fragment should be.
     * @param display The Point object holding the display size.
     * @param actionBarHeight The height of the action bar.
     * @param touchableSize The minimum size a user should expect to be able to touch as determined by the device.
     * @return The total height as an integer that the fragment should report.
     */
    private int computeHeight(Point display, float actionBarHeight, float touchableSize) {
        int statusBarHeight = getStatusBarHeight();
        // The dialog leaves room for the status bar, the action bar and one touch target below it.
        // For example, 1920 - 168 - 144 - 72 = 1536 px.
        int totalHeight = Math.round(display.y - actionBarHeight - touchableSize - statusBarHeight);
        return totalHeight;
    }

    /**
     * Helper method to calculate the width the Alert Fragment should be.
     * @param display The Point object holding the display size.
     * @param touchableSize The minimum size a user should expect to be able to touch as determined by the device.
     * @return The total width as an integer that the fragment should report.
     */
    private int computeWidth(Point display, float touchableSize) {
        // One touch target's width is left free beside the dialog so the screen behind it can
        // still be tapped.
        return Math.round(display.x - touchableSize);
    }



    /**
     * Helper method that retrieves the size of the screen in pixels.
     * @return A Point object whose x and y fields hold the corresponding dimensions of the device.
     */
    private Point getDisplaySize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize;
    }

    /**
     * Get the size of the status bar for this device
     * @return The size of the status bar in pixels
     */
    private int getStatusBarHeight() {
        int result = 0;
        // The system status bar height is looked up by name; the result is 0 if the resource is
        // absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Start a web session to MyChart.
     */
    private void launchWebApp() {
        // The retained session is released in onDetach, which is keyed off webLaunched.
        WebSessionManager.endSession();
        webLaunched = true;

        WebLoginTokens.startWebSession(getContext(), "localeawaremainpage", "", Collections.<String, String>emptyMap(), 0, new WebLoginTokens.UrlCreationCallback() {
            @Override
            public void onUrlCreated(WebLoginTokens.LoginTokenResult result) {
                WebUtil.openUrl(getActivity(), result.getMyChartUrl());
                // Alerts are marked for a full refresh because actions taken on the web may change
                // them.
                Session.setRefreshAllHomeAlerts(true);
                dismiss();
            }
             @Override
            public void onUrlCreationFailed(ServerResponse response) {
                 Toast.makeText(getContext(), R.string.wp_error_cannot_launch_web, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Required Fragment construction pattern. Returns an instance of the alert fragment.
     * @return Instance of SpringboardAlertFragment
     */
    public static SpringboardAlertFragment newInstance() {
        return new SpringboardAlertFragment();
    }

    /**
     * Responsible for resizing the Alert fragment whenever it appears to the user.
     */
    private void applyWindowLayout() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        Point displaySize = this.getDisplaySize();

        float actionBarHeight = ThemeUiUtil.getDimensionAttribute(getContext(), android.R.attr.actionBarSize);
        float minTouchableSize = getResources().getDimension(R.dimen.wp_general_mintouchable);
        // Measuring within these bounds makes the dialog only as large as its content needs.
        Point dialogSize = measureWindow(computeWidth(displaySize, minTouchableSize),
                computeHeight(displaySize, actionBarHeight, minTouchableSize));

        params.width = dialogSize.x;
        params.height = dialogSize.y;

        // Anchors the dialog to the start edge of the screen, which is the left edge for LTR and
        // the right edge for RTL.
        if (!getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            params.gravity = Gravity.TOP | Gravity.RIGHT;
        }


        // Remove the dimming behind the window
        params.flags = params.flags & ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Offsets the dialog so it sits just below the action bar.
        params.y = Math.round(actionBarHeight);
        getDialog().getWindow().setAttributes(params);
    }

    private void populateAlerts() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The spinner is added alongside any cached alerts, so both can show while a load is
        // running.
        if (AlertCache.getInstance().isLoading()) {
            inflater.inflate(R.layout.wp_loading_dialog, container); // fancy pants alert container progressbar
        }

        List<BaseAlert> alerts = getAlerts();
        if(!alerts.isEmpty()) {
            addAlertViews(inflater, container, alerts);
        } else {
            inflater.inflate(R.layout.wp_spr_main_alert_empty_fragment, container);
        }
    }

    private static void addAccountsAlert(Context context, List<BaseAlert> alerts, Set<Integer> alertTypes) {
        // Nothing is added when no alert types exist or when the alerts feature is off.
        if (alertTypes.isEmpty() || !AlertLoader.isAlertsFeatureEnabled()) {
            // Do not add grouped alerts if they are disabled
            return;
        }

        List<String> accountsNames = new ArrayList<>();
        for (Integer index : alertTypes) {
            PatientAccess account = Session.getPatientAccess(index);
            accountsNames.add(account.hasAllowedServiceAreas() ? PatientNames.getRefusalName(context, account, true) : account.getNickname());
        }
        // The grouped alert uses -1 as its index, so it is treated like other alerts with no
        // patient: onClick selects account 0 and the row gets the theme tint color bar.
        alerts.add(AlertUtils.createFeatureAlert(context, accountsNames, -1));
    }

    public static void addGroupedAlerts(Context context, List<BaseAlert> alerts) {
        Set<Integer> accountIndexes = AlertUtils.extractAlertTypes(alerts);
        addAccountsAlert(context, alerts, accountIndexes);
    }

    /**
     * Takes the list of alerts and dynamically creates views from them.
     * @param inflater The LayoutInflator object that can be used to inflate a given view.
     * @param container The ViewGroup object that is used as the viewgroup fo the view.
     * @param alerts The potentially long list of alerts to turn into views.
     */
    private void addAlertViews(LayoutInflater inflater, ViewGroup container, List<BaseAlert> alerts) {
        // Grouped alerts are appended before blank alerts are filtered out, so a grouped alert
        // with no text is dropped as well.
        addGroupedAlerts(getContext(), alerts);

        // The loop runs backwards so that removing an entry by index does not skip the next one.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert alert = alerts.get(i);
            if (StringUtils.isBlank(alert.getDisplayString(getContext()))) {
                alerts.remove(i);
            }
        }

        // If every alert was blank, nothing is inflated here, not even the empty layout.
        if (alerts.isEmpty()) {
            return;
        }

        for (BaseAlert alert : alerts) {
            SpringboardAlertItemView alertItemView = new SpringboardAlertItemView(getContext(), inflater, container, alert, this);
            View view = alertItemView.getView();
            container.addView(view);

            // Remembers that the registration alert was shown, so onDismiss can clear it from the
            // cache.
            if (alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
                hasPushRegistration = true;
            }
        }
    }

    /**
     * An overridden a lifecycle method to pair the listener implementation with the element being inflated onto.
     * @param context context, which must implement OnAlertActionListener. This will
     * be the "parent" class of the fragment, as opposed to the parentFragment which would denote a fragment object
     * if the fragment was contained within another fragment hierarchy.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlertActionListener) {
            listener = (OnAlertActionListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + OnAlertActionListener.class.getName());
        }
    }

    /**
     * Handles the click events on the children views in the fragment.
     *
     * @param v The view that had been clicked or tapped.
     */
    @Override
    public void onClick(final View v) {
        // Every clickable row carries its alert under this key, as set in
        // SpringboardAlertItemView.
        BaseAlert alert = (BaseAlert) v.getTag(SpringboardAlertItemView.alertTagKey);
        if (alert.getAlertType() == AlertType.WEB_ONLY) {
            launchWebApp();
            return;
        }

        int accountsForAlert = alert.getPatientIndex();
        Intent i = alert.createIntent(getContext());

        if(i != null){
            if(accountsForAlert < 0 ){
                //If we are missing an index for this alert, assume this is universal alert pointing to first account and switch to that account accordingly.
                listener.selectAccount(0);
            }else if(Session.getLocalUserIndex() != accountsForAlert ) {
                listener.selectAccount(alert.getPatientIndex());
            }
            startActivity(i);
            dismiss();
        }
    }

    /**
     * Applies the notification dialog style.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WP_Compat_Dialog_Light_Notification);
    }


    /**
     * A lifecycle method where the view gets inflated into the fragment.
     * @param inflater The layout inflater that expands a given layout into a view object.
     * @param container The parent viewgroup that the new content should become a childview of.
     * @param savedInstanceState The state of the fragment as it is when the savedInstanceState method
     *                           for this lifecycle element is called.
     * @return The view model for the given fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wp_spr_main_alert_fragment, container, false);

        this.container = (LinearLayout) rootView.findViewById(R.id.wp_fragment_main_alert_root);

        populateAlerts();
        return rootView;
    }

    /**
     * A lifecycle method that triggers automatically when the fragment is detached from it's display parent.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Releases only the session that this fragment retained.
        if (webLaunched) {
            WebSessionManager.reactivateSession();
            webLaunched = false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The push registration alert is shown once, then removed from the cache for the current
        // patient after the dialog closes.
        if (hasPushRegistration) {
            AlertCache alertCache = AlertCache.getInstance();
            AlertType alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
            alertCache.removeAlertsOfType(getActivity(), Session.getCurrentPatientAccess(), alertType);
        }
    }

    /**
     * Lifecycle method that is called whenever the fragment is being paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is applied on every resume, so size and position follow rotation and other
        // display changes.
        applyWindowLayout();
    }
}
