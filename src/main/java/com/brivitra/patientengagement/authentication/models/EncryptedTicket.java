/*
 * Holds a ticket with its encryption method. With AES128, the ticket is stored encrypted with
 * EncryptionUtil's key material, and getTicket returns the stored form as it is.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class EncryptedTicket {
    private String ticket;
    private AuthenticateResponse.TicketEncryptionMethod encryptionMethod;

    public EncryptedTicket(String ticket, AuthenticateResponse.TicketEncryptionMethod encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
        // A blank ticket is not stored, which leaves the ticket null until setTicket runs.
        if (!StringUtils.isBlank(ticket)) setTicket(ticket);
    }

    public AuthenticateResponse.TicketEncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String newTicket) {
        // Any other method, including null, keeps the ticket exactly as given.
        if (encryptionMethod == AuthenticateResponse.TicketEncryptionMethod.AES128_ENCRYPTION) {
            ticket = EncryptionUtil.encryptWithKeyBytes(newTicket, EncryptionUtil.keyMaterial);
        } else {
            ticket = newTicket;
        }
    }
}
