/*
 * Robolectric tests against a plain Application. One shows the generic error toast and reads its
 * text back through ShadowToast. The other checks that StringUtils.wrapBidi returns left-to-right
 * text unchanged.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTest {

    @Test
    public void genericErrorToastShowsTheServerErrorString() {
        Application application = RuntimeEnvironment.getApplication();

        ToastUtil.makeErrorToast(application, Toast.LENGTH_SHORT).show();

        // The toast text must equal the string resource.
        assertEquals(application.getString(R.string.wp_generic_servererror), ShadowToast.getTextOfLatestToast());
        // It must also equal this literal, so the test also pins the resource's default English
        // wording.
        assertEquals("Something went wrong. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftToRightTextIsNotWrapped() {
        Application application = RuntimeEnvironment.getApplication();

        assertEquals("Dr. Smith", StringUtils.wrapBidi(application, "Dr. Smith"));
    }
}
