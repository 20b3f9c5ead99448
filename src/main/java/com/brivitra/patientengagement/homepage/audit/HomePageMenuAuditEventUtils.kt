/*
 * Collects menu audit events in a shared in-memory batch and sends that batch to the audit web
 * service. logEvent stamps the current patient index onto an event and queues it, and
 * flushMenuAuditLogs sends whatever is queued. Both paths go through one synchronized method, and
 * nothing is queued or sent unless the user has been allowed home-page access.
 */
package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.session.IPEPatientIndex

object HomePageMenuAuditEventUtils {

    private const val sDeviceSource: String = "MyChart Android"
    private const val sMaxAuditEventBatchSize: Int = 10
    private val _auditedEvents = ArrayList<HomePageMenuAuditEvent>()

    init {
        _auditedEvents.clear()
    }

    @Synchronized
    private fun logAndSubmitEvents(logEvent: HomePageMenuAuditEvent?, forceSubmit: Boolean = false) {
        if (!shouldAuditHomePageMenuEvents()) return
        val applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java) ?: return
        val sFullEventBatch = _auditedEvents
        logEvent?.let {
            sFullEventBatch.add(it)
        }
        if (sFullEventBatch.size >= sMaxAuditEventBatchSize
            || (logEvent != null && logEvent.isTerminatingAction()) || (forceSubmit && sFullEventBatch.size > 0)) {

            applicationComponentAPI.getPatientContext()?.let {
                GeneratedHomePageMenuAuditWebServiceAPI.getApi().auditMenuActions(applicationComponentAPI.getUserContext(), sDeviceSource, sFullEventBatch.toTypedArray()).run()
            }
            sFullEventBatch.clear()
        }
    }

    /**
     * Returns false when either component API is unavailable.
     */
    private fun shouldAuditHomePageMenuEvents(): Boolean {
        val homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
        if (homePageComponentAPI != null) {
            val applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            if (applicationComponentAPI != null) {
                return homePageComponentAPI.checkHomePageAccess(applicationComponentAPI.getUserContext()) == ComponentAccessResult.ACCESS_ALLOWED
            }
        }
        return false
    }

    fun flushMenuAuditLogs() {
        logAndSubmitEvents(null, true)
    }

    fun logEvent(logEvent: HomePageMenuAuditEvent) {
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.let { applicationAPI ->
            val patient = applicationAPI.getPatientContext()?.patient
            // A patient that doesn't expose an index is recorded as 0.
            logEvent._patientIndex = (patient as? IPEPatientIndex)?.patientIndex ?: 0
            logAndSubmitEvents(logEvent)
        }
    }
}
