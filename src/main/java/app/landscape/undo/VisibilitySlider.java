package app.landscape.undo;

import app.core.HostController;

import app.i18n.Localization;

import precipitation.PrecipitationVisibility;

import app.settings2.DebugSettings;

import rs.lib.gl.ui.Slider;
import rs.lib.mp.event.EventListener;

import weather.CurrentWeather;

import kotlin.Unit;

import yo.lib.model.repository.Options;

/**
 * A slider that sets the visibility distance from 50 to 10000. Each move resets the app weather's
 * visibility, writes the range or the unlimited flag, applies it and notifies. The slider is shown
 * per the debug visibility setting, which is checked again on every options change while it is on
 * the stage.
 */
public class VisibilitySlider extends Slider {
    private final HudStage host;

    public VisibilitySlider(HudStage host) {
        this.host = host;
    }

    private Unit refreshVisibility() {
        this.setVisible(DebugSettings.isVisibility());
        return null;
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // Track height is 10 scaled units.
        setHeight(getStage().getUiManager().scale * 10);
        setMinValue(50);
        setMaxValue(10000.f);
        // Starts at the model moment's current visibility distance.
        setValue(host.getApp().getModel().getMomentModel().weather.visibility.value.getDistance());
        onValueChange.add(momentListener);
        setValueFormatter(new ValueFormatter() {
            @Override
            public String format(float value) {
                return String.valueOf(Math.round(value));
            }
        });
        setLabelPrefix(Localization.translate("Visibility") + " ");
        Options.getRead().onChange.add(optionsListener);
        setVisible(DebugSettings.isVisibility());
    }

    @Override
    public void doStageRemoved() {
        // Removes the options listener that doStageAdded added.
        Options.getRead().onChange.removeListener(optionsListener);
        super.doStageRemoved();
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Each time it is shown, any visibility override on the app weather is reset and listeners
        // are notified.
        if (!value) return;
        CurrentWeather appWeather = HostController.getInstance().appSettings;
        if (appWeather == null) return;
        PrecipitationVisibility visibility = appWeather.visibility;
        if (visibility == null) return;
        visibility.reset();
        appWeather.clearDirty();
        appWeather.invalidateAndNotify();
    }

    /**
     * The debug setting is read again in a task posted to the thread controller.
     */
    private EventListener optionsListener = b_ -> getThreadController().post(() -> refreshVisibility());

    private EventListener momentListener = b_ -> {
        float value = this.getValue();
        CurrentWeather appWeather = HostController.getInstance().appSettings;
        if (appWeather == null) return;
        PrecipitationVisibility visibility = appWeather.visibility;
        if (visibility == null) return;
        visibility.reset();
        // The maximum value, 10000, sets visibility to unlimited; any lower value becomes the
        // range.
        if (value == 10000) {
            appWeather.visibility.setUnlimited(true);
        } else {
            appWeather.visibility.range.setValue(value);
        }
        appWeather.visibility.apply();
        appWeather.clearDirty();
        appWeather.invalidateAndNotify();
    };

}
