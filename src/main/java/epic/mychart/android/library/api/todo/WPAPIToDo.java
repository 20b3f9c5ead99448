/*
 * Decides whether the To Do feature can be opened for the current session and builds an intent
 * that shows it. accessResultForToDo resolves a patient context from the session's server, user
 * and patient access, requires a login and a non-null context, looks up the To Do component API,
 * and maps that component's own access check onto WPAccessResult. makeToDoIntent runs that check
 * first, then asks the same component API for its detail fragment and wraps it in a
 * ComponentActivity intent, returning null when access is denied.
 */
package epic.mychart.android.library.api.todo;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

public final class WPAPIToDo {
    private WPAPIToDo() { }

    /**
     * @return The result for accessing To Do related activities.
     */
    @Deprecated
    public static WPAccessResult accessResultForToDo() {
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(),
                Session.getUser(), Session.getCurrentPatientAccess());

        // A null patient context is reported the same way as being logged out.
        if (!SessionUtil.isLoggedIn() || context == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // A null API means the To Do component is absent from the client, a case reported apart
        // from server or security gaps.
        IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (api == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        ComponentAccessResult checkStatus = api.checkToDoSetupAccess(context);

        if (checkStatus == ComponentAccessResult.NOT_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (checkStatus == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (checkStatus == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // Any status besides the three mapped above, null included, falls through to access
        // allowed.
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @return An {@link Intent} which will display the To Do list when launched, if the user has access.
     */
    @Deprecated
    public static Intent makeToDoIntent(Context context) {
        if (accessResultForToDo() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // The API is fetched again here, so this null check still guards a lookup that returns
        // null.
        if (api != null) {
            return ComponentActivity.createIntent(context, api.getToDoDetailFragment(ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()), context, false));
        }
        return null;
    }
}
