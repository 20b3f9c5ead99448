/*
 * Collects the fields of one bill payment and serializes them with toXml into a BillPaymentRequest
 * element in the MyChart_2012_Service namespace. Callers set fields through the setters, then call
 * toXml. Amount and workflow must be set first because toXml dereferences both. cardId and
 * transactionType left at -1 are left out of the XML.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

/**
 * An object containing the information needed to submit a payment request
 */
public class BillPaymentRequest
{
    private String billingAccountId;
    private BigDecimal amount;
    private CreditCard creditCard;
    /**
     * -1 means no saved card is chosen, and toXml then omits CardID.
     */
    private int cardId = -1;
    private String cvv;
    private boolean storeCard = false;
    private PaymentWorkflow workflow;
    /**
     * -1 means unset, and toXml then omits TransactionType.
     */
    private int transactionType = -1;

    public BigDecimal getAmount()
    {
        return amount;
    }
    public String getBillingAccountId()
    {
        return billingAccountId;
    }
    public int getCardId()
    {
        return cardId;
    }
    public String getCvv()
    {
        return cvv;
    }
    public int getTransactionType()
    {
        return transactionType;
    }

    public String toXml()
    {
        StringBuilder paymentXml = new StringBuilder();

        // Start root
        paymentXml.append(XmlUtils.createStartTag("BillPaymentRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));

        // Account ID
        paymentXml.append(XmlUtils.createElement("BillingAccountID", getBillingAccountId()));
        // Throws NullPointerException if setAmount was never called.
        paymentXml.append(XmlUtils.createElement("Amount", getAmount().toString()));
        if (cardId != -1)
        {
            paymentXml.append(XmlUtils.createElement("CardID", Integer.toString(getCardId())));
        }
        // Card details are added as a nested element built by CreditCard; if both are set, the
        // request carries a CardID and the card details.
        if (creditCard != null)
        {
            paymentXml.append(creditCard.toXmlString());
        }
        paymentXml.append(XmlUtils.createElement("StoreCard", Boolean.toString(isStoreCard())));
        paymentXml.append(XmlUtils.createElement("Cvv", getCvv()));
        // The workflow's ordinal is sent, so Copay sends 4; this equals the value field only
        // because the constants are declared in value order.
        paymentXml.append(XmlUtils.createElement("Workflow", Integer.toString(workflow.ordinal())));
        if (transactionType != -1)
        {
            paymentXml.append(XmlUtils.createElement("TransactionType", Integer.toString(getTransactionType())));
        }

        // End root
        paymentXml.append(XmlUtils.createEndTag("BillPaymentRequest"));

        return paymentXml.toString();
    }

    public boolean isStoreCard()
    {
        return storeCard;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    public void setBillingAccountId(String billingAccountId)
    {
        this.billingAccountId = billingAccountId;
    }

    public void setCreditCard(CreditCard creditCard)
    {
        this.creditCard = creditCard;
    }

    public void setCardId(int cardId)
    {
        this.cardId = cardId;
    }

    public void setCvv(String cvv)
    {
        this.cvv = cvv;
    }

    public void setStoreCard(boolean storeCard)
    {
        this.storeCard = storeCard;
    }

    public void setWorkflow(PaymentWorkflow workflow)
    {
        this.workflow = workflow;
    }

    /**
     * The different workflows in which a payment can be taken. The ordinal is sent as the
     * {@code Workflow} element of the request.
     */
    public enum PaymentWorkflow
    {
        other(0),
        ProfessionalBill(1),
        HospitalBill(2),
        EVisit(3),
        Copay(4),
        Auth(5),
        SBO(6),
        MedRefill(7);
        /**
         * Mirrors each constant's ordinal, but toXml sends the ordinal, not this field.
         */
        int value;
        PaymentWorkflow(int value)
        {
            this.value = value;
        }
    }
}
