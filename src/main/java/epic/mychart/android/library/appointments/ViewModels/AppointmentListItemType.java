/*
 * Maps each kind of row in the appointment list to three things: an integer view type, the view
 * class that draws the row and the view-model class that backs it. The two static lookups go in
 * opposite directions. get turns a stored integer back into a constant, and typeForItemViewModel
 * finds the constant whose view-model class the given object is an instance of. Both scan values()
 * in declaration order and return null when nothing matches, so callers must handle null.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentItemView;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.FooterSpacerItemView;
import epic.mychart.android.library.appointments.Views.FutureAppointmentItemView;
import epic.mychart.android.library.appointments.Views.GenericMessageItemView;
import epic.mychart.android.library.appointments.Views.InactiveOfferView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.LoadMoreItemView;
import epic.mychart.android.library.appointments.Views.LoadingItemView;
import epic.mychart.android.library.appointments.Views.PastAppointmentItemView;
import epic.mychart.android.library.appointments.Views.StandAloneOfferView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentItemView;
import epic.mychart.android.library.appointments.Views.VisitGuideItemView;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

public enum AppointmentListItemType {
    /**
     * View types run 0 to 12 with no gaps or repeats. A new constant needs a number not already
     * used, or get will return whichever constant with that number is declared first.
     */
    VISIT_GUIDE(0) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return VisitGuideItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return VisitGuideLinkViewModel.class;
        }
    },
    UPCOMING_APPOINTMENT(1) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return UpcomingAppointmentItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return AppointmentDetailsViewModel.class;
        }
    },
    FUTURE_APPOINTMENT(2) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return FutureAppointmentItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return AppointmentInfoViewModel.class;
        }
    },
    PAST_APPOINTMENT(3) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return PastAppointmentItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return AppointmentCellViewModel.class;
        }
    },
    STANDALONE_OFFER(4) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return StandAloneOfferView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return WaitListEntryViewModel.class;
        }
    },
    LINKED_OFFER(5) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return WaitListViewModel2.class;
        }
    },
    INACTIVE_OFFER(6) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return InactiveOfferView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return InactiveOfferViewModel.class;
        }
    },
    LOADING(7) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return LoadingItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return BlankViewModel.class;
        }
    },
    LOAD_MORE(8) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return LoadMoreItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return OfferActionViewModel.class;
        }
    },
    GENERIC_MESSAGE(9) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return GenericMessageItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return MessageItemViewModel.class;
        }
    },
    SECTION_HEADER(10) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return SectionHeaderView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return OrganizationListViewModel.class;
        }
    },
    FOOTER_SPACER(11) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return FooterSpacerItemView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return AppointmentCountViewModel.class;
        }
    },
    /**
     * Holds the highest view type, 12. It is drawn by the generic BannerView, and its
     * JustScheduledBannerViewModel is matched by typeForItemViewModel like any other view model.
     */
    JUST_SCHEDULED_BANNER(12) {
        @Override
        public Class<? extends AppointmentItemView> getViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends DetailItemViewModel> getViewModelClass() {
            return JustScheduledBannerViewModel.class;
        }
    };

    /**
     * Assigned only in the constructor; it is the value get compares against and intValue reports.
     */
    private int _viewType;

    private AppointmentListItemType(int viewType) {
        this._viewType = viewType;
    }

    /**
     * Final, so no constant body can override the number it reports.
     */
    public final int intValue() {
        return this._viewType;
    }

    /**
     * Each constant overrides both getters; typeForItemViewModel calls getViewModelClass on each
     * constant it checks until one matches.
     */
    public abstract Class<? extends AppointmentItemView> getViewClass();
    public abstract Class<? extends DetailItemViewModel> getViewModelClass();

    /**
     * Static lookup method for when we know the view_type but need to determine which enum case we are
     * @param viewType The view_type index
     * @return The AppointmentListItemType enum case for the given view_type, or null if it can't be determined
     */
    public static AppointmentListItemType get(int viewType) {
        // Linear scan over all 13 constants: for example, get(7) returns LOADING, while get(13) or
        // get(-1) falls through to null.
        for (AppointmentListItemType tempType : AppointmentListItemType.values()) {
            if (tempType._viewType == viewType) {
                return tempType;
            }
        }
        return null;
    }

    /**
     * Returns the AppointmentListItemType that should be used for the given view model
     *
     * @return the AppointmentListItemType that can be used to reference the given view model
     */
    public static AppointmentListItemType typeForItemViewModel(DetailItemViewModel viewModel) {
        // isInstance also matches subclasses, so if one listed view-model class extends another,
        // the constant declared earlier wins. A null viewModel matches nothing, because
        // isInstance(null) is false, and the method returns null.
        for(AppointmentListItemType t : values()) {
            if(t.getViewModelClass().isInstance(viewModel)) {
                return t;
            }
        }
        return null;
    }

}
