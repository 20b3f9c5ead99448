package epic.mychart.android.library.healthsummary;

/**
 * Common supertype so screenings, immunizations and the placeholder can share one adapter list.
 */
public abstract class HealthSummaryItem {
  // N.B.: base class for adapter items, Screenings and Immunizations
}
