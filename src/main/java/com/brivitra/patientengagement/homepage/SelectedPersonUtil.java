/*
 * Persists and restores which of the user's persons is selected, storing the person's identifier
 * under the user's identifier through an optional component API.
 */
package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public final class SelectedPersonUtil {

    /**
     * Returns the person whose identifier equals the stored one; null when the component is
     * missing, nothing is stored, or the stored id matches none of the user's persons.
     */
    public static IPEPerson getSelectedPerson(UserContext context) {
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI != null) {
            String selectedPersonId = myChartRefAPI.getMyChartRefLink(context.getUser().getIdentifier());
            if (!StringUtils.isBlank(selectedPersonId)) {
                for (IPEPerson person: context.getPersons()) {
                    if (person.getIdentifier().equals(selectedPersonId)) {
                        return person;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when the component is absent; a null person throws because its identifier is
     * read before storing.
     */
    public static void setSelectedPerson(UserContext context, IPEPerson person) {
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI != null) {
            myChartRefAPI.storeMyChartRefCredentials(context.getUser().getIdentifier(), person.getIdentifier());
        }
    }
}
