/*
 * Shows a read-only sample widget configuration whose finish action opens a widget picker.
 * doCreate inflates the configuration layout into its section and sets up a WidgetConfigurator
 * with fixed type and id values. Display options depend on the scene manager's widget controllers
 * and the API level. Color-picker and permission callbacks are forwarded while the configurator
 * exists. doDestroy releases it and clears the field so later callbacks are skipped.
 */
package yo.host.ui.options;

import settings.SettingsBaseActivity;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.core.HostController;
import app.i18n.Localization;
import app.widget.WidgetConfigurator;
import app.widget.WidgetDisplayOptions;

import colorpicker.ColorPickerListener;

import util.collect.CollectionUtils;

import widget.WidgetPicker;

import yo.app.R;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends SettingsBaseActivity implements ColorPickerListener {
    /**
     * Null before doCreate and after doDestroy; every callback checks for null before forwarding.
     */
    private WidgetConfigurator widgetController;
    private WidgetPicker widgetUpdater;

    public WidgetSettingsActivity() {
        // The sample configurator reads the host model, so the screen waits for the host load
        // (which runs the startup tasks) as the root settings screen does.
        super(HostController.getInstance().hostContext);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Localization.translate("Widgets"));
        setContentView(R.layout.widget_settings_layout);
        ViewGroup configContainer = findViewById(R.id.config_section);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.widget_configuration_layout, configContainer, true);
        widgetController = new WidgetConfigurator(this);
        widgetController.setReadOnly(true);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int apiVersion = Build.VERSION.SDK_INT;
        // The API check runs first, so isRequestPinAppWidgetSupported, added in API 26, is never
        // called on older versions.
        if (apiVersion >= 26 && appWidgetManager.isRequestPinAppWidgetSupported()) {
            widgetController.setReconfigure(true);
        }
        widgetController.setWidgetType(6);
        widgetController.setAppWidgetId(-100);
        // Relies on widgetUpdater, which is assigned at the end of doCreate.
        widgetController.finishAction = new Runnable() {
            @Override
            public void run() {
                widgetUpdater.showWidgetPicker();
            }
        };
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        // True when at least one widget controller's holder has a providerId other than 3; find
        // returns null when none match.
        boolean styleEnabled = CollectionUtils.find(HostController.getInstance().getSceneManager().getControllers(), new CollectionUtils.Predicate<WidgetController>() {
            @Override
            protected boolean matches() {
                return value.getWidgetHolder().getInfo().providerId != 3;
            }
        }) != null;
        options.fontSection = styleEnabled;
        // The font section is shown only when styling is enabled and the API level is above 16.
        options.fontSection = styleEnabled && apiVersion > 16;
        widgetController.setDisplayOptions(options);
        // Bound after all settings and display options are set, so the views reflect them.
        widgetController.bindViews();
        widgetUpdater = new WidgetPicker(this);
    }

    @Override
    protected void doDestroy() {
        if (widgetController != null) {
            widgetController.onDestroy();
            widgetController = null;
        }
        super.doDestroy();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public void onColorSelected(int id, int color) {
        if (widgetController != null) {
            widgetController.onColorPicked(id, color);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (widgetController != null) {
            widgetController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        if (widgetController != null) {
            widgetController.onResume();
        }
        // Widget updates on the scene manager stop each time this screen stops.
        HostController.getInstance().getSceneManager().stopWidgetUpdates();
        super.onStop();
    }
}
