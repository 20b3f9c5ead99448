package epic.mychart.android.library.insurance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import org.melledex.myeisenhower.AppDriver;

/** The insurance jobs, signed in as jdoe against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.signIn();
    }

    /** Jane's one coverage: the list opens its details at once, with the ID card from the server. */
    @Test
    public void coveragesOpenTheCoverageDetails() throws Exception {
        AppDriver.launch(InsuranceActivity.class, new Intent(RuntimeEnvironment.getApplication(), InsuranceActivity.class));
        Activity details = AppDriver.next(5000);
        WebView card = details.findViewById(R.id.wp_idCard);
        String html = shadowOf(card).getLastLoadData() == null ? "" : shadowOf(card).getLastLoadData().data;
        if (!html.contains("<")) {
            html = new String(android.util.Base64.decode(html, android.util.Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertTrue(html, details instanceof CoverageDetailsActivity && html.contains("Acme PPO Gold") && html.contains("ACM123456"));
    }
}
