/*
 * Declares the one request that loads a patient's screenings. ScreeningsServiceProvider supplies
 * the implementation, which returns a configured web request typed to ScreeningsResponse.
 */
package epic.mychart.android.library.screenings;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.healthsummary.ScreeningsResponse;

/**
 * Defines a service that provides screenings data.
 */
public interface ScreeningsService {
    @WebRequest
    IWebService<ScreeningsResponse> fetchScreenings(@Context PatientContext patientContext);
}
