/*
 * Registers a five-byte stream for a content URI with Robolectric's content-resolver shadow and
 * runs OpenLandscapeTask on that URI. It then pumps the main looper until the task finishes or 10
 * s pass. The result must be a successful file URI whose file holds the same bytes. The host is
 * reset after the test.
 */
package landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import app.HostApplication;

/**
 * Wallpaper settings: a landscape picked as a content: URI is copied into the app's own storage
 * and handed back as a file: URI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OpenLandscapeTaskTest {
    @After
    public void resetHost() throws Exception {
        yo.app.start.HostTestSupport.resetHost();
    }

    @Test
    public void contentUriIsCopiedToALocalFile() throws Exception {
        yo.app.start.HostTestSupport.waitForHost();

        byte[] bytes = {1, 2, 3, 4, 5};
        Uri uri = Uri.parse("content://com.example.files/document/landscape1");
        // The shadow resolver serves these bytes for exactly this URI, so no content provider is
        // needed.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));

        OpenLandscapeTask task = new OpenLandscapeTask(uri);
        task.start();
        // Each turn idles the main looper so work the task posted there can run, and sleeps 20 ms
        // to give other threads time. The 10 s limit turns a hang into the failed "finished"
        // assertion.
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("finished", task.isFinished());
        assertTrue("success", task.isSuccess());
        Uri result = task.getResultUri();
        assertNotNull(result);
        assertEquals("file", result.getScheme());
        // The file at the result's path must match the source byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(new File(result.getPath()).toPath()));
    }
}
