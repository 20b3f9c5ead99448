/*
 * Holder for the notice row; it adds nothing to the base view lookups.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

public class NoImmunizationsViewHolder extends HealthSummaryViewHolder {
  public NoImmunizationsViewHolder(View view) {
    super(view);
  }
}
