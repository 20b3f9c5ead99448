/*
 * Builds a horizontally scrolling row of patient tabs from a copy of the session's patient access
 * list, taken when the fragment is constructed, and lets the user pick the active patient. Each
 * tab shows an avatar, a name, an alert badge and an optional "now" icon. onCreateView restores
 * the selected index, computes a tab width and inflates the tabs. A tap, or a call to
 * switchToPatientAtIndex, updates the session's local user index, notifies the host (which
 * onAttach requires to implement PatientSelectionListener) and restyles the old and new tabs.
 * Alerts arrive from AlertCache only between onResume and onPause, and are recounted into per-tab
 * badges and accessibility text.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtils;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.PatientImageDrawable;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientNames;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible is displaying the patient avatars in a horizontal row. Switches tabs when tapped.
 *
 */
@Keep
public class PatientBarFragment extends MyChartFragment implements  View.OnClickListener,
        AlertCache.AlertListener {

    ///
    /// Interfaces
    ///

    interface PatientSelectionListener {
        /**
         * Receives the fragment's patient list and the chosen index; it is called only when the
         * chosen index differs from the current selection.
         */
        void onPatientSelected(final List<PatientAccess> patients, int index);
    }

    ///
    /// Internal Members/Enums/Constants/Etc.
    ///

    class ViewHolder {
        /**
         * Caches the subviews of one tab; the constructor stores the holder as a tag on the root
         * view, so getViewHolder and markActiveTab can fetch it instead of searching the view tree
         * again.
         */
        final View root;
        final TextView nameText;
        final View indicator;
        final ImageView patientImage;
        final TextView notificationBadge;
        final View foreground;
        final ImageView nowIcon;
        final View nowEndSpacer;

        ViewHolder(View rootView) {
            root = rootView;
            nameText = rootView.findViewById(R.id.wp_fragment_main_bar_item_text);
            indicator = rootView.findViewById(R.id.wp_fragment_main_bar_item_indicator);
            patientImage = rootView.findViewById(R.id.wp_fragment_main_bar_item_pt);
            notificationBadge = rootView.findViewById(R.id.wp_fragment_main_bar_item_notification);
            foreground = rootView.findViewById(R.id.wp_fragment_main_bar_item_foreground);
            nowIcon = rootView.findViewById(R.id.wp_fragment_main_bar_item_now_icon);
            nowEndSpacer = rootView.findViewById(R.id.wp_fragment_main_bar_item_now_end_spacer);
            rootView.setTag(R.id.wp_key_tag_viewholder, this);
        }
    }

    /**
     * Bundle key for the selected index; onSaveInstanceState writes it and restoreState reads it
     * when the view is recreated.
     */
    private final static String KEY_STATE_PATIENTINDEX = ".springboard.WPBarFragment#_ptIndex";

    ///
    /// Members
    ///

    private final ArrayList<PatientAccess> _patients = new ArrayList<>(Session.getPatientAccessList());
    /**
     * Index of the selected tab; starts at 0, may be replaced by saved state, and after that only
     * markActiveTab changes it.
     */
    private int _ptIndex = 0;
    private PatientSelectionListener _listener;
    /**
     * Holds one child per patient, in list order, so a child's position equals its patient index;
     * it stays null until onCreateView runs.
     */
    private ViewGroup _bar;
    private HorizontalScrollView _scrollView;
    /**
     * Read from a resource in onCreateView; it chooses the API 17 right-to-left layout and makes
     * the bar scroll to its right end.
     */
    private boolean _rightToLeft;

    ///
    /// Public Methods
    ///

    /**
     * Create a new instance of {@link PatientBarFragment}
     *
     * @return a new instance of {@link PatientBarFragment}
     */
    public static PatientBarFragment newInstance() {
        return new PatientBarFragment();
    }

    /**
     * Recolors only the indicator, and only when the index fits both the fragment's copy and the
     * session's current list and a tab with that index exists.
     */
    public void didChangePatientColor(int patientIndex) {
        if (_patients.size() > patientIndex && Session.getPatientAccessCount() > patientIndex) {
            View patientView = getViewForPatientIndex(patientIndex);
            if (patientView != null) {
                ViewHolder viewHolder = getViewHolder(patientView);
                int color = ThemeUiUtil.getColorForIndex(patientView.getContext(), patientIndex);
                viewHolder.indicator.setBackgroundColor(color);
            }
        }
    }

    /**
     * Rebuilds the avatar and passes whether this tab is selected, so an unselected tab gets the
     * grayscale version again.
     */
    public void didChangePatientImage(int patientIndex) {
        if (_bar != null && _patients.size() > patientIndex) {
            View patientView = getViewForPatientIndex(patientIndex);
            if (patientView != null) {
                setPatientImage(getViewHolder(patientView), _patients.get(patientIndex), patientIndex == _ptIndex);
            }
        }
    }

    /**
     * Copies the session nickname into the fragment's copy so later rebuilds use it, then relabels
     * the tab with the same three-way rule as addPatientTabs, reading the name from Session.
     */
    public void didChangePatientNickname(int patientIndex) {
        if (_patients.size() > patientIndex && Session.getPatientAccessCount() > patientIndex) {
            _patients.get(patientIndex).setNickname(Session.getPatientNickname(patientIndex));
        }

        View patientView = getViewForPatientIndex(patientIndex);
        if (patientView != null) {
            ViewHolder viewHolder = getViewHolder(patientView);
            PatientAccess pt = Session.getPatientAccess(patientIndex);
            // "Me" only applies to the first patient when not logged in as a proxy and that
            // patient is not office-refused.
            if (patientIndex == 0 && !Session.isProxyLoggedIn() && !pt.isOfficeRefused()) {
                viewHolder.nameText.setText(R.string.wp_fragment_bar_me);
            } else if (pt.isOfficeRefused()) {
                viewHolder.nameText.setText(PatientNames.getRefusalName(getContext(), pt, true));
            } else {
                viewHolder.nameText.setText(Session.getPatientNickname(patientIndex));
            }
        }
    }

    ///
    /// Private Methods
    ///

    private void addPatientTabs(LayoutInflater inflater, ViewGroup container, ArrayList<PatientAccess> patients, int selectedPatient, int columnWidth) {
        // Counts in step with the list, so each tab's tag equals its position in the bar.
        int patientIndex = 0;

        for (PatientAccess pt : patients) {

            int tabLayout = R.layout.wp_spr_main_bar_item_fragment;
            // Right-to-left on API 17 (JELLY_BEAN_MR1) gets its own layout; every other case uses
            // the default item layout.
            if (_rightToLeft && Build.VERSION.SDK_INT ==Build.VERSION_CODES.JELLY_BEAN_MR1){
                tabLayout = R.layout.wp_spr_main_bar_item_fragment_rtl_v17;
            }

            View ptView = inflater.inflate(tabLayout, container, false);

            // Each tab needs to know what patient index it is concerned with so that when you click on one you can switch to it
            ptView.setTag(R.id.wp_key_tag_patientindex, patientIndex);

            // Set the layout params for each tab...
            ptView.getLayoutParams().width = columnWidth;
            // Building the holder also tags ptView with it, which later lookups by tag depend on.
            ViewHolder viewHolder = new ViewHolder(ptView);

            IPETheme theme = ContextProvider.getTheme();

            // Without a theme the indicator keeps its layout background; the color may be replaced
            // later by markActiveTab.
            if (theme != null) {
                int fontColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                viewHolder.indicator.setBackgroundColor(fontColor);
            }

            // Set the name
            if (patientIndex == 0 && !Session.isProxyLoggedIn() && !pt.isOfficeRefused()) {
                // If you're a proxy, the first patient is never yourself
                // If it's you, you can't be office refused
                viewHolder.nameText.setText(R.string.wp_fragment_bar_me);
            } else if (pt.isOfficeRefused()) {
                viewHolder.nameText.setText(PatientNames.getRefusalName(getContext(), pt, true));
            } else {
                viewHolder.nameText.setText(pt.getNickname());
            }

            // Style the pt avatar appropriately...
            boolean isActive = patientIndex == _ptIndex;
            // The avatar is colored only for the selected tab; the others are desaturated.
            setPatientImage(viewHolder, pt, isActive);
            if (isActive) {
                // Grow the selected image & show the indicator
                expandPtImage(viewHolder);
                // The selected tab's background tint comes from the patient's account id, scaled
                // to a lower alpha in selectBackground.
                selectBackground(viewHolder, ThemeUiUtil.resolveColor(getContext(), pt.getAccountId()));
            } else {
                // Or shrink all the others
                contractPtImage(viewHolder);
                unselectBackground(viewHolder);
            }

            // The MyChart Now component may not be registered; a null API hides the icon below.
            IMyChartNowComponentAPI nowAPI = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (theme != null) {
                int fontColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                viewHolder.nowIcon.setColorFilter(fontColor);
            }
            // The icon and its spacer appear only when the patient has a non-blank now-context id
            // and the API is available; otherwise both are GONE and take no space.
            if (!StringUtils.isBlank(pt.getNowContextId()) && nowAPI != null) {

                int resourceID = nowAPI.getMyChartNowPriority(pt.getNowContextId());
                viewHolder.nowIcon.setImageResource(resourceID);

                viewHolder.nowIcon.setVisibility(View.VISIBLE);
                viewHolder.nowEndSpacer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nowIcon.setVisibility(View.GONE);
                viewHolder.nowEndSpacer.setVisibility(View.GONE);
            }

            // The invisible notification badge is sized by whatever text is in it. So we manually calculate and set the margins for the badge to keep it a consistent distance from the avatar
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.notificationBadge.getLayoutParams();
            // A negative end margin of one third of the badge width pulls the badge over the
            // avatar edge; a badge 30 px wide gets a margin of -10 px.
            params.setMarginEnd(-(params.width / 3));
            viewHolder.notificationBadge.setLayoutParams(params);

            // Finally the tab is clickable, let it listen.
            ptView.setOnClickListener(this);

            // The view is added before alerts are applied; the accessibility delegate set below
            // reads this view's tags.
            container.addView(ptView);

            // At creation every tab counts all cached alerts. onAlertsUpdated later narrows each
            // tab to alerts whose patient index matches the tab's position.
            List<BaseAlert> alerts = AlertCache.getInstance().getAllAlerts();
            displayAlerts(viewHolder, alerts);
            int badgeNumber = getAlertBadgeNumber(alerts);
            updateAccessibilityText(ptView, viewHolder, badgeNumber);

            patientIndex += 1;
        }

        // From onCreateView, selectedPatient equals _ptIndex, so markActiveTab skips the old-tab
        // branch and only styles the selected tab; an out-of-range index gives a null child and no
        // styling.
        markActiveTab(container.getChildAt(selectedPatient), selectedPatient);
    }

    /**
     * Centers the child in the visible area. With left 400, child width 100 and scroll width 300:
     * 400 + (100 - 300) / 2 = 300. A negative result is clamped to 0 so the leftmost tabs don't
     * scroll past the start.
     */
    private void centerScrollViewToChild(final HorizontalScrollView scrollView, final View child) {
        int left = child.getLeft();
        int clientWidth = child.getWidth();
        int scrollWidth = scrollView.getWidth();
        int newScrollX = left + (clientWidth - scrollWidth) / 2;
        newScrollX = newScrollX < 0 ? 0 : newScrollX;
        scrollView.smoothScrollTo(newScrollX, 0);
    }

    /**
     * Fill-after keeps the shrunken scale once the animation ends, so unselected avatars stay
     * small.
     */
    private void contractPtImage(ViewHolder item) {
        Animation a = AnimationUtils.loadAnimation(this.getContext(), R.anim.wp_contract);
        a.setFillEnabled(true);
        a.setFillAfter(true);
        item.patientImage.startAnimation(a);
    }

    /**
     * The count comes from getAlertBadgeNumber and is formatted with the app locale. Zero hides
     * the badge with INVISIBLE, not GONE, so the tab layout keeps its size.
     */
    private void displayAlerts(ViewHolder viewHolder, List<BaseAlert> alerts){
        AlertUtils.extractAlertTypes(alerts);

        int badgeNumber = getAlertBadgeNumber(alerts);
        if (badgeNumber > 0){
            viewHolder.notificationBadge.setText(String.format(LocaleUtil.getLocale(), "%1$d", badgeNumber));
            viewHolder.notificationBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.notificationBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fill-after holds the enlarged scale; the overshoot interpolator with tension 4 makes the
     * avatar grow past full size before settling.
     */
    private void expandPtImage(ViewHolder item) {
        Animation a = AnimationUtils.loadAnimation(this.getContext(), R.anim.wp_expand);
        a.setFillEnabled(true);
        a.setFillAfter(true);
        a.setInterpolator(new OvershootInterpolator(4.0f));
        item.patientImage.startAnimation(a);
    }

    /**
     * Example: two upcoming-appointment alerts (count 2), a telemedicine alert with count -1, one
     * ordinary warning and one insurance-invoice warning. Telemedicine -1 becomes 1, so the total
     * is 3. Both appointment and telemedicine counts are present, so it drops to 2. Each warning
     * flag then adds 1, giving 4. Null or empty input returns 0.
     */
    private int getAlertBadgeNumber(List<BaseAlert> alerts){
        int total = 0;
        int telemedicineCount = 0; // Telemedicine alerts are also counted as an appointment alert, so we want to subtract it back out.
        int appointmentCount = 0;
        boolean hasWarningAlert = false;
        boolean hasInsuranceAlert = false;
        if (alerts == null || alerts.isEmpty()){
            return 0;
        }

        // If there are alerts, sum up all the counts (-1 means there is a an alert but we don't know how many. So we count that as 1)
        for (BaseAlert alert : alerts){
            // Proxy-access-expiration alerts and hidden alerts are left out of the badge entirely.
            if (!alert.getAlertType().equals(AlertType.PROXY_ACCESS_EXPIRATION) && !alert.isHidden()){

                // Warnings add no count of their own; each of the two warning flags adds at most 1
                // at the end, however many warnings there are.
                if (alert.isWarning()){
                    if(alert.getAlertType() == AlertType.NEW_INSURANCE_INVOICE){
                        hasInsuranceAlert = true;
                    } else {
                        hasWarningAlert = true;
                    }
                    continue;
                }

                // Notification-preference alerts never add to the number.
                if (!alert.getAlertType().equals(AlertType.UPDATE_NOTIFICATION_PREFERENCES)){
                    int count = alert.getCount();
                    if (count == -1){
                        count = 1;
                    }

                    if (alert.getAlertType().equals(AlertType.TELEMEDICINE)){
                        telemedicineCount += count;
                    }
                    if (alert.getAlertType().equals(AlertType.UPCOMING_APPOINTMENT)){
                        appointmentCount += count;
                    }

                    total += count;
                }
            }
        }

        // Telemedicine counts are subtracted only when appointment alerts are also present; on
        // their own, telemedicine alerts still count.
        if (appointmentCount > 0 && telemedicineCount > 0){
            total -= telemedicineCount; // Don't count the telemedicine alert so the appointments aren't counted twice
        }

        // Then add 1 for warning alerts and 1 for Insurance Invoice alert
        total = total + (hasWarningAlert? 1 : 0);
        total = total + (hasInsuranceAlert? 1 : 0);

        return total;
    }

    /**
     * Finds a tab by its patient-index tag rather than by child position; returns null before the
     * view exists or when no tab matches.
     */
    private View getViewForPatientIndex(int patientIndex) {
        if (_bar != null) {
            // Grab the view based on the tag patient index
            for (int childIndex = 0; childIndex < _bar.getChildCount(); childIndex += 1) {
                Object tag = _bar.getChildAt(childIndex).getTag(R.id.wp_key_tag_patientindex);
                if (tag != null && tag instanceof Integer && (int)tag == patientIndex) {
                    return _bar.getChildAt(childIndex);
                }
            }
        }
        return null;
    }

    /**
     * When the tag is missing, a new holder is built, and it tags the view itself for next time.
     */
    private ViewHolder getViewHolder(View rootView) {
        ViewHolder holder = (ViewHolder)rootView.getTag(R.id.wp_key_tag_viewholder);
        if (holder == null) {
            holder = new ViewHolder(rootView);
        }

        return holder;
    }

    /**
     * The old tab is found by position _ptIndex, which relies on children being in patient order.
     * It is hidden, shrunk, desaturated and cleared. The new tab is colored, centered, enlarged
     * and tinted. _ptIndex is assigned last because the old-tab step needs its previous value.
     */
    private void markActiveTab(View view, int newPatientIndex) {
        // Disable the old tab (if it exists)
        if (newPatientIndex != _ptIndex) {
            View oldView = _bar.getChildAt(_ptIndex);
            ViewHolder oldItem = (ViewHolder) oldView.getTag(R.id.wp_key_tag_viewholder);
            oldItem.indicator.setVisibility(View.INVISIBLE);
            contractPtImage(oldItem);

            setPatientImage(oldItem, Session.getPatientAccess(_ptIndex), false);
            unselectBackground(oldItem);
        }

        // Enable the new tab
        if (view != null) {
            ViewHolder newItem = ((ViewHolder)view.getTag(R.id.wp_key_tag_viewholder));
            int color = ThemeUiUtil.getColorForIndex(view.getContext(), newPatientIndex);

            newItem.indicator.setBackgroundColor(color);
            newItem.indicator.setVisibility(View.VISIBLE);

            centerScrollViewToChild(_scrollView, newItem.root);
            expandPtImage(newItem);
            selectBackground(newItem, color);
            PatientImageDrawable patientImageDrawable = (PatientImageDrawable) newItem.patientImage.getDrawable();
            // Removes the grayscale filter that setPatientImage puts on unselected tabs; the cast
            // relies on setPatientImage having set a PatientImageDrawable.
            patientImageDrawable.setImageColorFilter(null);
        }

        // Set the new patient
        _ptIndex = newPatientIndex;
    }

    /**
     * With no saved state, or no saved key, the current _ptIndex is kept.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _ptIndex = savedInstanceState.getInt(KEY_STATE_PATIENTINDEX, _ptIndex);
        }
    }

    /**
     * Replaces the color's alpha with the integer resource value before using it as the tab's
     * foreground background.
     */
    private void selectBackground(ViewHolder item, @ColorInt int color) {
        int newAlpha = getContext().getResources().getInteger(R.integer.wp_fragment_bar_pt_selected_alpha);

        color = ThemeUiUtil.applyAlpha(newAlpha, color);

        ColorDrawable backgroundDrawable = new ColorDrawable(color);
        item.foreground.setBackground(backgroundDrawable);
    }

    /**
     * Creates a new avatar each time. Unselected tabs are desaturated only when the drawable has
     * an image; otherwise the avatar keeps its colors.
     */
    private void setPatientImage(ViewHolder viewHolder, PatientAccess pt, boolean isActive) {
        PatientImageDrawable drawable = ThemeUiUtil.createPatientAvatar(this.getContext(), pt);

        if (!isActive) {
            ColorMatrix colorMatrix = new ColorMatrix();
            if (drawable.getImage() != null) {
                colorMatrix.setSaturation(0);
                drawable.setImageColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }
        }

        viewHolder.patientImage.setImageDrawable(drawable);
    }

    private void unselectBackground(ViewHolder item) {
        item.foreground.setBackground(null);
    }

    /**
     * The badge count is captured when the delegate is set, while the selected state and the name
     * text are read each time node info is requested, so they follow later selection changes. The
     * description is the "my record" or named-subject text, with "selected" placed before it and a
     * notification line after it.
     */
    private void updateAccessibilityText(final View itemView, final ViewHolder holder, final int newNotificationCount) {
        androidx.core.view.ViewCompat.setAccessibilityDelegate(itemView, new androidx.core.view.AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                Object tag = itemView.getTag(R.id.wp_key_tag_patientindex);
                String accessibilityDescription;
                if (tag.equals(0) && !Session.isProxyLoggedIn() && !Session.getCurrentPatientAccess().isOfficeRefused()) {
                    accessibilityDescription = getString(R.string.wp_springboard_patientbar_myrecord_accessibility_text);
                } else {
                    accessibilityDescription = getString(R.string.wp_springboard_patientbar_subject_accessibility_text, holder.nameText.getText().toString());
                }

                // Compares the boxed Integer tag with the current index, so only the selected tab
                // gets the selected prefix.
                if (tag.equals(_ptIndex)) {
                    accessibilityDescription = getString(R.string.wp_generic_selected_accessibility_text) + "\n" + accessibilityDescription;
                }

                if (newNotificationCount > 0) {
                    accessibilityDescription += "\n" + getContext().getResources().getQuantityString(R.plurals.wp_springboard_new_notifications_accessibility_text, newNotificationCount, newNotificationCount);
                } else if (newNotificationCount == -1) {
                    accessibilityDescription += "\n" + getString(R.string.wp_springboard_new_notifications_no_count_accessibility_text);
                }

                info.setContentDescription(accessibilityDescription);
            }
        });
    }
    ///
    /// Fragment Overrides
    ///

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host context can't receive selections, since switching tabs calls
        // _listener directly.
        if (context instanceof PatientSelectionListener) {
            _listener = (PatientSelectionListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + PatientSelectionListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that taps arriving after detach are ignored in onClick.
        _listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so badges update only while the fragment is
        // resumed.
        AlertCache.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AlertCache.getInstance().registerListener(this);
        // Asks the cache to deliver alerts to this listener, which refreshes badges through
        // onAlertsUpdated.
        AlertCache.getInstance().loadForListener(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Restored before the tabs are built, so addPatientTabs styles the saved selection.
        restoreState(savedInstanceState);

        _rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.wp_spr_main_bar_fragment, container, false);
        _bar = root.findViewById(R.id.wp_main_bar);
        _scrollView = root.findViewById(R.id.wp_main_bar_scroll);

        // We need to know how wide each tab should be... each patient gets a tab
        int numToFit = _patients.size();

        // Tab width is derived from the screen width in pixels, the item width dimension and the
        // patient count, then rounded to whole pixels for the layout params.
        float tabWidth = ThemeUiUtil.computeSnapWidth(
                this.getContext().getResources().getDisplayMetrics().widthPixels,
                this.getContext().getResources().getDimension(R.dimen.wp_main_pt_bar_item_width),
                numToFit, true);

        addPatientTabs(inflater, _bar, _patients, _ptIndex, Math.round(tabWidth));

        if (_rightToLeft) {
            // Posted so the scroll runs after layout, when the bar's width is known.
            _scrollView.post(new Runnable() {
                @Override
                public void run() {
                    _scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves only the selected index; the tabs are rebuilt from the patient list.
        outState.putInt(KEY_STATE_PATIENTINDEX, _ptIndex);
    }

    ///
    /// Click Listeners
    ///

    @Override
    public void onClick(View view) {
        // No host means no one to notify, so taps after detach do nothing.
        if (_listener == null) {
            return;
        }

        // Only the tab root's click switches patients; a tab without an index tag is ignored.
        if (view.getId() == R.id.wp_fragment_main_bar_item_root) {
            // get the pt index for this view and switch to that patient
            Integer patientIndex = (Integer)view.getTag(R.id.wp_key_tag_patientindex);
            if (patientIndex != null) {
                switchToPatientAtIndex(view, patientIndex);
            }
        }
    }

    /**
     * Switches MyChart to the provided index
     * @param patientIndex the index to switch to
     */
    public void switchToPatientAtIndex(int patientIndex) {

        // Scans every tab and keeps the last one whose tag matches; if none matches, patientTab
        // stays null and markActiveTab restyles only the old tab. _bar must already exist.
        View patientTab = null;
        for (int index = 0; index < _bar.getChildCount(); index++) {
            View tab = _bar.getChildAt(index);
            Object tag = tab.getTag(R.id.wp_key_tag_patientindex);
            if (tag != null && tag.equals(patientIndex)) {
                patientTab = tab;
            }
        }

        switchToPatientAtIndex(patientTab, patientIndex);
    }

    ///
    /// AlertCache.AlertListener Overrides
    ///
    @Override
    public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts) {
        // The arguments are not read; each update recounts from all cached alerts, splitting them
        // per tab.
        List<BaseAlert> allAlerts = AlertCache.getInstance().getAllAlerts();
        // Count and display alert numbers
        if (_bar != null && _bar.getChildCount() > 0) {
            for (int i = 0; i < _bar.getChildCount(); i++) {
                View tab = _bar.getChildAt(i);
                ViewHolder viewHolder = getViewHolder(tab);
                List<BaseAlert> patientAlerts = new ArrayList<>();

                for (BaseAlert alert : allAlerts) {
                    // An alert is matched to a tab by comparing its patient index with the child
                    // position, so tab order must follow patient order.
                    if (alert.getPatientIndex() == i) {
                        patientAlerts.add(alert);
                    }
                }

                displayAlerts(viewHolder, patientAlerts);
                int badgeNumber = getAlertBadgeNumber(patientAlerts);
                updateAccessibilityText(tab, viewHolder, badgeNumber);
            }
        }
    }

    @Override
    public void onAlertsFailed(PatientAccess patient) {

    }

    /**
     * Unless patientIndex differs from the selected index,
     * _listener.onPatientSelected will never be called.
     */
    private void switchToPatientAtIndex(View patientTab, int patientIndex) {
        // Same-index calls do nothing. Otherwise the session is switched first, then the host is
        // told, and markActiveTab runs last because it reads the old _ptIndex.
        if (patientIndex != _ptIndex) {
            Session.setLocalUserIndex(getContext(), patientIndex);
            _listener.onPatientSelected(_patients, patientIndex);
            markActiveTab(patientTab, patientIndex);
        }
    }
}
