package epic.mychart.android.library.appointments.ViewModels;

import java.util.Arrays;
import java.util.List;

public enum AppointmentListSectionType {
    /**
     * Declaration order is display order; JUST_SCHEDULED_BANNER is index 0 and PAST is index 6.
     */
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return JustScheduledViewModel.class;
        }
    },
    PVG {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return VisitGuideViewModel.class;
        }
    },
    OFFERS {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return WaitListViewModel.class;
        }
    },
    INPROGRESS {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return InProgressAppointmentsViewModel.class;
        }
    },
    UPCOMING {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return UpcomingAppointmentsViewModel.class;
        }
    },
    FUTURE {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return FutureAppointmentsSection.class;
        }
    },
    PAST {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return PastAppointmentsViewModel.class;
        }
    };

    /**
     * The index of the section
     */
    public final int index() {
        // Order comes from declaration order via values(), so reordering the constants reorders
        // the list and shifts every index. A new list is built on each call.
        return orderedSections().indexOf(this);
    }

    /**
     * Get the view model class associated with the given section type.
     * @return the view model class associated with the given section type.
     */
    abstract public Class<? extends SectionViewModel> getViewModelClass();

    /**
     * Return the section types in the order that they should be displayed in the appointment list
     * @return the section types in the order that they should be displayed in the appointment list
     */
    public static List<AppointmentListSectionType> orderedSections() {
        // The list returned by Arrays.asList is fixed-size; callers cannot add or remove entries.
        return Arrays.asList(AppointmentListSectionType.values());
    }
}
