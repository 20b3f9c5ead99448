// Stand-in for Google Pay's PaymentsClient: with no Google Pay here, every device answers that
// it is not ready to pay.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    PaymentsClient() {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // Always false, whatever the request; the real client asks Google Play services.
        return Tasks.forResult(Boolean.FALSE);
    }
}
