/*
 * Checks three things: an implicit service action turns into an explicit intent for the declared
 * LocationService and keeps its action, an unknown action gives null, and the welcome video's
 * resource id keeps a fixed value.
 */
package com.midevio.travel;

import android.app.Application;
import android.content.Intent;

import com.midevio.travel.service.LocationService;
import com.midevio.travel.service.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void serviceActionsResolveToExactlyTheDeclaredServiceAndTheVideoKeepsItsId() {
        Application app = RuntimeEnvironment.getApplication();
        // toExplicitIntent resolves the action against the services the manifest declares and sets
        // the matching component.
        Intent explicit = Utils.toExplicitIntent(app, new Intent("com.midevio.travel.service.LocationService"));
        assertEquals(LocationService.class.getName(), explicit.getComponent().getClassName());
        assertEquals("com.midevio.travel.service.LocationService", explicit.getAction());
        assertNull(Utils.toExplicitIntent(app, new Intent("com.midevio.travel.service.Unknown")));
        assertEquals(2131230721, R.raw.welcome);
    }
}
