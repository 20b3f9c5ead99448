/*
 * Fills in the health-issue details that HealthSummaryAdapter's onBindViewHolder asks for. The
 * title is the issue name, the note is a "noted" date line and the subtitle names the source
 * organizations. Flagged issues are highlighted, and inline education is bound when the hosting
 * context allows it.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class HealthIssueAdapter extends HealthSummaryAdapter<HealthIssue>
{

    public HealthIssueAdapter(Context context, List<HealthIssue> healthIssues)
    {
        super(context, healthIssues);
    }

    @Override
    protected String getSubtitle(HealthIssue healthIssue)
    {
        // Exactly one organization shows its name. Any other count, zero included, uses the
        // "multiple" format string; three organizations, for example, fill it with "3".
        if (healthIssue.getOrganizations().size() == 1)
        {
            return healthIssue.getOrganizations().get(0).getOrganizationName();
        }
        return String.format(getContext().getString(R.string.wp_community_datasource_multiple_organization),
                String.valueOf(healthIssue.getOrganizations().size()));
    }

    @Override
    protected List<OrganizationInfo> getOrganizations(HealthIssue healthIssue) {return healthIssue.getOrganizations();}

    @Override
    protected String getNoteText(HealthIssue healthIssue)
    {
        String dateLabel = "";
        // A null date yields an empty note instead of a label with no date in it.
        if (healthIssue.getDate() != null) {
            String date = DateUtil.formatDate(getContext(), healthIssue.getDate());
            dateLabel = getContext().getResources().getString(R.string.wp_healthissues_notedlabel, date);
        }
        return dateLabel;
    }

    @Override
    protected String getTitle(HealthIssue healthIssue)
    {
        return healthIssue.getName();
    }

    @Override
    protected void bindCell(final HealthIssue healthIssue, final HealthSummaryViewHolder viewHolder)
    {
        // Inline education needs the context to be both an IComponentHost and a FragmentActivity.
        // Otherwise the cell keeps only the base bindings.
        if (getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
            // Called before getInlineEducation, so whatever code it selects is in place when the
            // education is read.
            healthIssue.selectPrimaryCode();
            viewHolder.bindInlineEducation(healthIssue.getInlineEducation(), getPatientContext(),
                    (IComponentHost) getContext(),
                    (FragmentActivity)getContext());
        }
    }

    @Override
    protected boolean isHighlighted(HealthIssue healthIssue)
    {
        return healthIssue.isFlagged();
    }
}
