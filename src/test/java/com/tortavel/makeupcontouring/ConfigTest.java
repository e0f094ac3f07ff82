/*
 * Checks Config's local key-value store: a key never set, or set to null, reads back as null. A
 * value written through one instance, even one built on a ContextWrapper, is read by another
 * instance built on the Application.
 */
package com.tortavel.makeupcontouring;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Config: one store for all instances; a missing or removed key reads as null. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingAndRemovedKeysAreNull() {
        Config config = new Config(app);
        assertNull(config.getLocal("totalfeed"));
        config.setLocal("totalfeed", "12");
        config.setLocal("totalfeed", null);
        assertNull(config.getLocal("totalfeed"));
    }

    @Test
    public void valueIsSeenByAnotherInstance() {
        // The ContextWrapper is a different Context object around the same application.
        new Config(new ContextWrapper(app)).setLocal("likesUpdate", "true");
        assertEquals("true", new Config(app).getLocal("likesUpdate"));
    }
}
