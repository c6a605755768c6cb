/*
 * Shows the About screen by reading a bundled HTML asset into a string and loading it into a
 * WebView with JavaScript on. The page can call a Java bridge registered as "javaApi" for the
 * build version, locale-dependent text and a debug toggle. A progress dialog is shown just before
 * the load starts. The chrome client feeds load progress into it and closes it at 100, and
 * doDestroy closes it too and destroys the WebView.
 */
package yo.host.ui.options;

import settings.SettingsBaseActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.config2.DebugFlags;
import app.core.HostController;
import app.device2.Assertions;
import app.i18n.Localization;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;
import app.ui.model.EdgeToEdgeHelper;

import core.AppContext;
import app.config2.Log2;

import java.io.IOException;
import java.io.InputStream;

import yo.app.R;

/**
 * Silences the lint warning raised by the setJavaScriptEnabled(true) call in doCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends SettingsBaseActivity {
    /**
     * Created in doCreate and shared with ProgressChromeClient; it stays null when doCreate
     * finishes early on a layout failure, which is why doDestroy checks it.
     */
    private ProgressDialog progressDialog;

    public AboutActivity() {
        super(HostController.getInstance().host);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // If inflating the layout fails, the activity finishes and returns before any findViewById
        // call, since every view lookup below depends on this layout.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own clause; it
            // finishes without logging, while other exceptions are logged first.
            finish();
            return;
        } catch (Exception e) {
            Log2.error(e);
            finish();
            return;
        }
        EdgeToEdgeHelper.apply(this, findViewById(R.id.about_layout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Localization.translate("About"));

        WebView webView = findViewById(R.id.web_content);

        // Open local file
        InputStream is = null;
        try {
            is = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Turns the asset stream into the HTML text that is passed to loadDataWithBaseURL below.
        String data = Assertions.readText(is);
        webView.setWebChromeClient(new ProgressChromeClient());
        JavascriptBridge javascriptBridge = new JavascriptBridge(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Only methods annotated with @JavascriptInterface on the bridge are reachable from page
        // script, under the global name javaApi.
        webView.addJavascriptInterface(javascriptBridge, "javaApi");
        // setForceDarkAllowed exists from API 29, so it is guarded by the SDK check and only
        // turned on when the night-mode resource flag is true.
        if (Build.VERSION.SDK_INT >= 29 && getResources().getBoolean(R.bool.isNightMode)) {
            webView.setForceDarkAllowed(true);
        }

        // Shown before loadDataWithBaseURL so that it covers the whole load; ProgressChromeClient
        // moves it from 0 and dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(Localization.translate("Please wait..."));
        this.progressDialog.setProgress(0);
        this.progressDialog.show();

        // The asset path is given as the base URL so that relative references in the HTML resolve
        // inside the about asset folder, even though the content itself arrives as a string.
        webView.loadDataWithBaseURL( "file:///android_asset/about/about.html", data, "text/html", "utf-8", null);
    }

    @Override
    protected void doDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The WebView is not kept in a field, so it is looked up again; the lookup can give null
        // if the layout was never set.
        WebView webView = findViewById(R.id.web_content);
        if (webView != null) {
            webView.destroy();
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs 0 to 100; the dialog is dismissed only when it equals exactly 100.
            progressDialog.setProgress(newProgress);
            if (newProgress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private final class JavascriptBridge {

        public JavascriptBridge(Context applicationContext) {
        }

        @JavascriptInterface
        public String getForPdaString() {
            // Returns an HTML fragment only for Slavic Cyrillic locales and an empty string
            // otherwise, so the page can insert the result either way.
            return Localization.isSlavicCyrillic() ? "Задайте нам вопрос или сообщите о проблеме.\n" +
                    "<a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n" +
                    "<br/>\n"
                    : "";
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            return Localization.isSlavicCyrillic() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
        }

        @JavascriptInterface
        public void enableDebug() {
            // Bridge methods run on a WebView background thread, so the flip of the debug setting
            // is posted to the main thread; each call inverts it, on to off or off to on, and then
            // the screen closes.
            AppContext.getInstance().getMainThread().post(() -> {
                DebugSettings.setOn(!DebugSettings.isOn());
                return null;
            });
            AboutActivity.this.finish();
        }

        @JavascriptInterface
        public String getBuildVersion() {
            try {
                // When DebugFlags.showClientId is set, a line break and the stored client_id are
                // appended; an empty string is returned if the package lookup fails.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (DebugFlags.showClientId) {
                    version = version + "\n<br/>cid=" + GeneralOptions.getString2("client_id");
                }
                return version;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
