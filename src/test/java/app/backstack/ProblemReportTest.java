/*
 * Starts the main screen with the weather server running and drives its renderer through one
 * surface creation and one size change by hand. It then opens the problem report and reads the
 * mail intent wrapped in the chooser that gets started. The subject is checked against the
 * installed version name and the model's location id. The main screen is stopped after the test.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.i18n.Localization;

/**
 * Problem report: the main screen opens an email draft with the report subject it builds, the
 * version marked with the free edition's letter "f".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ProblemReportTest {
    @BeforeClass
    public static void servers() throws Exception {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void problemReportIsAnEmailWithTheReportSubject() throws Exception {
        MainFragment fragment = MainScreen.start(MainIntents.createMainIntent(RuntimeEnvironment.getApplication()));
        // One GL surface, as the GL thread brings it: the main screen makes its model there.
        GLSurfaceView.Renderer renderer = fragment.getRootController().getGlHost().getRenderer();
        // Every call on this proxy GL returns null, which works only while the renderer calls
        // methods returning void or an object; a primitive result would fail when unboxed from
        // null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        // The 480×800 size arrives after creation, in the same order the GL thread delivers them.
        renderer.onSurfaceChanged(gl, 480, 800);
        fragment.openProblemReport();
        // Takes the oldest activity start the shadow application recorded, so the chooser must be
        // the first start since the screen came up.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        String locationId = fragment.getRootController().getModel().getLocation().getMainInfoId();
        String version = fragment.requireActivity().getPackageManager()
                .getPackageInfo(fragment.requireActivity().getPackageName(), 0).versionName;
        // With a version name of 1.2 the subject must begin with the translated title and then "
        // 1.2f "; the spaces around the id in the next check keep a longer id that merely contains
        // it from passing.
        assertTrue(subject, subject.startsWith(Localization.translate("YoWindow Report") + " " + version + "f "));
        assertTrue(subject, subject.contains(" " + locationId + " "));
    }
}
