/*
 * Batches page status changes for an encounter and sends them to the education service, keyed by
 * element key with the status code as value. A code moves from pending to in-flight when sent,
 * then to saved on success; on failure it returns to pending unless a newer code is already
 * waiting. Queued codes equal to what is in flight or saved are dropped. Flushes run five seconds
 * after the last queue call on a Timer, at once when more than 20 codes are pending, and from the
 * fragment's pause and detach; the send itself is posted to the main looper.
 */
package com.brivitra.patientengagement.education.book;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationProvider;
import com.brivitra.patientengagement.education.EducationService;
import com.brivitra.patientengagement.education.model.EducationElement;
import com.brivitra.patientengagement.education.model.TitleStatusUpdate;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// The purpose of this is to consolodate rapid fire requests to update statuses and
// cache what has already been successfully updated so we wouldn't send perfect duplicates.
class EducationStatusSyncer
{
    private final EncounterContext encounterContext;
    /**
     * Element key to status code waiting to be sent; each key keeps only its latest code.
     */
    private Map<String, String> pendingStatuses = new HashMap<>();
    /**
     * Codes in the current request; while non-empty, new flushes wait.
     */
    private Map<String, String> inFlightStatuses = new HashMap<>();

    /**
     * Codes the service has accepted, used to skip resending an identical status.
     */
    private Map<String, String> savedStatuses = new HashMap<>();
    /**
     * The single outstanding delayed flush, or null.
     */
    private TimerTask pendingFlush;
    private Timer timer = new Timer();
    EducationStatusSyncer(EncounterContext encounterContext)
    {
        this.encounterContext = encounterContext;
    }

    /**
     * Starts a send unless one is outstanding or nothing is pending. While a request is in flight,
     * a forced flush reschedules itself five seconds later and a normal flush just returns,
     * leaving the codes pending. Cancelling first lets an immediate flush replace any delayed one.
     */
    private synchronized void flushStatuses(final boolean forceSend)
    {
        cancelScheduledFlush();
        if (!inFlightStatuses.isEmpty())
        {
            // these items are already in line, so we will just hold for a moment and then check again
            if (forceSend)
            {
                scheduleFlush();
            }
            return;
        }
        if (pendingStatuses.isEmpty())
        {
            return;
        }

        // The send is posted to the main looper because this method also runs on the Timer thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sendStatuses(forceSend);
            }
        });
    }

    private synchronized void sendStatuses(final boolean forceSend)
    {
        // If there is no encounter, nothing is sent and the codes stay pending for a later flush.
        if (this.encounterContext.getEncounter() == null)
        {
            return;
        }
        // Puts all pending codes into one request: pending {A: c1, B: c2} becomes two updates and
        // the same two in-flight entries.
        List<TitleStatusUpdate> titleStatusUpdates = new ArrayList<>();
        for(Map.Entry<String, String> item : pendingStatuses.entrySet())
        {
            titleStatusUpdates.add(new TitleStatusUpdate(item.getKey(), item.getValue()));
            inFlightStatuses.put(item.getKey(), item.getValue());
        }

        // Pending codes move to in-flight before the request is sent.
        pendingStatuses.clear();
        EducationService provider = EducationProvider.getInstance();
        IWebService<Void> updateStatus = provider.updateEducationStatuses(titleStatusUpdates, this.encounterContext, this.encounterContext.getEncounter().getIdentifier(), this.encounterContext.getEncounter().getUci());
        // On success every in-flight code becomes saved, so queueing the same status again is
        // dropped.
        updateStatus.setCompleteListener(new OnWebServiceCompleteListener<Void>()
        {
            @Override
            public void onWebServiceComplete(Void aVoid)
            {
                for(Map.Entry<String, String> item : inFlightStatuses.entrySet())
                {
                    savedStatuses.put(item.getKey(), item.getValue());
                }
                inFlightStatuses.clear();
            }
        });
        updateStatus.setErrorListener(new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException ex)
            {
                // put the failures back into the pending list unless a newer status is already pending
                for(Map.Entry<String, String> item : inFlightStatuses.entrySet())
                {
                    // For example, if A was sent as c1 and A: c2 was queued meanwhile, c2 is kept
                    // and c1 discarded.
                    if(!pendingStatuses.containsKey(item.getKey()))
                    {
                        pendingStatuses.put(item.getKey(), item.getValue());
                    }
                }
                inFlightStatuses.clear();
                if (forceSend)
                {
                    // retry later when sending was forced
                    scheduleFlush();
                }
            }
        });
        updateStatus.run();
    }

    /**
     * Keeps at most one delayed flush: any earlier task is cancelled and a new one runs a
     * non-forced flush after 5000 ms.
     */
    private void scheduleFlush()
    {
        cancelScheduledFlush();
        pendingFlush = new TimerTask()
        {
            @Override public void run()
            {
                flushStatuses(false);
            }
        };

        timer.schedule(pendingFlush, 5000);
    }

    private void cancelScheduledFlush()
    {
        if (pendingFlush != null)
        {
            pendingFlush.cancel();
            pendingFlush = null;
        }
    }

    /**
     * Sends pending codes without rescheduling if a request is outstanding.
     */
    void flushPending()
    {
        flushStatuses(false);
    }

    /**
     * Sends pending codes and, if a request is outstanding, tries once more five seconds later.
     */
    void flushNow()
    {
        flushStatuses(true);
    }


    /**
     * Compares the new code with the in-flight value first and the saved value second, ignoring
     * case: a differing code becomes pending, an identical one cancels any pending change for that
     * element. Elements never sent are always made pending. The 21st pending element forces a
     * flush; otherwise the delay restarts, so steady updates keep postponing the send.
     */
    void queueStatus(EducationStatusEnum newStatus, EducationElement element)
    {
        String epcicStatusCode = EducationStatusEnum.getStatusCode(newStatus);
        if (inFlightStatuses.containsKey(element.getElementKey()))
        {
            if (!inFlightStatuses.get(element.getElementKey()).equalsIgnoreCase(epcicStatusCode))
            {
                pendingStatuses.put(element.getElementKey(), epcicStatusCode);
            } else {
                pendingStatuses.remove(element.getElementKey());
            }
        }
        else if (savedStatuses.containsKey(element.getElementKey()))
        {
            if (!savedStatuses.get(element.getElementKey()).equalsIgnoreCase(epcicStatusCode))
            {
                pendingStatuses.put(element.getElementKey(), epcicStatusCode);
            } else {
                pendingStatuses.remove(element.getElementKey());
            }
        } else {
            pendingStatuses.put(element.getElementKey(), epcicStatusCode);
        }

        if (pendingStatuses.size() > 20)
        {
            flushStatuses(true);
        } else {
            scheduleFlush();
        }
    }
}
