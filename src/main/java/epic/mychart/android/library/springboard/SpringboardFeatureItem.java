/*
 * Springboard button backed by a BaseFeatureType, with the badge number computed from the
 * badge-count map when the item is built. Taps resolve to an Intent through buildIntent, which
 * picks between a component intent and an explicit activity intent.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.utilities.Session;

import java.util.Map;

public class SpringboardFeatureItem extends BaseSpringboardItem {
    private final BaseFeatureType feature;

    /**
     * The feature turns the badge-count map into this item's badge number, and that number is
     * handed to the base class.
     */
    SpringboardFeatureItem(@NonNull String title, @NonNull BaseFeatureType feature, Map<String, Integer> badgeCounts) {
        super(title, feature.makeBadgeNum(badgeCounts));
        this.feature = feature;
    }

    public static Intent createIntent(Context context, BaseFeatureType feature) {
        return buildIntent(context, feature, null);
    }

    /**
     * Component features first ask for an intent scoped to orgId. If that returns null, they fall
     * back to the overload without an org, using the current server, user and patient access.
     */
    public static Intent buildIntent(Context context, BaseFeatureType feature, String orgId) {
        if (feature.isComponentFeature()) {
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            Intent intent = feature.getComponentIntent(context, patientContext, orgId);
            if (intent != null) {
                return intent;
            }
            return feature.getComponentIntent(context, patientContext);
        } else {
            // Other features get an explicit intent for their activity class, which the feature
            // can then alter through modifyIntent.
            Intent intent = new Intent(context, feature.getActivityClass());
            feature.modifyIntent(intent, context);
            return intent;
        }
    }

    @Override
    public @Nullable Intent createIntent(Context context) {
        return createIntent(context, feature);
    }

    @Override
    public Drawable getIcon(Context context) {
        return feature.getIcon(context);
    }

    /* package */ BaseFeatureType getFeatureType() {
        return feature;
    }
}
