/*
 * Web view fragment manager that sends a local broadcast asking listeners to refresh whenever a
 * managed fragment stops, then runs the base stop handling.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WebViewRefreshManager extends MyChartWebViewFragmentManager {
  @Override
  public void onFragmentStop(MyChartWebViewFragment fragment) {
    sendRefreshBroadcast(fragment);
    super.onFragmentStop(fragment);
  }


  /**
   * Send a broadcast to let others know that they need to refresh
   * @param fragment The fragment stopping
   */
  private void sendRefreshBroadcast(MyChartWebViewFragment fragment){
    // A fragment detached from its context returns null here, and no broadcast is sent then.
    if (fragment.getContext() != null) {
      Intent refreshintent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
      LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(refreshintent);
    }
  }
}
