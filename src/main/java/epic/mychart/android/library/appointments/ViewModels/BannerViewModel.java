/*
 * Base for banner view models that expose their display state through PEChangeObservable fields a
 * view can observe. The protected model fields are staged values. Nothing reaches the observables
 * until updateObservables copies them, with purpose colors pushed before text and layout.
 * setAppointment and updateFrom set both the appointment and the theme. applyPurposeColors does
 * nothing while the theme is null, so colors only appear once one of them has run.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.MyChartManager;

public abstract class BannerViewModel {
    /**
     * Read from ContextProvider on every setAppointment; while null, applyPurposeColors changes no
     * colors.
     */
    public IPETheme theme;
    protected Appointment appointment;

    /**
     * Observables start empty, hidden and zero; the color and icon observables keep 0 until a
     * purpose is applied.
     */
    public final PEChangeObservable<DisplayText> headerText = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable<DisplayText> subtitleText = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable<Boolean> isVisible = new PEChangeObservable<Boolean>(false);
    public final PEChangeObservable<DisplayText> actionText = new PEChangeObservable<DisplayText>(null);
    public final PEChangeObservable<Integer> topPadding = new PEChangeObservable<Integer>(0);
    public final PEChangeObservable<Integer> bottomPadding = new PEChangeObservable<Integer>(0);
    public final PEChangeObservable<Integer> iconResource = new PEChangeObservable<Integer>(0);
    public final PEChangeObservable<Integer> iconTint = new PEChangeObservable<Integer>(0);
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<Integer>(0);
    public final PEChangeObservable<Integer> textColor = new PEChangeObservable<Integer>(0);

    /**
     * Staged values that updateObservables copies into the matching observables; changing them
     * alone does not update the view.
     */
    protected DisplayText headerModel = null;
    protected DisplayText subtitleModel = null;
    protected DisplayText actionModel = null;

    protected boolean visible = false;
    protected int topPaddingValue = 0;
    protected int bottomPaddingValue = 0;

    /**
     * Null means default colors: applyPurposeColors then leaves the icon and color observables as
     * they were.
     */
    protected BannerPurpose purpose = null;

    protected BannerActionListener listener;

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
        this.theme = ContextProvider.getTheme();
    }

    public abstract void loadContent();

    protected void updateObservables() {
        // apply purpose colors first
        applyPurposeColors(purpose);

        // Text, visibility and padding are pushed on every call, after the colors, even when
        // unchanged.
        headerText.setValue(headerModel);
        subtitleText.setValue(subtitleModel);
        isVisible.setValue(visible);
        actionText.setValue(actionModel);
        topPadding.setValue(topPaddingValue);
        bottomPadding.setValue(bottomPaddingValue);
    }

    protected void applyPurposeColors(BannerPurpose purpose) {
        if(theme == null) {
            return;
        }
        if(purpose == null) {
            //If we don't have a purpose, then we don't need to consider anything (assumes default colors)
            return;
        }

        // All eight colors are resolved on each call, though only the matching case uses them.
        // Warning and critical text colors come from fixed resources instead of the theme.
        Context context = MyChartManager.applicationContext;
        int PositiveBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
        int InformationalBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
        int WarningBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
        int NegativeBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR);

        int PositiveTextColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_TEXT_COLOR);
        int InformationalTextColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        int WarningTextColor = context.getResources().getColor(R.color.wp_Black);
        int NegativeTextColor = context.getResources().getColor(R.color.wp_ErrorTextColor);

        switch(purpose) {
            case SUCCESS:
                iconResource.setValue(R.drawable.wp_icon_check_green);
                backgroundColor.setValue(PositiveBackgroundColor);
                textColor.setValue(PositiveTextColor);
                break;
            case INFORMATIONAL:
                iconResource.setValue(R.drawable.wp_icon_info);
                // Only INFORMATIONAL sets iconTint; the other purposes leave whatever tint was set
                // before, initially 0.
                iconTint.setValue(InformationalTextColor);
                backgroundColor.setValue(InformationalBackgroundColor);
                textColor.setValue(InformationalTextColor);
                break;
            case WARNING:
                iconResource.setValue(R.drawable.announcements_alert);
                backgroundColor.setValue(WarningBackgroundColor);
                textColor.setValue(WarningTextColor);
                break;
            case CRITICAL:
                iconResource.setValue(R.drawable.wp_abnormal);
                backgroundColor.setValue(NegativeBackgroundColor);
                textColor.setValue(NegativeTextColor);
                break;
        }
    }

    /**
     * Accepts any object and keeps it only if it implements BannerActionListener. Anything else,
     * null included, leaves the previous listener in place.
     */
    public void setListener(Object listener) {
        if(listener instanceof BannerActionListener) {
            this.listener = (BannerActionListener)listener;
        }
    }

    /**
     * Update the BannerViewModel's appointment from the passed AppointmentHolder.
     *
     * @param backingData The updated AppointmentHolder
     */
    public void updateFrom(AppointmentHolder backingData) {
        // Only swaps the appointment and refreshes the theme. It calls neither loadContent nor
        // updateObservables, so the shown banner changes only when those run.
        setAppointment(backingData.appointment);
    }

    public interface BannerActionListener {
        void onRescheduleRequested(Appointment appt);
        void onDetailsRequested(Appointment appt);
    }

    public enum BannerPurpose {
        SUCCESS,
        INFORMATIONAL,
        WARNING,
        CRITICAL
    }
}
