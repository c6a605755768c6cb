package app;

import android.app.Application;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import app.config.AppRegistry;
import app.config.EditionType;
import app.config2.Log2;
import app.core.HostController;

import core.AppContext;

/**
 * The Application named in the manifest. It sets up AppContext (context, main thread, start
 * errors), then creates the HostController and starts the host load (remote config, locale,
 * options, migrations, app init, model); screens wait for that load through their startup gate.
 */
public class HostApplication extends Application implements androidx.work.Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext appContext = AppContext.init(this);
        Log2.log("HostApplication.onCreate()");
        // This build is the free edition: nothing here can verify a purchase, so the user is unpaid.
        AppRegistry.licenseType = EditionType.FREE;
        HostController host = HostController.create(this);
        appContext.setModelReadyProvider(() -> host.isLoaded());
        host.loadModel();
    }

    /**
     * WorkManager starts on first use with the default configuration (the host load enqueues the
     * showcase check and the weather cache purge).
     */
    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (HostController.instance != null) {
            HostController.instance.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onTerminate() {
        if (HostController.instance != null) {
            HostController.instance.shutdown();
        }
        super.onTerminate();
    }
}
