/*
 * Binds a screening card: a title, an instructions line and an optional action button. Each is
 * chosen from the screening's type and status, and server-supplied text takes priority where it
 * exists. bind runs the three steps in order. The action button launches a web screening page with
 * the screening's type and template as parameters.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.screenings.WebScreeningsActivity;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class ScreeningViewHolder extends HealthSummaryViewHolder {
  private TextView screeningTitleView;
  private TextView screeningInstructionsView;
  private BottomButton screeningActionButton;

  public ScreeningViewHolder(View view) {
    super(view);
    screeningTitleView = view.findViewById(R.id.wp_title_screening);
    screeningInstructionsView = view.findViewById(R.id.wp_instructions_screening);
    screeningActionButton = view.findViewById(R.id.wp_screening_action_button);
  }

  /**
   * Only NotStarted and DocumentationRequired get button text. Every other status leaves the
   * button text empty.
   */
  private void bindActionButtonText(Screening screening, Context context) {
    String actionText = "";
    switch (screening.getStatus()) {
      case NotStarted:
        actionText = context.getString(R.string.wp_screening_button_start);
        break;
      case DocumentationRequired:
        actionText = context.getString(R.string.wp_screening_button_docs_required);
        break;
      case DocumentationSubmitted:
      case FollowUpNeeded:
      case Completed:
      default:
    }
    screeningActionButton.setText(actionText);
  }

  /**
   * Non-empty server instructions win. Otherwise the text comes from type and status. For example,
   * an immunization screening in DocumentationSubmitted gets the immhx_3 string, while in
   * FollowUpNeeded it gets an empty string.
   */
  private void bindInstructions(Screening screening, Context context) {
    String instructions = "";
    if(!StringUtilities.isEmpty(screening.getInstructions())) {
      instructions = screening.getInstructions();
    }
    else if(screening.getType() == Screening.ScreeningType.Immunizations) { // immunization
      switch (screening.getStatus()) {
        case NotStarted:
          instructions = context.getString(R.string.wp_screening_instructions_immhx_1);
          break;
        case DocumentationSubmitted:
          instructions = context.getString(R.string.wp_screening_instructions_immhx_3);
          break;
        case DocumentationRequired:
        case FollowUpNeeded:
        case Completed:
        default:
      }
    } else { // TB
      switch (screening.getStatus()) {
        case NotStarted:
          instructions = context.getString(R.string.wp_screening_instructions_tb_1);
          break;
        case FollowUpNeeded:
          instructions = context.getString(R.string.wp_screening_instructions_tb_4);
          break;
        case Completed:
          instructions = context.getString(R.string.wp_screening_instructions_tb_5);
          break;
        case DocumentationRequired:
          instructions = context.getString(R.string.wp_screening_instructions_tb_2);
          break;
        case DocumentationSubmitted:
          instructions = context.getString(R.string.wp_screening_instructions_tb_3);
          break;
        default:
      }
    }
    screeningInstructionsView.setText(instructions);
  }

  private void bindTitle(Screening screening, Context context) {
    String title = "";
    // A non-empty display name is used as is. Otherwise the two known types get a local title, and
    // any other type stays empty.
    if(!StringUtilities.isEmpty(screening.getDisplayName())) {
      title = screening.getDisplayName();
    } else { // use our static local strings
      switch (screening.getType()) {
        case Immunizations:
          title = context.getString(R.string.wp_screening_title_immhx);
          break;
        case TB:
          title = context.getString(R.string.wp_screening_title_tb);
          break;
        default:
      }
    }
    screeningTitleView.setText(title);

    // The content description formats the chosen title with an empty second argument.
    screeningTitleView.setContentDescription(context.getString(R.string.wp_screening_accessibility_banner_summary, title, ""));
  }

  private void openScreeningWebPage(Screening screening, Context context) {
    // The context must be a HealthSummaryActivity, because the launch casts to it and starts the
    // page for a result with request code 1.
    Intent launchWebActivity = new Intent(context, WebScreeningsActivity.class);

    ArrayList<Parameter> parameterList = new ArrayList<>();
    // The type is sent as its numeric value, and the template parameter is added only when the
    // template id is non-empty.
    parameterList.add(new Parameter("type", Integer.toString(screening.getType().getValue())));
    String screeningTemplateId = screening.getTemplateId();

    if (!StringUtilities.isEmpty(screeningTemplateId)) {
      parameterList.add(new Parameter("template", screeningTemplateId));
    }
    launchWebActivity.putParcelableArrayListExtra("ExtraParameters", parameterList);

    ((HealthSummaryActivity)context).startActivityForResult(launchWebActivity, 1);
  }

  /**
   * Title, instructions and action are bound in that order on every bind, each overwriting what a
   * recycled holder last showed.
   */
  public void bind(Screening screening, Context context) {
    bindTitle(screening, context);
    bindInstructions(screening, context);
    bindAction(screening, context);
  }

  public void bindAction(Screening screening, Context context) {
    // The listener captures this screening and context, and rebinding replaces it. When no action
    // is required the button is only hidden, keeping its earlier text and listener.
    if(screening.isActionRequired()) {
      bindActionButtonText(screening, context);
      View.OnClickListener bottomButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openScreeningWebPage(screening, context);
        }
      };
      screeningActionButton.setOnClickListener(bottomButtonOnClickListener);
      screeningActionButton.setVisibility(View.VISIBLE);
    } else {
      screeningActionButton.setVisibility(View.GONE);
    }
  }
}
