/*
 * Builds the row for one alert in the springboard alert drop-down. The constructor inflates the
 * item layout, caches its child views, binds the alert's icons, color bar and text, and tags the
 * row with the alert. Which icons appear depends on two things: whether the alert has a patient
 * index, and how many patient accounts the session holds. A row without an account index gets the
 * theme tint color instead of an account color. Clicks are wired to the given listener only for
 * alert types that allow it, and the caller must add the view from getView to its container.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.customobjects.PatientImageDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;

/**
 * A custom alert view that handles the visual data of a single alert in the fragment.
 *
 */
class SpringboardAlertItemView {
    /**
     * Tag key under which each row stores its BaseAlert; SpringboardAlertFragment.onClick reads
     * the alert back through this same key, so both sides must use it.
     */
    static int alertTagKey = R.id.wp_key_tag_alert;

    private View rootView;
    private ImageView colorBar;
    private ImageView iconView;
    private ImageView secondaryIconView;
    private TextView titleView;

    /**
     * The view is inflated with attachToRoot false, so the container only supplies layout params;
     * SpringboardAlertFragment.addAlertViews adds the row itself.
     */
    SpringboardAlertItemView(Context context, LayoutInflater inflater, ViewGroup container, BaseAlert alert, View.OnClickListener listener) {
        View view = inflater.inflate(R.layout.wp_spr_main_alert_item_fragment, container, false);
        findViews(view);

        bindAlert(context, alert);

        // Rows that fail shouldHandleClick get no listener and ignore taps, yet the tag below is
        // still set on every row.
        if (shouldHandleClick(alert)) {
            view.setOnClickListener(listener);
        }
        view.setTag(alertTagKey, alert);
    }

    /**
     * Returns the alert's feature bitmap if present, else the drawable for a nonzero icon resource
     * id, else null; a null result hides the icon view in setIcon.
     */
    private Drawable loadIcon(Context context, BaseAlert alert) {
        Drawable drawable;

        // Feature bitmap always takes priority over icon resource
        Bitmap featureBitmap = alert.getFeatureBitmap();
        if (featureBitmap != null) {
            drawable = new BitmapDrawable(context.getResources(), featureBitmap);
        } else {
            int iconResId = alert.getIconResId();
            if (iconResId != 0) {
                drawable = AndroidCompat.getDrawableCompat(context, iconResId);
            } else {
                drawable = null;
            }
        }

        return drawable;
    }

    /**
     * Uses the same source order as loadIcon, but a resource id is decoded into a Bitmap because
     * PatientImageDrawable is given a bitmap. The image is paired with the branded tint color and
     * the window background color; returns null when the alert has neither a bitmap nor a nonzero
     * resource id.
     */
    private Drawable createTintedIcon(Context context, BaseAlert alert) {
        PatientImageDrawable drawable = null;

        Bitmap icon = alert.getFeatureBitmap();
        if (icon == null) {
            int iconResId = alert.getIconResId();
            if (iconResId != 0) {
                icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
        }
        if (icon != null) {
            int color = ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
            int backgroundColor = UiUtil.getColorFromAttribute(context, android.R.attr.windowBackground);

            drawable = new PatientImageDrawable(context, color, backgroundColor);
            drawable.setBitmap(icon);
        }

        return drawable;
    }
    private void bindAlert(Context context, BaseAlert alert) {
        int patientIndex = alert.getPatientIndex();
        Drawable icon = null;
        Drawable secondaryIcon = null;
        int colorBarColor;

        // A patient index of 0 or more ties the alert to an account, whose color fills the bar. A
        // negative index, such as the -1 given to the grouped accounts alert, falls to the else
        // branch.
        if (patientIndex >= 0) {
            colorBarColor = ThemeUiUtil.getAccountColor(context, Session.getAccountIdAt(patientIndex));

            // With several accounts the main icon identifies the patient and the alert's own icon
            // moves to the tinted secondary slot. For example, index 2 with three accounts shows
            // that patient's icon plus the tinted feature icon, while a single account shows only
            // the feature icon.
            if (Session.getPatientAccessCount() > 1) {
                icon = ThemeUiUtil.getPatientIcon(context, Session.getPatientAccess(patientIndex));
                secondaryIcon = createTintedIcon(context, alert);
            } else {
                icon = loadIcon(context, alert);
            }
        } else {
            colorBarColor = ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
            icon = loadIcon(context, alert);
        }

        setIcon(icon);
        setSecondaryIcon(secondaryIcon);
        setColorBarColor(colorBarColor);

        titleView.setText(alert.getDisplayString(context));

        // Right-align the title for right-to-left layouts before API 21
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleView.setGravity(Gravity.RIGHT);
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    private void setColorBarColor(@ColorInt int color) {
        // A color of 0 is treated as no color and hides the bar; INVISIBLE keeps its space in the
        // layout, so the icon and title do not shift.
        if (color != 0) {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            colorBar.setImageDrawable(colorDrawable);
        } else {
            colorBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setIcon(@Nullable Drawable drawable) {
        // Null hides the icon with INVISIBLE rather than GONE, so the row keeps the same layout
        // whether or not an icon exists.
        if (drawable != null) {
            iconView.setImageDrawable(drawable);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    private void setSecondaryIcon(@Nullable Drawable drawable) {
        if (drawable != null) {
            secondaryIconView.setImageDrawable(drawable);
            secondaryIconView.setVisibility(View.VISIBLE);
        } else {
            secondaryIconView.setVisibility(View.INVISIBLE);
        }
    }

    private void findViews(View rootView) {
        colorBar = rootView.findViewById(R.id.wp_fragment_main_alert_item_colorbar);
        iconView = rootView.findViewById(R.id.wp_fragment_main_alert_item_icon);
        secondaryIconView = rootView.findViewById(R.id.wp_fragment_main_alert_item_secondaryicon);
        titleView = rootView.findViewById(R.id.wp_fragment_main_alert_item_title);
        this.rootView = rootView;
    }

    private boolean shouldHandleClick(BaseAlert alert) {

        switch (alert.getAlertType()) {
            case TELEMEDICINE:
                // The cast expects every TELEMEDICINE alert to be a TelemedicineAlert. Alerts from
                // the same organization are always clickable; cross-organization ones only when
                // telehealth is enabled.
                TelemedicineAlert telemedicineAlert = (TelemedicineAlert) alert;
                return !telemedicineAlert.isCrossOrg() || TelemedicineUtil.isTelehealthEnabled();
            case WEB_ONLY:
                // WEB_ONLY rows are clickable only when the session reports this feature; a tap
                // then reaches SpringboardAlertFragment.onClick, which opens the web app.
                return Session.hasFeature2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);
            case PROXY_ACCESS_EXPIRATION:
                return false; //We do not want the proxy expiration alert to be clickable
            default:
                return true;
        }
    }

    /**
     * Returns the row inflated and bound in the constructor.
     */
    public View getView() {
        return rootView;
    }
}
