/*
 * Collects the fields of a payment through setters and serializes them with toXml into one
 * PaymentRequest element in the 2012 service namespace. A null amount, a card ID or transaction
 * type of -1, or a null credit card leave their elements out. The contact ID, pharmacy ID,
 * store-card flag, CVV and workflow elements are always written.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;

public class PaymentRequestBuilder {
    private String appointmentContactId;
    private String pharmacyId = "";
    private BigDecimal amount;
    private boolean storeCard = false;
    /**
     * -1 means no stored card, so toXml writes CardID only for other values; e.g. setCardId(7)
     * adds a CardID element with text 7.
     */
    private int cardId = -1;
    /**
     * Details of a card supplied with the request, serialized by the card's own toXmlString and
     * inserted as is.
     */
    private CreditCard creditCard;
    private String cvv;
    /**
     * Must be set before toXml, which reads its ordinal; the value sent therefore follows the
     * enum's declaration order.
     */
    private BillPaymentRequest.PaymentWorkflow workflow;
    /**
     * -1 keeps the TransactionType element out of the XML.
     */
    private int transactionType = -1;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getAppointmentContactId() {
        return appointmentContactId;
    }

    public int getCardId() {
        return cardId;
    }

    public String getCvv() {
        return cvv;
    }

    /**
     * Returns the pharmacy ID of the payment request.
     */
    public String getPharmacyId() {
        return pharmacyId;
    }

    /**
     * Returns the type of transaction.
     */
    public int getTransactionType() {
        return transactionType;
    }

    /**
     * Builds the xml string represented by this builder.
     */
    public String toXml() {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append(XmlUtils.openTagWithNamespace("PaymentRequest", CustomAsyncTask.Namespace.MyChart_2012_Service));

        xmlBuilder.append(XmlUtils.createElement("AppointmentContactID", getAppointmentContactId()));
        xmlBuilder.append(XmlUtils.createElement("PharmacyID", getPharmacyId()));

        if (getAmount() != null) {
            // BigDecimal.toString keeps the scale, so an amount of 25.50 is sent as 25.50.
            xmlBuilder.append(XmlUtils.createElement("Amount", getAmount().toString()));
        }

        if (cardId != -1) {
            xmlBuilder.append(XmlUtils.createElement("CardID", Integer.toString(getCardId())));
        }

        if (creditCard != null) {
            xmlBuilder.append(creditCard.toXmlString());
        }

        // Written as true or false, whether or not a card is attached.
        xmlBuilder.append(XmlUtils.createElement("StoreCard", Boolean.toString(isStoreCard())));
        xmlBuilder.append(XmlUtils.createElement("Cvv", getCvv()));
        xmlBuilder.append(XmlUtils.createElement("Workflow", Integer.toString(workflow.ordinal())));

        if (transactionType != -1) {
            xmlBuilder.append(XmlUtils.createElement("TransactionType", Integer.toString(getTransactionType())));
        }

        xmlBuilder.append(XmlUtils.closeTag("PaymentRequest"));
        return xmlBuilder.toString();
    }

    public boolean isStoreCard() {
        return storeCard;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAppointmentContactId(String appointmentContactId) {
        this.appointmentContactId = appointmentContactId;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }

    public void setWorkflow(BillPaymentRequest.PaymentWorkflow workflow) {
        this.workflow = workflow;
    }
}
