/*
 * Adapts a mixed list of health summary items to recycler rows with three layouts. Immunizations
 * use the base class's row and are bound field by field. Screenings get a screening card bound by
 * ScreeningViewHolder. Any other entry, including a null slot or the placeholder that marks an
 * absent immunization list, gets the notice layout. getItemViewType picks the type,
 * onCreateViewHolder inflates to match it, and onBindViewHolder relies on that pairing when it
 * casts.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class HealthSummaryAdapter2 extends HealthSummaryAdapter<HealthSummaryItem> {

  public HealthSummaryAdapter2(Context context, List<HealthSummaryItem> items) {
    super(context, items);
  }

  /**
   * A null entry returns early. An entry that is neither an immunization nor a screening matches
   * no branch, so its row stays as inflated with nothing bound.
   */
  @Override
  public void onBindViewHolder(HealthSummaryViewHolder holder, int position) {
    HealthSummaryItem item = items.get(position);
    if (item == null) {
      return;
    }

    if (item instanceof Immunization) {
      Immunization immunizationItem = (Immunization)item;

      holder.bindTitleAndSubtitle(getTitle(immunizationItem), getSubtitle(immunizationItem));
      holder.bindHealthSummaryIcon(getBadgeCount(immunizationItem));
      // The external data line is filled from the base class's subtitle rather than this class's
      // date list. The overridden title becomes the section title of the organizations dialog.
      holder.bindExternalData(super.getSubtitle(immunizationItem), isHighlighted(immunizationItem), getOrganizations(immunizationItem), getTitle(immunizationItem), context);
      // Inline education is bound only when the context is both a component host and a fragment
      // activity. Otherwise that view keeps whatever state it was inflated or last bound with.
      if(getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
        holder.bindInlineEducation(immunizationItem.getInlineEducationSource(), getPatientContext(), (IComponentHost)getContext(), (FragmentActivity)getContext());
      }
    } else if (item instanceof Screening) {
      Screening screeningItem = (Screening)item;
      // The cast holds because getItemViewType returns 1 for every Screening, so
      // onCreateViewHolder built a ScreeningViewHolder for this position.
      ScreeningViewHolder screeningViewHolder = (ScreeningViewHolder)holder;
      screeningViewHolder.bind(screeningItem, context);
    }
  }

  @Override
  public HealthSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 0:
        return super.onCreateViewHolder(parent, viewType);
      case 1:
        View screeningView = LayoutInflater.from(context).inflate(R.layout.wp_hsu_screening, parent, false);
        return new ScreeningViewHolder(screeningView);
      // Type 2 and any unknown type fall through to the notice layout, so every view type gets a
      // holder.
      default:
        View unrecognizedItemView = LayoutInflater.from(context).inflate(R.layout.wp_hsu_no_immunizations_notice, parent, false);
        return new NoImmunizationsViewHolder(unrecognizedItemView);
    }
  }

  /**
   * The second line of an immunization row is its list of dates, the same text as the subtitle.
   */
  @Override
  protected String getNoteText(HealthSummaryItem item) {
    return getSubtitle(item);
  }

  @Override
  protected String getSubtitle(HealthSummaryItem item) {
    // Returns the formatted dates joined by the primary list separator. It returns an empty string
    // for null, for a non-immunization item, or for an immunization with no dates.
    String subtitle = "";
    if (item != null) {

      if(item instanceof Immunization) {
        Immunization immunizationItem = (Immunization) item;

        if (immunizationItem.getDates().size() > 0) {
          StringBuilder formattedDateString = new StringBuilder();
          formattedDateString.append(DateUtil.formatDate(context, immunizationItem.getDates().get(0)));

          // The first date is appended before the loop so that a separator goes only between
          // entries. For example, three dates give date0, separator, date1, separator, date2.
          for (int i = 1; i < immunizationItem.getDates().size(); i++) {
            formattedDateString.append(CustomStrings.lookupString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
            formattedDateString.append(DateUtil.formatDate(context, immunizationItem.getDates().get(i)));
          }
          subtitle = formattedDateString.toString();
        }
      }
    }
    return subtitle;
  }

  @Override
  protected String getTitle(HealthSummaryItem item) {

    // Only immunizations get a title here; every other item, and null, gives an empty string.
    String title = "";
    if (item != null) {

      if(item instanceof Immunization) {
        Immunization immunizationItem = (Immunization) item;
        title = immunizationItem.getName();
      }
    }
    return title;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * These values must match the cases in onCreateViewHolder: 0 is an immunization, 1 is a
   * screening, and 2 is everything else.
   */
  @Override
  public int getItemViewType(int position) {
    HealthSummaryItem item = items.get(position);

    if (item != null) {
      if (item instanceof Immunization) {
        return 0;
      }
      if (item instanceof Screening) {
        return 1;
      }
    }
    // Null entries and placeholder items such as NoImmunizationsItem land here and show the
    // notice.
    return 2;
  }
}
