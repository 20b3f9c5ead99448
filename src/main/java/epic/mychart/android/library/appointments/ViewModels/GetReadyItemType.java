/*
 * Lists the kinds of get-ready items an upcoming appointment can show. Each constant ties together
 * a view class, a view model class and a display check that delegates to a static method on that
 * view model class. A caller can go through values() with an AppointmentItemContext, keep the
 * constants whose check passes and create the matching view and view model. values() returns
 * constants in declaration order, so any list built that way follows the order written here.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentArrivalDetailView;
import epic.mychart.android.library.appointments.Views.CompositePatientInstructionsView;
import epic.mychart.android.library.appointments.Views.ConfirmationDetailView;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.FutureDetailBinding;
import epic.mychart.android.library.appointments.Views.HardwareTestView;
import epic.mychart.android.library.appointments.Views.PatientInstructionView;
import epic.mychart.android.library.appointments.Views.QuestionnairesSectionView;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailView;

public enum GetReadyItemType {
    /**
     * Shown when EcheckinDetailViewModel reports e-check-in as available for the context.
     */
    ECHECKIN {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return EcheckinDetailView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return EcheckinDetailViewModel.class;

        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return EcheckinDetailViewModel.isEcheckinAvailableFor(itemContext);
        }
    },
    /**
     * Uses the same isConfirmationAvailable rule that ConfirmationItemViewModel.bindData checks,
     * so a displayed confirmation item is always one that bindData goes on to set up.
     */
    CONFIRMATION {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return ConfirmationDetailView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return ConfirmationItemViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return ConfirmationItemViewModel.isConfirmationAvailable(itemContext);
        }
    },
    /**
     * Shown only when CopayDetailViewModel finds copay details for the context.
     */
    COPAY {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return CopayDetailView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return CopayDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return CopayDetailViewModel.hasCopayDetails(itemContext);
        }
    },
    /**
     * Pairs the questionnaire section view with QuestionnaireSelectionViewModel, whose
     * canShowQuestionnaires decides display.
     */
    QUESTIONNAIRES {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return QuestionnairesSectionView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return QuestionnaireSelectionViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return QuestionnaireSelectionViewModel.canShowQuestionnaires(itemContext);
        }
    },
    /**
     * Custom feature links; FdiLinksViewModel both backs the section and decides through
     * canShowFdiLinks whether it appears.
     */
    CUSTOM_FEATURES {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return FdiLinksViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return FdiLinksViewModel.canShowFdiLinks(itemContext);
        }
    },
    /**
     * Visit guide item, displayed when VisitGuideItemViewModel.shouldShowVisitGuide passes.
     */
    VISIT_GUIDE {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return VisitGuideDetailView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return VisitGuideItemViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return VisitGuideItemViewModel.shouldShowVisitGuide(itemContext);
        }
    },
    /**
     * Arrival header item backed by FutureAppointmentHelloViewModel and gated by its
     * canShowHelloHeader.
     */
    HELLO_PATIENT {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return AppointmentArrivalDetailView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return FutureAppointmentHelloViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return FutureAppointmentHelloViewModel.canShowHelloHeader(itemContext);
        }
    },
    /**
     * Instructions for a single appointment, shown when AppointmentInstructionsViewModel finds the
     * context eligible.
     */
    PATIENT_INSTRUCTIONS {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return PatientInstructionView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return AppointmentInstructionsViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return AppointmentInstructionsViewModel.isInstructionsEligible(itemContext);
        }
    },
    /**
     * Instructions list for composite appointments, shown when
     * AppointmentInstructionsListViewModel finds future instructions.
     */
    COMPOSITE_INSTRUCTIONS {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return CompositePatientInstructionsView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return AppointmentInstructionsListViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return AppointmentInstructionsListViewModel.hasFutureInstructions(itemContext);
        }
    },
    /**
     * Here the view model class is HardwareTestItemHelper, which also supplies the display check
     * through canShow.
     */
    HARDWARE_TEST {
        @Override
        public Class<? extends FutureDetailBinding> getItemViewClass() {
            return HardwareTestView.class;
        }

        @Override
        public Class<? extends BaseAppointmentViewModel> getItemViewModelClass() {
            return HardwareTestItemHelper.class;
        }

        @Override
        public boolean shouldDisplayItem(final AppointmentItemContext itemContext) {
            return HardwareTestItemHelper.canShow(itemContext);
        }
    };

    /**
     * Each constant must override all three abstract methods; a new constant without them does not
     * compile.
     */
    public abstract Class<? extends FutureDetailBinding> getItemViewClass();
    /**
     * The returned class must implement BaseAppointmentViewModel, which every view model class
     * named above has to satisfy.
     */
    public abstract Class<? extends BaseAppointmentViewModel> getItemViewModelClass();
    /**
     * Decides per context whether this item appears; each constant gives the decision to its view
     * model class.
     */
    public abstract boolean shouldDisplayItem(final AppointmentItemContext itemContext);
}
