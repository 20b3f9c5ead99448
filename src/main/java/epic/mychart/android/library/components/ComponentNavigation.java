package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.NavigationType;

/**
 * How a component host (ComponentActivity, or ComponentHostFragment inside a host app's screen)
 * follows a component's navigation.
 */
final class ComponentNavigation {

    /** Shows a fragment in the host's frame, on the back stack or not. */
    interface FragmentShower {
        void showFragment(Fragment fragment, boolean stack);
    }

    private ComponentNavigation() {
    }

    /**
     * Drill-downs go on the host's back stack, replacements take the shown fragment's place, new
     * workflows open in a ComponentActivity of their own and alerts show as dialogs; other types
     * are left alone.
     */
    static void navigate(Fragment fragment, NavigationType navigationType, FragmentShower shower,
                         Context context, FragmentManager dialogManager) {
        if (fragment == null) {
            return;
        }
        switch (navigationType) {
            case DRILLDOWN:
                shower.showFragment(fragment, true);
                break;
            case REPLACEMENT:
                shower.showFragment(fragment, false);
                break;
            case NEW_WORKFLOW:
                Intent intent = ComponentActivity.createIntent(context, fragment);
                if (intent != null) {
                    context.startActivity(intent);
                }
                break;
            case ALERT:
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(dialogManager, null);
                }
                break;
            default:
                break;
        }
    }
}
