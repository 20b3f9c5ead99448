package epic.mychart.android.library.idletimer;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;

/**
 * Refreshes the session ticket.
 */
final class TicketUpdater
{
    /**
     * Performs an asynchronous call to refresh a ticket.
     *
     * @param callback The callback to be notified of completion.
     */
    static void updateTicket(final SessionIdleTimer.TicketCallback callback)
    {
        CustomAsyncTask ticketUpdate = new CustomAsyncTask(new Callback<String>()
        {
            @Override
            public void onResponse(final String result)
            {
                if (callback != null)
                {
                    // Both the success and error paths call back, so callbackPending is cleared
                    // and further updates can be requested.
                    callback.onComplete();
                }
            }

            @Override
            public void onError(ServerResponse errorResponse)
            {
                if (callback != null)
                {
                    callback.onComplete();
                }
            }
        });

        // If the 2018 logout feature is available, use the 2018 service. Otherwise, use the 2010 service.
        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT)) {
            ticketUpdate.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
            ticketUpdate.getWithTimeout("UpdateTicket", Session.getLocalUserIndex());
        } else {
            ticketUpdate.setNamespace(CustomAsyncTask.Namespace.MyChart_2010_Service);
            ticketUpdate.getWithTimeout("updateTicket", -1);
        }
    }
}
