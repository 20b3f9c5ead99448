package epic.mychart.android.library.billing;

import java.math.BigDecimal;

/**
 * This class represents a labeled payment amount.
 */
public class PaymentAmount {
    /**
     * Null when only a label was given; the adapter then shows its default amount text.
     */
    private BigDecimal amount;
    private String label;

    public PaymentAmount(String label) {
        this.label = label;
    }

    public PaymentAmount(String label, BigDecimal amount) {
        this.label = label;
        this.amount = amount;
    }

    /**
     * Returns the amount associated with this payment amount label.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}
