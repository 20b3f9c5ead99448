/*
 * Gson target for a screenings reply; the JSON key Screenings fills the list, which stays null
 * when the key is absent.
 */
package epic.mychart.android.library.healthsummary;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScreeningsResponse {
  @SerializedName("Screenings")
  private List<Screening> screenings;

  public List<Screening> getScreenings() {
    return screenings;
  }
}
