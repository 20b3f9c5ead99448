/*
 * Exercises the shared ComponentAPIProvider singleton with one anonymous component registered
 * under the SharingHub key. A lookup by that key returns the component only when the requested
 * interface matches. A second registration under the same key is refused with an exception, and
 * the first stays in place.
 */
package com.brivitra.patientengagement.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComponentAPIProviderTest {

    @Test
    public void registeredApiIsFoundByKeyAndTypeAndCannotBeReplaced() throws Exception {
        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        // An empty anonymous implementation is enough, since only identity and type are checked.
        IComponentAPI api = new IComponentAPI() {
        };
        provider.registerComponentAPI(ComponentAPIKey.SharingHub, api);

        assertSame(api, provider.getComponentAPI(ComponentAPIKey.SharingHub, IComponentAPI.class));
        // Registered, but not of the type asked for.
        assertNull(provider.getComponentAPI(ComponentAPIKey.SharingHub, IRequestsComponentAPI.class));
        try {
            provider.registerComponentAPI(ComponentAPIKey.SharingHub, new IComponentAPI() {
            });
            fail("a second registration under the same key must be refused");
        } catch (Exception expected) {
            // Inside the catch, the first registration must still be the one returned, so a
            // refused registration leaves no trace.
            assertSame(api, provider.getComponentAPI(ComponentAPIKey.SharingHub, IComponentAPI.class));
        }
    }
}
