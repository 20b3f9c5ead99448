/*
 * Lists the sections a future appointment's detail screen can contain. Each constant pairs a view
 * class with a view model class and a test on an AppointmentHolder that decides whether the
 * section appears. The three abstract methods at the bottom force every constant body to supply
 * all three, and the first two return Class objects, so nothing is instantiated here. Every
 * visibility test delegates to a static method on the paired view model, except
 * USER_INITIATED_ARRIVAL, which unwraps the holder's appointment and calls AppointmentDisplayUtil.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Views.AppointmentInfoBinding;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.BarcodeView;
import epic.mychart.android.library.appointments.Views.CancelledIndicatorView;
import epic.mychart.android.library.appointments.Views.CaseSectionView;
import epic.mychart.android.library.appointments.Views.ComponentVisitSectionView;
import epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView;
import epic.mychart.android.library.appointments.Views.GetReadySectionView;
import epic.mychart.android.library.appointments.Views.InpatientDetailsView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.ProviderDepartmentView;
import epic.mychart.android.library.appointments.Views.TelehealthVisitModeBannerView;
import epic.mychart.android.library.appointments.Views.TimeAndWaitListView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentArrivalView;
import epic.mychart.android.library.appointments.Views.VideoVisitBannerView;
import epic.mychart.android.library.appointments.Views.VideoVisitQueueTimeView;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;

public enum FutureDetailsSectionType {
    /**
     * Visibility depends only on CancelledIndicatorViewModel.isIndicatorVisible, which receives
     * the whole holder.
     */
    CANCELLED_INDICATOR {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return CancelledIndicatorView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return CancelledIndicatorViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return CancelledIndicatorViewModel.isIndicatorVisible(holder);
        }
    },
    /**
     * Pairs the header view with FutureDetailsHeaderViewModel, and is shown only when that view
     * model reports the holder as supported.
     */
    HEADER{
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return FutureDetailsHeaderView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return FutureDetailsHeaderViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return FutureDetailsHeaderViewModel.isSupported(holder);
        }
    },
    /**
     * The join banner, gated by canJoinVideoVisit. This is separate from VIDEO_VISIT_QUEUE_TIME,
     * which uses a different view, view model and test.
     */
    VIDEO_VISIT {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return VideoVisitBannerView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return VideoVisitBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return VideoVisitBannerViewModel.canJoinVideoVisit(holder);
        }
    },
    /**
     * The view class is the telehealth visit mode banner, but both the view model and the test
     * come from VisitModeViewModel.
     */
    VISIT_MODE {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return TelehealthVisitModeBannerView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return VisitModeViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return VisitModeViewModel.isVisitModeApplicable(holder);
        }
    },
    /**
     * Pairs LinkedOfferView with WaitListViewModel2, and appears only while isOfferActive holds
     * for the holder.
     */
    WAIT_LIST_OFFER {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return WaitListViewModel2.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return WaitListViewModel2.isOfferActive(holder);
        }
    },
    /**
     * Shown when BarcodeViewModel.isBarcodeVisible returns true for the holder.
     */
    BARCODE{
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return BarcodeView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return BarcodeViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return BarcodeViewModel.isBarcodeVisible(holder);
        }
    },
    /**
     * TimeAndWaitListView is driven by AppointmentActionsViewModel, and the section is gated by
     * isAppointmentActive rather than by any wait list check.
     */
    TIME_AND_WAIT_LIST {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return TimeAndWaitListView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return AppointmentActionsViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return AppointmentActionsViewModel.isAppointmentActive(holder);
        }
    },
    /**
     * Shown when InpatientDetailsViewModel.isInpatientVisible returns true for the holder.
     */
    INPATIENT {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return InpatientDetailsView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return InpatientDetailsViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return InpatientDetailsViewModel.isInpatientVisible(holder);
        }
    },
    /**
     * ProviderDepartmentView is paired with AppointmentDetailsViewModel2, and visibility comes
     * from its isProviderInfoVisible test.
     */
    PROVIDER_DEPARTMENT {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return ProviderDepartmentView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return AppointmentDetailsViewModel2.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return AppointmentDetailsViewModel2.isProviderInfoVisible(holder);
        }
    },
    /**
     * Pairs CaseSectionView with SurgicalCasesViewModel, and appears only when hasSurgicalCases
     * returns true.
     */
    CASES {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return CaseSectionView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return SurgicalCasesViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return SurgicalCasesViewModel.hasSurgicalCases(holder);
        }
    },
    /**
     * GetReadySectionView is driven by FutureAppointmentDetailViewModel and shown only when
     * hasGetReadyItems returns true for the holder.
     */
    GET_READY {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return GetReadySectionView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return FutureAppointmentDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return FutureAppointmentDetailViewModel.hasGetReadyItems(holder);
        }
    },
    /**
     * Shown when AppointmentVisitsViewModel.hasVisits returns true, using
     * ComponentVisitSectionView.
     */
    COMPONENT_APPOINTMENTS {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return ComponentVisitSectionView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return AppointmentVisitsViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return AppointmentVisitsViewModel.hasVisits(holder);
        }
    },
    /**
     * The only constant whose test does not call its own view model; it unwraps the holder and
     * asks AppointmentDisplayUtil instead.
     */
    USER_INITIATED_ARRIVAL {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return UpcomingAppointmentArrivalView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return ArrivalViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            Appointment appointment = holder.appointment;
            // A holder without an appointment hides this section rather than passing null on to
            // AppointmentDisplayUtil.
            if (appointment == null) {
                return false;
            }
            return AppointmentDisplayUtil.isArrivalCheckedIn(appointment);
        }
    },
    /**
     * Queue time view backed by VideoVisitSectionViewModel and gated by isEligibleFromModel.
     */
    VIDEO_VISIT_QUEUE_TIME{
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return VideoVisitQueueTimeView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return VideoVisitSectionViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return VideoVisitSectionViewModel.isEligibleFromModel(holder);
        }
    },
    /**
     * Shares BannerView with JUST_SCHEDULED_BANNER; the view model class and its
     * isBannerApplicableFor test are what tell the two apart.
     */
    ECHECKIN_BANNER {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return EcheckinBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return EcheckinBannerViewModel.isBannerApplicableFor(holder);
        }
    },
    /**
     * Reuses BannerView with JustScheduledBannerViewModel, and is shown when isJustScheduledItem
     * returns true.
     */
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends AppointmentInfoBinding> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends AppointmentActionHandler> getSectionViewModelClass() {
            return JustScheduledBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder holder) {
            return JustScheduledBannerViewModel.isJustScheduledItem(holder);
        }
    };

    /**
     * The returned class must be a subtype of AppointmentInfoBinding. More than one constant may
     * return the same class, as the two banner constants do.
     */
    public abstract Class<? extends AppointmentInfoBinding> getSectionViewClass();
    /**
     * The returned class must be a subtype of AppointmentActionHandler. In every constant except
     * USER_INITIATED_ARRIVAL, this same class also supplies the constant's visibility test.
     */
    public abstract Class<? extends AppointmentActionHandler> getSectionViewModelClass();
    /**
     * Receives the whole holder, and each constant's answer depends only on that holder; only
     * USER_INITIATED_ARRIVAL reads a field from it directly.
     */
    public abstract boolean shouldDisplaySection(AppointmentHolder holder);
}
