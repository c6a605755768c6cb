/*
 * Hosts widget configuration for one widget type. doCreate rejects a missing widget id, inflates
 * the layout, then builds a WidgetConfigurator and hands it the reconfigure flag, widget id,
 * display options and type before calling bindViews. Color picker, activity result, permission and
 * stop callbacks are forwarded to that controller. doDestroy releases it, so later callbacks see
 * null and are skipped.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import app.core.HostController;

import settings.SettingsBaseActivity;

import app.config2.Log2;

import colorpicker.ColorPickerListener;

import yo.app.R;

/**
 * Configuration activity shared by all widget types.
 */
public class WidgetConfigurationActivity extends SettingsBaseActivity implements ColorPickerListener {

    private final int widgetType;

    public WidgetConfigurationActivity(int widgetType) {
        super(HostController.getInstance().weatherCallback);
        this.widgetType = widgetType;
    }

    private WidgetConfigurator controller;
    private WidgetDisplayOptions settings = new WidgetDisplayOptions();

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        if (Log2.debug) {
            Log2.log("WidgetConfigurationActivity.onCreate()");
        }
        // A missing extra falls back to 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so
        // the activity finishes without building any UI.
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.widget_configuration_layout);
        handleIntent(getIntent());
        controller = new WidgetConfigurator(this);

        // Defaults to true when the launching intent omits the extra.
        boolean isReconfigure = getIntent().getBooleanExtra("extra_new_widget", true);
        controller.setReconfigure(isReconfigure);
        controller.setAppWidgetId(widgetId);
        // setSettings must run before doCreate to matter; a later call replaces this field but not
        // the options already handed to the controller.
        controller.setDisplayOptions(settings);
        controller.setWidgetType(widgetType);
        controller.bindViews();
    }

    /**
     * Stores the intent so later getIntent calls, including the extras read in doCreate, see the
     * newest one delivered through onNewIntent.
     */
    private void handleIntent(Intent intent) {
        setIntent(intent);
        Log2.log("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void doDestroy() {
        if (Log2.debug) {
            Log2.log("WidgetConfigurationActivity.onDestroy()");
        }
        if (controller != null) {
            controller.onDestroy();
            controller = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    public void setSettings(WidgetDisplayOptions settings) {
        this.settings = settings;
    }


    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * dialogId carries whatever id the color dialog was opened with, letting the controller tell
     * which color field changed.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (controller != null) controller.onColorPicked(dialogId, color);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.log("onActivityResult, requestCode=" + requestCode);
        // Results arriving before isReady reports true are dropped, and the base handler is
        // skipped for them as well.
        if (!isReady()) return;
        controller.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Returning null below Honeycomb leaves view creation to the default inflation path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        } else return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (controller != null) controller.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onStop() {
        // Forwards to the controller's onResume before the base onStop runs, and does nothing once
        // doDestroy has cleared the controller.
        if (controller != null) {
            controller.onResume();
        }
        super.onStop();
    }
}
