package yo.app.start;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

import render.GlFrameDriver;
import yo.lib.gl.stage.YoGLSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in Robolectric as Android would, then writes what the screen holds.
 * Left out of the default test run; README says how to run it:
 *   mvn test -Dtest=StartLauncher [-Dstart.component=CLASS] [-Dstart.action=ACTION]
 *       [-Dstart.extras=key=value,key:i=1,key:l=2,key:b=true] [-Dstart.seconds=5]
 * The local weather and location server (stubs/weatherserver), the user weather report server,
 * the radar tile server and the landscape server run meanwhile; the network is online, and the
 * in-app review gets the Play library's fake.
 * With no component it starts the manifest's launcher activity. An activity is started by its
 * intent; a broadcast receiver (a widget provider) gets its intent (default: widget update); a
 * service is created and started. The main looper then runs for the given seconds, and the view
 * tree (with its texts) and a PNG of the window go to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = app.HostApplication.class)
public class StartLauncher {

    // The app's servers answer from this machine (stubs/; ServerConfig reads the setting), up
    // before the Application starts its host load.
    @BeforeClass
    public static void startServers() throws Exception {
        weatherserver.WeatherServer.start();
        ugcserver.UgcServer.start();
        radarserver.RadarServer.start();
        landscapeserver.LandscapeServer.start();
        commentsserver.CommentsServer.start();
    }

    @AfterClass
    public static void stopServers() {
        radarserver.RadarServer.stop();
        ugcserver.UgcServer.stop();
        weatherserver.WeatherServer.stop();
        landscapeserver.LandscapeServer.stop();
        commentsserver.CommentsServer.stop();
    }

    @Test
    public void start() throws Exception {
        run();
    }

    private void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // There is no Play store here: the in-app review and update bind to the Play library's
        // own fakes (the update's as the store stand-in).
        app.review.ReviewPrompter.setReviewManager(new FakeReviewManager(context));
        app.update.AppUpdateController.setUpdateManager(new playstore.StoreAppUpdateManager(context));
        HostTestSupport.connectNetwork();
        String name = property("start.component");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(main, PackageManager.MATCH_ALL);
            if (info == null) {
                throw new IllegalStateException("the manifest names no launcher activity");
            }
            name = info.activityInfo.name;
        }
        Class<?> type = Class.forName(name);
        Intent intent = new Intent().setClassName(context, name);
        String action = property("start.action");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        putExtras(intent, property("start.extras"));
        Duration time = Duration.ofMillis((long) (Double.parseDouble(
                property("start.seconds").isEmpty() ? "5" : property("start.seconds")) * 1000));
        File out = new File("target/start");
        out.mkdirs();
        String base = type.getSimpleName();

        View screen = null;
        if (Activity.class.isAssignableFrom(type)) {
            if (intent.getAction() == null) {
                intent.setAction(Intent.ACTION_MAIN);
            }
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent)
                    .setup().get();
            screen = activity.getWindow().getDecorView();
            runMainLooper(time, screen);
        } else if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            runMainLooper(time, null);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            if (intent.getAction() == null) {
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            }
            context.sendBroadcast(intent);
            runMainLooper(time, null);
        } else {
            throw new IllegalArgumentException(name + " is no activity, service or receiver");
        }

        try (PrintWriter w = new PrintWriter(new File(out, base + ".txt"), "UTF-8")) {
            w.println("started " + name + " with " + intent);
            if (screen != null) {
                dump(screen, "", w);
            }
        }
        if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream f = new FileOutputStream(new File(out, base + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        }
        System.out.println("StartLauncher: wrote " + new File(out, base + ".txt").getAbsolutePath());
    }

    /**
     * Robolectric gives a GL view's thread no surface: each landscape GL view that appears in the
     * window gets its renderer's surface and frames on that thread from a frame driver.
     */
    private static void driveGlViews(View view, Map<YoGLSurfaceView, GlFrameDriver> drivers) {
        if (view instanceof YoGLSurfaceView && !drivers.containsKey(view)) {
            int w = view.getWidth() > 0 ? view.getWidth() : 480;
            int h = view.getHeight() > 0 ? view.getHeight() : 800;
            GlFrameDriver driver = new GlFrameDriver(((YoGLSurfaceView) view).renderer, w, h);
            drivers.put((YoGLSurfaceView) view, driver);
            driver.start();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                driveGlViews(group.getChildAt(i), drivers);
            }
        }
    }

    /**
     * Runs the main looper for the given time in steps, while the app's background threads (host
     * load, downloads) run in real time and post their results back to it.
     */
    private static void runMainLooper(Duration time, View screen) throws InterruptedException {
        Map<YoGLSurfaceView, GlFrameDriver> drivers = new IdentityHashMap<>();
        for (long done = 0; done < time.toMillis(); done += 50) {
            if (screen != null) {
                driveGlViews(screen, drivers);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static String property(String key) {
        String value = System.getProperty(key, "");
        return value.startsWith("${") ? "" : value.trim();
    }

    /** key=value (string), key:i=1 (int), key:l=1 (long), key:b=true (boolean), comma-separated. */
    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (key.endsWith(":i")) {
                intent.putExtra(key.substring(0, key.length() - 2), Integer.parseInt(value));
            } else if (key.endsWith(":l")) {
                intent.putExtra(key.substring(0, key.length() - 2), Long.parseLong(value));
            } else if (key.endsWith(":b")) {
                intent.putExtra(key.substring(0, key.length() - 2), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static void dump(View view, String indent, PrintWriter w) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" id=").append(view.getId());
            }
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" desc=\"").append(view.getContentDescription()).append('"');
        }
        w.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", w);
            }
        }
    }
}
