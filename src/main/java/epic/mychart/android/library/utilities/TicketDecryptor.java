package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

/**
 * Helper class for processing a ticket string based on its encryption method.
 */
public final class TicketDecryptor {
    /**
     * Processes the given ticket string based on the passed TicketEncryptionMethod.
     *
     * @param encryptedTicket The ticket to process.
     * @param ticketEncryptionMethod How the ticket was encrypted
     * @return The processed ticket string, or the input string if the method is null or not recognized.
     */
    public static String decryptTicket(String encryptedTicket, AuthenticateResponse.TicketEncryptionMethod ticketEncryptionMethod) {
        // A null method returns the ticket unchanged. Only AES128_ENCRYPTION transforms it; any
        // other value also passes through.
        if (ticketEncryptionMethod == null) {
            return encryptedTicket;
        }
        switch (ticketEncryptionMethod) {
            case AES128_ENCRYPTION:
                return EncryptionUtil.encryptWithKeyBytes(encryptedTicket, EncryptionUtil.keyMaterial);
        }
        return encryptedTicket;
    }
}
