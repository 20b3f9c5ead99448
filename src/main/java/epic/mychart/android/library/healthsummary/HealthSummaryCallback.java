/*
 * Listener with a single no-argument notification for health summary updates.
 */
package epic.mychart.android.library.healthsummary;

public interface HealthSummaryCallback {
  void onUpdate();
}
