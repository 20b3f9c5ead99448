/*
 * Supplies the per-allergy text and flags that the shared health-summary adapter draws in each
 * cell. The allergy name is the title, and the joined reactions are the note. The source
 * organization or organizations form the subtitle, and the flagged state sets the highlight.
 * Inline education is bound only when the hosting context is both a component host and a fragment
 * activity.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * Adapter for the Allergy list of values.
 *
 */
public class AllergyListAdapter extends HealthSummaryAdapter<Allergy> {

    public AllergyListAdapter(Context context, List<Allergy> items) {
        super(context, items);
    }

    @Override
    protected String getSubtitle(Allergy item) {
        // Exactly one source shows that organization's name. Any other count, zero included, is
        // formatted into the multiple-organizations string; for example, 3 organizations fills the
        // string with "3".
        if (item.getOrganizations().size() == 1) {
            return item.getOrganizations().get(0).getOrganizationName();
        }

        return String.format(context.getString(R.string.wp_community_datasource_multiple_organization),
                String.valueOf(item.getOrganizations().size()));
    }

    @Override
    protected List<OrganizationInfo> getOrganizations(Allergy item) {
        return item.getOrganizations();
    }

    @Override
    protected int getBadgeCount(Allergy item) {
        return item.getType().iconResource();
    }

    @Override
    protected void bindCell(Allergy item, HealthSummaryViewHolder hsHolder) {
        // Both casts below rely on these two checks, so a context that is only one of the two
        // types gets no inline education.
        if (getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
            hsHolder.bindInlineEducation(item.getInlineEducation(), getPatientContext(),
                    (IComponentHost)getContext(), (FragmentActivity)getContext());
        }
    }

    @Override
    protected boolean isHighlighted(Allergy item) {
        return item.isFlagged();
    }

    @Override
    protected String getTitle(Allergy item) {
        return item.getName();
    }

    @Override
    protected String getNoteText(Allergy item) {
        String subTitle = "";
        if (item.getReactions().size() > 0) {
            StringBuilder reactionsBuilder = new StringBuilder();
            // A separator follows every reaction but the last, so ["hives", "rash"] becomes
            // "hives", separator, "rash". With no reactions the loop is skipped and the empty
            // string is returned.
            for (int index = 0; index < item.getReactions().size(); index++) {
                reactionsBuilder.append(item.getReactions().get(index));
                if (index < item.getReactions().size() - 1) {
                    reactionsBuilder.append(CustomStrings.lookupString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
                }
            }
            subTitle = reactionsBuilder.toString();
        }
        return subTitle;
    }
}
