package epic.mychart.android.library.healthsummary;

/**
 * Carries no data; its type alone selects the notice layout.
 */
public class NoImmunizationsItem extends HealthSummaryItem {
  // Placeholder item shown when there are screenings but no immunizations
}
