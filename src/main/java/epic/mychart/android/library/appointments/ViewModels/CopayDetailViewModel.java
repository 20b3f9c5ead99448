package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Copay;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewModel that handles logic for showing copay details on Appointments
 */
public class CopayDetailViewModel extends FutureDetailItemViewModel implements BaseAppointmentViewModel {

    /**
     * Interface for copay action listener. Notified when a copay workflow should be launched, with the appointment to
     * whom the copay belongs.
     */
    public interface CopayActionListener {
        /**
         * the copay workflow has been selected, it is up to the listener to now
         * present the correct workflow for the given appointment
         * @param appt the appointment with the copay
         * @param workflow the workflow to present
         */
        void onWorkflowSelected(Appointment appt, CopayWorkflow workflow);

        /**
         * There are multiple appointments with copays in the grouped appointment, so the listener handles all of them
         * @param appt the appointment with the copays
         */
        void onMultipleAppointments(Appointment appt);
    }

    /**
     * This enum represents which workflow we're supposed to use
     * MOBILE_OPTIMIZED - the web based workflow
     * CONFIRM_NATIVE - the native workflow with a confirmation step
     * NATIVE - the native workflow
     */
    public enum CopayWorkflow {
        MOBILE_OPTIMIZED,
        CONFIRM_NATIVE,
        NATIVE,
    }

    /**
     * This enum is used to track how the parent class expects the detail to be titled
     * VISIT_AGNOSTIC - no visit details are included in the title of the detail
     * VISIT_TITLE - the title is the display text of the visit
     * VISIT_TITLE_WITH_COPAY_CONTEXT - the title describes the payment together with the visit
     */
    private enum TitleType {
        VISIT_AGNOSTIC,
        VISIT_TITLE,
        VISIT_TITLE_WITH_COPAY_CONTEXT,
    }

    private CopayActionListener listener;
    private Appointment appointment;

    /**
     * Creates a new model, by default the model will be empty
     */
    public CopayDetailViewModel() {
    }

    /**
     * Creates a model given an initial appointment
     * @param initialAppointment the initial appointment with the copay
     */
    public CopayDetailViewModel(Appointment initialAppointment) {
        updateCopayDetails(initialAppointment, TitleType.VISIT_TITLE);
    }

    /**
     * Gets the details of the given context, determines whether the view should be presented and if so, generates the
     * correct string content
     * @param appointmentContext the appointment context which we'll generate content based off of
     */
    @Override
    public void bindData(AppointmentItemContext appointmentContext) {
            // Grouped appointments get the summary logic; single ones show their own copay without
            // the visit name in the title.
            if (appointmentContext.appointment.hasComponentAppointments()) {
                updateWithAppointment(appointmentContext.appointment);
            } else {
                updateCopayDetails(appointmentContext.appointment, TitleType.VISIT_AGNOSTIC);
            }
        }

    /**
     * Attaches CopayActionListener to the view model.  CopayActionListener will be notified when a copay workflow
     * is launched
     * @param obj the listener that will be attached.  if not an instance of CopayActionListener this will be a no-op
     */
    @Override
    public void setCallback(Object obj) {
        // Objects that are not CopayActionListener leave any earlier listener attached.
        if (obj instanceof CopayActionListener) {
            this.listener = (CopayActionListener) obj;
        }
    }

    /**
     * Updates the content of this view model. This will clear all prior content and objects, generating a new model for
     * which to display data from
     * @param appt the appointment for which we'll get the copay from
     */
    public void updateWithAppointment(Appointment appt) {
        appointment = appt;
        // Content is cleared before the early return so an appointment without copays leaves no
        // stale text or button.
        reset();
        refreshState();

        //don't bother if there is no copay.
        if (!hasCopayInAppointments(appt)) {
            return;
        }

        final CopaySummary summary = new CopaySummary(appt);

        //if we have just one appointment that needs payment show that separately
        if (summary.getAppointments().size() == 1 ) {
            updateCopayDetails(summary.appointments.get(0), TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT);
            return;
        }

        //more than one appointment has payment due, show an overview.
        final String prepayTotal = SessionUtil.formatCurrency(summary.getPrepayTotal());
        final String paidTotal = SessionUtil.formatCurrency(summary.getPaidTotal());

        int iconRes = LocaleUtil.isUsLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
        final ListItemIcon payNowAction = new ListItemIcon(
                new DisplayText.ExternalBanner(R.string.wp_future_appointment_pay_copay_button_title), iconRes );
        final ListItemIcon moreInfoAction = new ListItemIcon(
                new DisplayText.ExternalBanner(R.string.wp_generic_button_title_more_details), R.drawable.wp_icon_more_info
        );

        // Any unpaid copay wins over the paid and authorized states, so the group shows as due
        // until every copay is settled.
        if (summary.getUnpaidCount() > 0) {
            showButton();
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_amount_due_title,prepayTotal));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_copay_paid_details, paidTotal));

            if (summary.isPayNowAvailable()) {
                setButton(payNowAction);
            } else {
                setButton(moreInfoAction);
            }

        } else if (summary.getPaidCount() > 0 && summary.getAuthorizedCount() > 0) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_made_title,paidTotal));
            setButton(moreInfoAction);

        } else if (summary.getPaidCount() > 0) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_made_title,paidTotal));
            markActionComplete();

        } else if (summary.getAuthorizedCount() > 0) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_made_title,paidTotal));
            setTitleText(new DisplayText.ExternalBanner(
                    R.string.wp_future_appointment_copay_authorized_detail_message
            ));
            markActionComplete();

        } else {
            showButton();
        }

    }

    /**
     * Updates the currently showing contents to reflect the given copay, the exact appearance of this view will change
     * based on what state the copay is in (paid, authorized, unpaid, etc)
     * @param appt the appointment that the copay belongs too. this allows us to add context to the copay if necessary
     * @param details a marker of how we expect the parent to display data
     */
    public void updateCopayDetails(Appointment appt, TitleType details) {
        appointment = appt;
        reset();
        refreshState();

        final Copay copay = appointment.getCopay();

        // hasCopayDue already returns false for a null copay; the second check lets the branches
        // below use copay without further tests.
        if (!hasCopayDue(appt) || copay == null) {
            return;
        }

        // Paid is checked before authorized, so a copay with both flags shows as paid.
        if (copay.isPaid()) {
            applyPaidCopayTitles(appointment, copay, details);

        } else if (copay.isAuthorized()) {
            applyPaymentMadeTitles(appointment, copay, details);

        } else {
            applyCopayTitles(appointment, copay, details);
        }
    }

    /**
     * Asks the listener to launch the copay workflow for the current appointment, with all of the data needed to
     * generate the workflow
     */
    public void launchCopayWorkflow() {
        if (appointment == null ||  listener == null) {
            return;
        }

        // A grouped appointment with several copays hands the whole group to the listener, while a
        // single copay goes straight to its workflow.
        if (appointment.hasComponentAppointments()) {
            CopaySummary copaySummary = new CopaySummary(appointment);
            if (copaySummary.getAppointments().size() == 1) {
                Appointment copayAppt = copaySummary.getAppointments().get(0);
                Copay copay = copayAppt.getCopay();
                // The workflow is not launched for a copay that could not show a pay button, so
                // the action matches what is on screen.
                if (copay == null || !shouldShowPayButton(copay)) {
                    return;
                }

                listener.onWorkflowSelected(copayAppt, getWorkflow(copay));

            } else if (copaySummary.getAppointments().size() > 1) {
                listener.onMultipleAppointments(appointment);
            }
        } else {
            if (appointment.getCopay() == null || !shouldShowPayButton(appointment.getCopay())) {
                return;
            }

            listener.onWorkflowSelected(appointment, getWorkflow(appointment.getCopay()));
        }
    }

    /*
     * Common Copay methods
     */

    /**
     * Updates message to have appropriate title and text for an authorized copay
     */
    private void applyPaymentMadeTitles(final Appointment appt, final Copay copay, final TitleType details) {
        markActionComplete();
        String paymentMade = "";
        BigDecimal copayPaid = copay.getAmountPaid();
        BigDecimal copayPayAmount = copay.getAmount();
        // With the external billing page the amount actually paid is shown, otherwise the
        // requested pay amount; a blank result drops the payment line and leaves only the
        // authorized message.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) &&
                isPositive(copayPaid)) {
            paymentMade = SessionUtil.formatCurrency(copayPaid);

        } else if (isPositive(copayPayAmount)) {
            paymentMade = SessionUtil.formatCurrency(copayPayAmount);
        }


        final DisplayText paymentMadeText = StringUtils.isBlank(paymentMade) ? null :
                new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_made_title,paymentMade);
        final DisplayText authorizedText = new DisplayText.ExternalBanner(
                R.string.wp_future_appointment_copay_authorized_detail_message
        );


        if (details == TitleType.VISIT_TITLE || details == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {

            if (details == TitleType.VISIT_TITLE) {
                    setDetailText(appt.getDisplayTitle());
            } else {
                setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {

                        return context.getString(R.string.wp_appointment_payment_title_with_visit_title,
                                appt.getDisplayName(context));
                    }
                }));
            }


            setTitleText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    String text = "";
                    if (paymentMadeText != null) {
                        String paymentString = paymentMadeText.getString(context);
                        if (!StringUtils.isBlank(paymentString)) {
                            text += paymentString;
                        }
                    }

                    String authText = authorizedText.getString(context);
                    if (!StringUtils.isBlank(authText)) {
                        // The newline is added only when a payment line exists, so an authorized
                        // copay without an amount shows no leading blank line.
                        if (!StringUtils.isBlank(text)) {
                            text += "\n";
                        }
                        text += authText;
                    }

                    return text;
                }
            }));

        } else {
            setDetailText(paymentMadeText);
            setTitleText(authorizedText);

        }
    }


    private void applyPaidCopayTitles(final Appointment appt, final Copay copay, final TitleType details) {
        markActionComplete();
        final DisplayText.ExternalBanner detailText;
        final BigDecimal copayPaid = copay.getAmountPaid();

        // A null paid amount leaves the detail text null, so a paid copay may show only the visit
        // title.
        if (copayPaid != null) {
            final String paidAmount = SessionUtil.formatCurrency(copayPaid);
            detailText = new DisplayText.ExternalBanner(R.string.wp_future_appointment_payment_made_title, paidAmount);
        } else {
            detailText= null;
        }

        if (details == TitleType.VISIT_TITLE) {
            setDetailText(appt.getDisplayTitle());
            setTitleText(detailText);

        } else if (details == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {

                        return context.getString(R.string.wp_appointment_payment_title_with_visit_title,
                                appt.getDisplayName(context));
                    }
            }));


            setTitleText(detailText);

        } else {
            setDetailText(detailText);
        }
    }

    //apply the copay details view to this appointment
    private void applyCopayTitles(final Appointment appt, final Copay copay, final TitleType details) {
        showButton();
        final DisplayText primaryText;
        final DisplayText secondaryText;

        final BigDecimal prepayAmount = copay.getPrepayAmount();

        // A positive prepay takes priority over the plain pay amount for the main text; without
        // either, no amount text is shown.
        if (isPositive(prepayAmount)) {

            final BigDecimal discountedAmount = copay.getAmountDiscountedRaw();

            if (isPositive(discountedAmount)) {

                primaryText = new DisplayText.CharSequenceText(new DisplayText.CharSequenceText.CharSequenceProvider() {
                    @Override
                    public CharSequence resolve(Context context) {

                        // The original price is rebuilt as prepay plus discount, e.g. a prepay of
                        // 20.00 with a discount of 5.00 shows 25.00 struck through beside 20.00.
                        String originalTotal = SessionUtil.formatCurrency(prepayAmount.add(discountedAmount));
                        final String newAmount = SessionUtil.formatCurrency(prepayAmount);
                        final String discountedAmountString = context.getString(R.string.wp_future_appointment_copay_original_price_string, originalTotal);
                        String mainDetailsString = context.getString(R.string.wp_future_appointment_copay_main_details_message_string, newAmount, discountedAmountString);

                        int startIndex = mainDetailsString.indexOf(discountedAmountString);
                        int endIndex = mainDetailsString.indexOf(originalTotal);

                        Spannable discountedPriceSpan = new SpannableString(mainDetailsString);

                        // The secondary-colour span covers the whole "original price" phrase,
                        // found by its position in the formatted message; if a translation omits
                        // that phrase, indexOf returns -1 and setSpan throws.
                        discountedPriceSpan.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(
                                context, android.R.attr.textColorSecondary)),
                                startIndex,
                                startIndex + discountedAmountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The strikethrough covers only the original total inside that phrase.
                        // indexOf finds its first occurrence, so if the new amount formats to the
                        // same text earlier in the message, the wrong span is struck.
                        discountedPriceSpan.setSpan(new StrikethroughSpan(), endIndex,
                                endIndex + originalTotal.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        return discountedPriceSpan;
                    }
                });
                secondaryText = new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_future_appointment_copay_unpaid_details_message_string,
                                DateUtil.formatDate(context, appt.getAdjustedStartDateTime(), DateUtil.DateFormatType.DATE));
                    }
                });
            } else {
                String prepayTotal = SessionUtil.formatCurrency(prepayAmount);
                // A blank formatted amount leaves both texts null rather than showing a message
                // with an empty amount.
                if (StringUtils.isBlank(prepayTotal)) {
                    primaryText = null;
                    secondaryText = null;

                } else {
                    primaryText = new DisplayText.ExternalBanner(R.string.wp_future_appointment_prepay_amount_due_title, prepayTotal);
                    secondaryText = null;
                }
            }
        } else {
            if (isPositive(copay.getAmount())) {
                String fullPayment = SessionUtil.formatCurrency(copay.getAmount());
                primaryText = new DisplayText.ExternalBanner(R.string.wp_futureappointment_prep_copay_topic, fullPayment);
                secondaryText = null;
            } else {
                primaryText = null;
                secondaryText = null;
            }
        }

        DisplayText buttonDetail = null;
        // The pay button and its supporting line appear only when paying in the app is allowed; a
        // telemedicine notice replaces the due-date line.
        if (shouldShowPayButton(copay)) {
            if (appt.isTelemedicine()) {
                buttonDetail = new DisplayText.ExternalBanner(R.string.wp_future_appointment_copay_details_message_telemedicine);
            } else if (secondaryText != null) {
                buttonDetail = secondaryText;
            }

            final int drawableId =
                    LocaleUtil.isUsLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
            setButton(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_pay_copay_button_title),
                    drawableId));
        }

        if (details == TitleType.VISIT_TITLE || details == TitleType.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (details == TitleType.VISIT_TITLE) {
                setDetailText(appt.getDisplayTitle());

            } else if (isPositive(copay.getPrepayAmount())){
                setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(R.string.wp_appointment_prepay_title_with_visit_title, appt.getDisplayName(context));
                    }
                }));
            } else {
                setDetailText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                    @Override
                    public String resolve(Context context) {
                        return context.getString(
                                R.string.wp_appointment_copay_title_with_visit_title,
                                appt.getDisplayName(context));
                    }
                }));

            }

            final DisplayText primary = primaryText;
            final DisplayText secondary = buttonDetail;

            setTitleText(new DisplayText.CharSequenceText(new DisplayText.CharSequenceText.CharSequenceProvider() {
                @Override
                public CharSequence resolve(Context context) {
                    final CharSequence primaryString = primary == null ? null : primary.getCharSequence(context);
                    final CharSequence secondaryString = secondary == null ? null : secondary.getCharSequence(context);

                    final boolean hasPrimary = !StringUtils.isBlank(primaryString);
                    final boolean hasSecondary = !StringUtils.isBlank(secondaryString);

                    // Primary and secondary text are joined by a newline only when both are
                    // non-blank; if neither is, the title is null.
                    if (hasPrimary && hasSecondary) {
                        return TextUtils.concat(primaryString, "\n", secondaryString);
                    } else if (hasPrimary) {
                        return primaryString;
                    } else if (hasSecondary) {
                        return secondaryString;
                    } else {
                        return null;
                    }
                }
            }));
        } else {
            setDetailText(primaryText);
            setTitleText(buttonDetail);
        }
    }

    /**
     * Determines whether we show the Pay button based on the billing availability, the copay and the user's access
     * @param copay the copay for which we check whether it can be paid
     * @return true if the pay button can be shown, false otherwise
     */
    private static boolean shouldShowPayButton(Copay copay) {
        // When the billing page is available the pay button is never shown, whatever the copay
        // allows.
        if (BillingUtils.isBillingComponentEnabled()) {
            return false;
        } else {
            return copay.isEnablePayment() && Session.hasAccess("COPAYPAY");
        }
    }


    /**
     * Null counts as not positive, so missing amounts behave like zero in every check.
     */
    private static boolean isPositive(BigDecimal d) {
        return d == null ? false : d.compareTo(BigDecimal.ZERO) > 0;
    }

    private CopayWorkflow getWorkflow(Copay copay) {
        // The web workflow needs both the feature and existing web login tokens; otherwise the
        // copay decides between native with or without confirmation.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && WebLoginTokens.hasTokens()) {
            return CopayWorkflow.MOBILE_OPTIMIZED;
        } else if (copay.isAskPatient()) {
            return CopayWorkflow.CONFIRM_NATIVE;
        } else {
            return CopayWorkflow.NATIVE;
        }
    }

    /**
     * Determines whether copays should appear in the appointment status.
     * @param context the context of the appointment for which we will check to see if it has some copay
     * @return true if the given appointment has a copay, or if any of the child-appointments has a copay (in the case
     * that the appointment is a grouped appointment), false otherwise
     */
    public static boolean hasCopayDetails(AppointmentItemContext context) {
        boolean result;

        if (context.appointment.hasComponentAppointments()) {
            result = hasCopayInAppointments(context.appointment);
        } else {
            result = hasCopayDue(context.appointment);
        }

        return result;
    }

    /**
     * Determines whether any of the child-appointments of the given appointment has a copay to show.
     * @param appointment the appointment for which we will check to see if it has some copay
     * @return true if any of the child-appointments has a copay, false otherwise
     */
    public static boolean hasCopayInAppointments(Appointment appointment) {
        boolean result = false;
        // An excluded parent hides copays for every child, whatever the children hold.
        if (appointment.isCopayExcluded()) {
            result = false;

        } else {
            //are there any appointments that need a copay?
            for (Appointment a : appointment.getComponentAppointments()) {
                if (hasCopayDue(a)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Determines whether the given appointment has a copay that should be shown.
     * @param appt the appointment for which we will check its copay
     * @return true if the copay of this appointment should be shown, false otherwise
     */
    public static boolean hasCopayDue(Appointment appt) {
        boolean result = true;

        if (appt.isCopayExcluded()) {
            result = false;
        } else {
            Copay copay = appt.getCopay();
            // A null copay returns at once, so later checks may read copay fields without null
            // tests.
            if (copay == null) {
                return false;
            }

            //with the external billing page, any positive amount is shown
            if ((Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && WebLoginTokens.hasTokens()) &&
                    (isPositive(copay.getAmount()) || isPositive(copay.getAmountPaid()) || isPositive(copay.getPrepayAmount()))) {
                result = true;
            } //the copay is hidden until the required eCheck-In is completed
            else if (AppointmentDisplayUtil.isEcheckInEligible(appt) && appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                result = false;
            } //show the copay if there is no prepay amount and there is something to pay or already paid
            else {
                // Without the external billing page, any positive prepay hides the copay here, so
                // an appointment carrying a prepay amount only shows once that path is taken; e.g.
                // prepay 10, pay 10 gives false.
                result = !isPositive(copay.getPrepayAmount()) && (isPositive(copay.getAmount()) || isPositive(copay.getAmountPaid()));
            }
        }
        return result;
    }

    /**
     * Used to generate a summary of a given Appointment, this summary is used to do some of the summing and comparisons
     * between the appointments that may have copays. The results of this summarization are only relevant to the
     * relationship between several appointments, and not to the individual copays inside the appointment
     */
    public static class CopaySummary {

        private List<Appointment> appointments = new ArrayList<>();
        private BigDecimal prepayTotal = new BigDecimal(0);
        private BigDecimal paidTotal = new BigDecimal(0);
        private int paidCount = 0;
        private int authorizedCount = 0;
        private int unpaidCount = 0;
        private boolean payNowAvailable = false;

        /**
         * Generates a summary of the given appointment
         * @param appt the appointment with copays to be summarized
         */
        public CopaySummary(final Appointment appt) {
            // A non-grouped appointment leaves an empty summary, so getAppointments().size() is 0
            // and launchCopayWorkflow does nothing for it.
            if (!appt.hasComponentAppointments()) {
                return;
            }

            // Only children that pass hasCopayDue are summed, so totals and counts agree with what
            // hasCopayInAppointments reports.
            List<Appointment> values = ListUtil.filter(appt.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean test(Appointment value) {return hasCopayDue(value);
                }
            });

            if (values != null) {
                appointments.addAll(values);
            }

            for (Appointment apt : appointments) {
                Copay copay = apt.getCopay();
                if (copay == null) {
                    continue;
                }

                // Each copay lands in exactly one bucket, checked in the order paid, authorized,
                // unpaid, so a copay flagged both paid and authorized counts only as paid.
                if (copay.isPaid()) {
                    paidCount++;
                    BigDecimal amount = copay.getAmountPaid();
                    if (amount != null) {
                        paidTotal = paidTotal.add(amount);
                    }

                } else if (copay.isAuthorized()) {
                    authorizedCount++;
                    //If the external billing page is available we add the paid amount, otherwise the pay amount
                    if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE)) {
                        BigDecimal amount = copay.getAmountPaid();
                        if (amount != null) {
                            paidTotal = paidTotal.add(copay.getAmountPaid());
                        }
                    } else {
                        BigDecimal amount = copay.getAmount();
                        if (amount != null) {
                            paidTotal = paidTotal.add(amount);
                        }
                    }

                } else {
                    unpaidCount++;
                    // Unpaid copays add their prepay amount when positive, else the pay amount,
                    // never both; e.g. prepay 15 with pay 30 adds 15.
                    if (isPositive(copay.getPrepayAmount())) {
                        prepayTotal = prepayTotal.add(copay.getPrepayAmount());

                    } else if (isPositive(copay.getAmount())) {
                        prepayTotal = prepayTotal.add(copay.getAmount());
                    }
                    // An unpaid copay can still add a partial paid amount to paidTotal, so the
                    // overview can show money paid while some is still due.
                    if (isPositive(copay.getAmountPaid())) {

                        paidTotal = paidTotal.add(copay.getAmountPaid());
                    }
                }

                // One payable copay is enough to offer Pay Now for the whole group.
                if (shouldShowPayButton(copay)) {
                    payNowAvailable = true;
                }
            }

        }

        /**
         * This value tells us if Pay Now button should be made available
         * @return will return true if we have at least one copay for which the pay button can be shown
         */
        public boolean isPayNowAvailable() {
            return payNowAvailable;
        }

        /**
         * @return the number of authorized copays
         */
        public int getAuthorizedCount() {
            return authorizedCount;
        }

        /**
         * @return the list of appointments which we summarized
         */
        public List<Appointment> getAppointments() {
            return appointments;
        }

        /**
         * @return the number of copays that are considered paid
         */
        public int getPaidCount() {
            return paidCount;
        }

        /**
         * @return the total amount paid of all of the appointments
         */
        public BigDecimal getPaidTotal() {
            return paidTotal;
        }

        /**
         * @return the total amount due of all copays which are neither paid nor authorized
         */
        public BigDecimal getPrepayTotal() {
            return prepayTotal;
        }

        /**
         * @return the number of copays that are neither paid nor authorized
         */
        public int getUnpaidCount() {
            return unpaidCount;
        }

    }

}
