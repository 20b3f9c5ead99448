/*
 * Holds the message a video-visit banner shows, in joinMessageEvents. populate chooses it from the
 * appointment's cannot-join reason, but only for telemedicine appointments that are neither
 * admissions nor upcoming ED visits; for any other appointment the current value stays. startVideo
 * clears the message while a visit runs and endVideo restores the standard one. Check-in and
 * custom-string messages are DynamicText, resolved against a Context only when shown.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.webapp.WebLoginTokens;

public class VideoVisitBannerViewModel implements AppointmentActionHandler {

	/**
	 * False for admission-category or upcoming ED appointments even when they are telemedicine;
	 * otherwise the telemedicine flag decides.
	 */
	public static boolean canJoinVideoVisit(AppointmentHolder holder) {
		Appointment appointment = holder.appointment;
		if (appointment.isAdmissionCategory()) {
			return false;
		}

		if (appointment.isUpcomingED()) {
			return false;
		}

		return appointment.isTelemedicine();
	}

	/**
	 * Starts null, which means no message is shown.
	 */
	public final PEChangeObservable<DisplayText> joinMessageEvents = new PEChangeObservable<DisplayText>(null);

	void showCannotJoinMessage() {
		joinMessageEvents.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
			@Override
			public String resolve(Context context) {
				return CustomStrings.lookupString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
			}
		}));
	}

	void showVideoVisitBannerMessage() {
		joinMessageEvents.setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointments_video_visit_banner_message));
	}

	void showConferenceFullMessage() {
		joinMessageEvents.setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointments_video_visit_conference_full_message));
	}

	void showNotAllowedToJoinMessage() {
		joinMessageEvents.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
			@Override
			public String resolve(Context context) {
				return CustomStrings.lookupString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
			}
		}));
	}

	/**
	 * While the patient is in the video visit the banner shows no message.
	 */
	public void startVideo() {
		joinMessageEvents.setValue(null);
	}

	/**
	 * Back from the video visit, the standard banner message shows again.
	 */
	public void endVideo() {
		showVideoVisitBannerMessage();
	}

	@Override
	public void setCallback(Object listener) {}

	@Override
	public void populate(final AppointmentHolder holder) {
		if (!canJoinVideoVisit(holder)) {
			return;
		}

		final Appointment appointment = holder.appointment;
		// Any reason not listed below, including none, gets the standard banner message.
		switch (appointment.getCannotJoinReason()) {
			case ECHECK_IN_INCOMPLETE:
				joinMessageEvents.setValue(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
					@Override
					public String resolve(Context context) {
						String checkInTitle = AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
						// Checked when the text is resolved, not when populate runs, so the
						// wording follows availability at display time.
						if (WebLoginTokens.isMobileOptimizedWebAvailable()) {
							return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message, checkInTitle);
						}

						return context.getString(R.string.wp_appointment_video_echeckin_required_alert_message_website, checkInTitle);
					}
				}));
				break;
			case CONFERENCE_FULL:
				showConferenceFullMessage();
				break;
			case RULE_PREVENTING_JOINING_VIDEO_VISIT:
				showCannotJoinMessage();
				break;
			case HAS_DENY_JOINING_VISIT_SECURITY_POINT:
				showNotAllowedToJoinMessage();
				break;
			default:
				showVideoVisitBannerMessage();
				break;
		}
	}
}
