/*
 * Holds the views of one health summary row and fills them from values the adapter computes. The
 * constructor looks up every view once. Most bind methods set visibility in both of their
 * branches, which matters because holders are recycled between rows. Subclasses reuse these
 * lookups against their own layouts.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.List;

public class HealthSummaryViewHolder extends RecyclerView.ViewHolder {
  private View titleContainer;
  private TextView titleView;
  private TextView subtitleView;
  private TextView externalDataText;
  private ImageView healthSummaryIcon;
  private ImageView externalDataIcon;
  public InlineEducationView inlineEducationView;

  /**
   * findViewById returns null for any id the inflated layout lacks. Only healthSummaryIcon is
   * checked for null before use, so the other bind methods need a layout that holds their views.
   */
  public HealthSummaryViewHolder(View view) {
    super(view);
    titleContainer = view.findViewById(R.id.wp_title_container);
    titleView = view.findViewById(R.id.wp_title_view);
    subtitleView = view.findViewById(R.id.wp_subtitle_view);
    healthSummaryIcon = view.findViewById(R.id.wp_health_summary_icon);
    externalDataIcon = view.findViewById(R.id.wp_external_data_icon);
    externalDataText = view.findViewById(R.id.wp_external_data_text);
    inlineEducationView = view.findViewById(R.id.wp_inline_ed);
  }

  public void bindTitleAndSubtitle(String title, String subtitle){
    titleView.setText(title);
    subtitleView.setText(subtitle);
    // An empty subtitle is hidden with GONE, so the row collapses rather than leaving a blank
    // line.
    if(!StringUtilities.isEmpty(subtitle)) {
      subtitleView.setVisibility(View.VISIBLE);
    } else {
      subtitleView.setVisibility(View.GONE);
    }
  }

  public void bindExternalData(String title, boolean isHighlighted, List<OrganizationInfo> organizations, String sectionTitle, Context context){
    if(isHighlighted) {
      // The title fills the placeholder of the "from" string. The dialog's heading comes
      // separately from sectionTitle.
      externalDataText.setText(String.format(context.getString(R.string.wp_community_datasource_from), title));
      externalDataText.setVisibility(View.VISIBLE);
      externalDataIcon.setImageResource(R.drawable.wp_external_data);
      externalDataIcon.setVisibility(View.VISIBLE);
      externalDataIcon.setContentDescription(context.getString(R.string.wp_community_outside_organization_label));
      // The icon and the text open the same dialog. The cast requires the context to be a
      // FragmentActivity, or the tap throws a ClassCastException.
      externalDataIcon.setOnClickListener((View v) -> CommunityDataSourceDialogFragment.newInstanceWithDedup(organizations, sectionTitle, true).show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup"));
      externalDataText.setOnClickListener((View v) -> CommunityDataSourceDialogFragment.newInstanceWithDedup(organizations, sectionTitle, true).show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup"));
    } else {
      externalDataIcon.setContentDescription("");
      externalDataText.setVisibility(View.GONE);
      externalDataIcon.setVisibility(View.GONE);
    }
  }

  /**
   * A nonzero count is passed straight to setImageResource, and zero hides the icon. Without
   * provider photos in the session, or without the icon view in the layout, nothing changes.
   */
  public void bindHealthSummaryIcon(int count){
    if (Session.hasProviderPhotos()) {
      if (healthSummaryIcon != null) {
        if (count != 0) {
          healthSummaryIcon.setImageResource(count);
          healthSummaryIcon.setVisibility(View.VISIBLE);
        } else {
          healthSummaryIcon.setVisibility(View.GONE);
        }
      }
    }
  }

  public void bindInlineEducation(IInlineEducationSource inlineEducationSource, PatientContext patientContext, IComponentHost componentHost, FragmentActivity fragmentActivity) {
    // Clears any listener left from the row this holder last showed, so the title is tappable only
    // if the binding below succeeds.
    titleContainer.setOnClickListener(null);
    titleContainer.setClickable(false);
    if (inlineEducationSource.isAvailable()) {
      // bindToActivity reports success. Only then does tapping the title load the education and
      // the view become visible.
      if (inlineEducationView.bindToActivity(inlineEducationSource, componentHost, patientContext, null, fragmentActivity)) {
        titleContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            inlineEducationView.loadEducation();
          }
        });
        inlineEducationView.setVisibility(View.VISIBLE);
      } else {
        // Binding was unsuccessful
        inlineEducationView.setVisibility(View.GONE);
      }
    } else {
      inlineEducationView.setVisibility(View.GONE);
    }
  }
}
