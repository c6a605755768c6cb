package app.config2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.Logger;

/**
 * The recent log kept in memory stays bounded in size, also when a message carries the recent log
 * itself and is logged again and again (a landscape panel does so on each timer tick while its
 * content has an error).
 */
@RunWith(RobolectricTestRunner.class)
public class Log2Test {
    @Test
    public void logQuotingItselfStaysBounded() {
        for (int i = 0; i < 16; i++) {
            Logger.warning("LandscapePanel, contentTask.getErrorEvent() is null", "log...\n" + Logger.getLog());
        }
        assertTrue(Logger.getLog().length() <= 64 * 1024 + 200);
    }
}
