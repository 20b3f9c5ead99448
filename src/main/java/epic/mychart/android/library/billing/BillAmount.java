package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * Baseclass representing a bill/statement amount.
 */
public class BillAmount {
    protected BigDecimal statementBalance;
    protected PaymentPlan paymentPlan;
    protected BigDecimal customPaymentAmount;

    /**
     * May be null. A null value means no custom amount was set.
     */
    private BigDecimal getCustomPaymentAmount() {
        return customPaymentAmount;
    }

    private boolean hasCustomPaymentAmount(){
        return getCustomPaymentAmount() != null;
    }

    /**
     * Returns the amount the user should pay for this bill or account:
     *
     * <br>
     * 1. If {@link #getCustomPaymentAmount} is present, load this value. <br>
     * 2. If {@link #getPaymentPlan()} is present and has an AmountDue set, load this value.<br>
     * 3. Load {@link #getStatementBalance()}
     *
     * @return The amount the user has to pay for this statement/account.
     */
    public BigDecimal getPayableAmount() {
        // The checks run in priority order. A custom amount wins even over a plan's amount due.
        // For example, with a custom 50.00, a plan due of 30.00 and a balance of 120.00, 50.00 is
        // payable.
        if (hasCustomPaymentAmount()) {
            return getCustomPaymentAmount();
        } else if (getPaymentPlan() != null && getPaymentPlan().hasAmountDue()) {
            return getPaymentPlan().getAmountDue();
        }
        return getStatementBalance();
    }

    /**
     * Returns the statement balance of this bill or account.
     *
     * @return The statement balance
     */
    public BigDecimal getStatementBalance() {
        return statementBalance;
    }

    /**
     * Returns the payment plan information for this bill, or null if there is none.
     *
     * @return The payment plan information
     */
    public PaymentPlan getPaymentPlan() {
        return paymentPlan;
    }

    /**
     * Returns whether the statement balance is positive.
     *
     * @return true if statement balance is > 0.
     */
    public boolean hasPositiveBalance() {
        // A null balance counts as not positive. A zero balance also returns false.
        return getStatementBalance() != null && getStatementBalance().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Checks whether the payable amount is equal to the balance amount of the account.
     *
     * @return true if statement balance == payable amount or both are null. False in all other cases.
     */
    public boolean isPayableMatchingBalance() {
        if (getStatementBalance() == null && getPayableAmount() == null) {
            return true;
        } else if (getStatementBalance() != null && getPayableAmount() != null) {
            // compareTo ignores scale, so 10.0 and 10.00 count as equal here, which equals() would
            // not.
            return getStatementBalance().compareTo(getPayableAmount()) == 0;
        } else {
            return false;
        }
    }

    protected void setCustomPaymentAmount(BigDecimal customPaymentAmount) {
        this.customPaymentAmount = customPaymentAmount;
    }

    protected void setStatementBalance(BigDecimal statementBalance) {
        this.statementBalance = statementBalance;
    }

    protected void setPaymentPlan(PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

}
