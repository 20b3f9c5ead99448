package epic.mychart.android.library.api.shared;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * A person of the public API: the signed-in user or a patient whose record the user can see.
 */
public interface IWPPerson extends IPEPerson {
}
