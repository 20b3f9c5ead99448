/*
 * Loads immunizations and, when the session allows, screenings in two independent requests, then
 * shows them together in one list. Each callback sets its own loaded flag and calls
 * populateWhenLoaded, which builds the list only when both flags are true, whichever reply arrives
 * last. A failed request still counts as loaded, so the list appears with whatever data is held.
 * If the view exists, a snackbar reports the error.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.ArrayList;
import java.util.List;

public class HealthSummaryFragment extends HealthSummaryListFragment<HealthSummaryItem> {
  /**
   * The setters are called only on success, so each list holds the latest successful result. It is
   * null before any success, and a failed request leaves the previous value in place.
   */
  private List<Immunization> immunizations;
  private List<Screening> screenings;
  private boolean screeningsLoaded = false;
  private boolean immunizationsLoaded = false;

  /**
   * Screenings come first, then immunizations. For example, two screenings and no immunizations
   * give three rows, the last being the placeholder that shows the notice.
   */
  private void populateWhenLoaded() {
    if (immunizationsLoaded && screeningsLoaded) {
      List<HealthSummaryItem> healthSummaryItems = new ArrayList<>();
      if (getScreenings() != null) {
        healthSummaryItems.addAll(getScreenings());
      }
      if (getImmunizations() != null) {
        healthSummaryItems.addAll(getImmunizations());
      }
      if (hasOnlyScreenings()) {
        healthSummaryItems.add(new NoImmunizationsItem());
      }
      setItems(healthSummaryItems);
      setItemClass(HealthSummaryItem.class);
      super.updateView();
    }
  }

  /**
   * True only when there is at least one screening and the immunization list is null or empty.
   */
  private boolean hasOnlyScreenings() {
    return getScreenings() != null && getScreenings().size() != 0 &&
            (getImmunizations() == null || getImmunizations().size() == 0);
  }

  final List<Immunization> getImmunizations() { return immunizations; }
  final List<Screening> getScreenings() { return screenings; }

  final void setImmunizations(List<Immunization> immunizations) { this.immunizations = immunizations; }
  final void setScreenings(List<Screening> screenings) { this.screenings = screenings; }

  @Override
  int getEmptyMessageResId() {
    return R.string.wp_immunizations_empty;
  }

  @Override
  void loadData() {
    // Reset before fetching so that populateWhenLoaded waits for this round's screening reply.
    screeningsLoaded = false;
    boolean isMobileOptimizedJumpAvailable = WebLoginTokens.isMobileOptimizedJumpAvailable(Session.isProxyLoggedIn());
    boolean hasScreenings2019Feature = Session.hasFeature2019(AuthenticateResponse.Available2019Features.SCREENINGS);
    // Screenings are requested only when both checks pass. Otherwise they are marked loaded at
    // once, and only the immunization reply gates the list.
    if (isMobileOptimizedJumpAvailable && hasScreenings2019Feature) {
      HealthSummaryApi.fetchScreenings(new HealthSummaryApi.ScreeningCallback() {
        @Override
        public void onError(WebServiceFailedException ex) {
          // The flag is set before populating so that an error still lets the list render with the
          // data held.
          screeningsLoaded = true;
          populateWhenLoaded();
          // The fragment may have no view when the reply arrives; the snackbar is skipped then.
          View v = getView();
          if (v != null) {
            ThemeUiUtil.showServerErrorSnackbar(v);
          }
        }

        @Override
        public void onSuccess(List<Screening> screenings) {
          screeningsLoaded = true;
          setScreenings(screenings);
          populateWhenLoaded();
        }
      });
    } else {
      screeningsLoaded = true;
    }

    immunizationsLoaded = false;
    HealthSummaryApi.fetchImmunizations(new HealthSummaryApi.ImmunizationCallback() {
      @Override
      public void onError(ServerResponse error) {
        immunizationsLoaded = true;
        populateWhenLoaded();
        View v = getView();
        if (v != null) {
          ThemeUiUtil.showServerErrorSnackbar(v);
        }
      }

      @Override
      public void onSuccess(List<Immunization> immunizations) {
        immunizationsLoaded = true;
        setImmunizations(immunizations);
        populateWhenLoaded();
      }
    });
  }

  @Override
  HealthSummaryAdapter<HealthSummaryItem> createAdapter() {
    return new HealthSummaryAdapter2(getContext(), getItems());
  }
}
