/*
 * Resolves a login listener's context by preferring its fragment's context and otherwise falling
 * back to its fragment activity.
 */
package epic.mychart.android.library.api.authentication;

import android.content.Context;

public final class IWPOnLoginListenerDefaults {

    @Deprecated
    public static Context getContext(WPAPIAuthentication.IWPOnLoginListener instance) {
        if (instance.getFragment() != null) {
            return instance.getFragment().getContext();
        }

        // Reached only when no fragment is attached, so the result is whatever activity the
        // listener returns.
        return instance.getFragmentActivity();
    }

}
