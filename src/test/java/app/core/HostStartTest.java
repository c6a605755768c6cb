package app.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import yo.lib.model.repository.Options;

/**
 * The Application named in the manifest creates the host controller, whose load brings remote
 * config, locale, options, migrations, the app registry and the location model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HostStartTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void applicationLoadsTheHost() throws Exception {
        HostController host = yo.app.start.HostTestSupport.waitForHost();
        assertTrue(Options.getRead().isLoaded());
        assertNotNull(host.getModel());
    }
}
