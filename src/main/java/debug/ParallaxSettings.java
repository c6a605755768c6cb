/*
 * Runs a debug panel on the HUD stage that overrides the parallax quality, focus, radius and speed
 * of a photo landscape. When options change, the values are loaded from
 * DebugSettings.ParallaxSettings into fields, and applyDebugParallax pushes them to the
 * PhotoLandscapeView. Slider value changes update the fields and the view at once, while drag ends
 * and button taps write the fields back to DebugSettings through the main thread controller.
 * Control refreshes and view updates that follow a settings change are posted to the GL thread
 * controller. startListening must run first: it subscribes to option changes and landscape
 * switches and builds the panel on the first refresh where the panel option is on, and
 * stopListening removes both subscriptions.
 */
package debug;

import android.app.AlertDialog;
import android.content.DialogInterface;

import layout.Category;
import layout.LineLayout;

import core.AppContext;
import app.config2.Log2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import kotlin.Unit;

import app.font.TextField;

import app.main.AppBase;

import org.json.JSONObject;

import app.host2.WidgetHost;

import app.landscape.undo.HudStage;

import app.settings2.DebugSettings;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.Slider;
import rs.lib.gl.ui.SkinButton;
import rs.lib.json.JsonUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.ParallaxInfo;

public class ParallaxSettings {
    private LayoutContainer speedPanel;
    private Slider radiusYSlider;
    private Slider speedSlider;
    private Slider radiusXSlider;
    /**
     * Animation speed in the units of ParallaxInfo.getSpeedRps; NaN until loaded from settings.
     */
    private float speed;
    /**
     * Focus in the 0..1 slider range; NaN until loaded from settings.
     */
    private float focus;
    /**
     * Quality 1..5, or -1 for the landscape default.
     */
    private int quality;
    /**
     * Local copy of DebugSettings.ParallaxSettings.isEnabled(). When it is false, the controls show the
     * landscape's own ParallaxInfo values and no override is sent to the view.
     */
    private boolean debugEnabled;
    private LayoutContainer panel;
    private Slider focusSlider;
    /**
     * Radius factors per axis; while radius lock is on, readRadius keeps y equal to x.
     */
    private Matrix2 radius;
    private SkinButton toggleButton;
    private SkinButton qualityButton;
    private SkinButton radiusModeButton;
    private AppBase host;
    /**
     * Shared formatter for the dump output, set up in the static block at the end of the class.
     */
    static DecimalFormat decimalFormat;

    /**
     * Only fields are set here; the panel and its controls are created later by
     * refreshFromOptions, so no update method may run before that.
     */
    public ParallaxSettings(AppBase host) {
        this.debugEnabled = true;
        this.quality = -1;
        this.focus = Float.NaN;
        this.radius = new Matrix2();
        this.speed = Float.NaN;
        this.host = host;
    }

    private String stateText() {
        return this.debugEnabled ? "on" : "off";
    }

    /**
     * Label for the radius mode button: "+" while radius lock is on, "-" otherwise.
     */
    private String signOf(boolean value) {
        return value ? "+" : "-";
    }

    /**
     * Reads the parallax values from the default view's manifest of the current landscape; returns
     * null when there is no landscape or no landscape info.
     */
    private ParallaxInfo getParallaxInfo() {
        Landscape landscape = host.getGlHost().screen.getLandscape();
        if (landscape == null) return null;

        LandscapeInfo landscapeInfo = landscape.getInfo();
        if (landscapeInfo == null) {
            return null;
        }

        return landscapeInfo.getDefaultView().getManifest().getParallaxInfo();
    }

    /**
     * The quality dialog is an Android AlertDialog, so it is built and shown from the main thread
     * controller, not from the GL event.
     */
    private void onQualityEvent(Event pe) {
        AppContext.getInstance().getMainThreadController().post(this::showQualityDialogLater);
    }

    /**
     * Returns null because the posted callback must return Unit.
     */
    private Unit showQualityDialogLater() {
        showQualityDialog();
        return null;
    }

    private void onRadiusModeEvent(Event value) {
        // The new lock state is computed here and stored on the main thread. The controls are
        // refreshed on the GL thread only after the new lock value has been stored.
        boolean isRadiusSwitched = !DebugSettings.ParallaxSettings.isRadiusLock();
        AppContext.getInstance().getMainThreadController().post(() -> {
            DebugSettings.ParallaxSettings.setRadiusLock(isRadiusSwitched);
            this.host.getGlThreadController().post(() -> {
                // readRadius runs after the new lock value is stored, so turning the lock on
                // copies x into y at once.
                this.readRadius();
                this.updateRadiusControls();
                this.applyDebugParallax();
                return null;
            });
            return null;
        });
    }

    /**
     * Called on each radius slider change: it updates the view live but does not save; saving
     * happens in onRadiusSettled when a drag ends.
     */
    private void onRadiusEvent(Event pe) {
        this.readRadius();
        this.applyDebugParallax();
    }

    private void onLandscapeEvent(Event e) {
        this.applyDebugParallax();
    }

    private EventListener onQualityClicked = (EventListener<Event>) this::onQualityEvent;

    /**
     * Runs on the GL thread after the dialog choice has been stored, so that the view and the "Q"
     * label show the new quality.
     */
    private Unit onQualitySelected() {
        Log2.log("Quality selected, quality=" + this.quality);
        this.applyDebugParallax();
        this.updateQualityLabel();
        return null;
    }

    private EventListener onRadiusModeToggled = (EventListener<Event>) this::onRadiusModeEvent;

    private void onQualityChosen(DialogInterface dialog, int which) {
        this.quality = which;
        // Item 0 is "Default"
        if (which == 0) {
            this.quality = -1;
        }

        // Item indexes 1..5 equal the quality numbers they show, so which is stored as is; the
        // save happens here in the dialog callback and the view update is posted to the GL thread.
        DebugSettings.ParallaxSettings.setQuality(this.quality);
        this.host.getGlThreadController().post(this::onQualitySelected);

        // A single-choice list does not close the dialog when an item is picked, so it is
        // dismissed by hand.
        dialog.dismiss();
    }

    /**
     * The toggle button stays enabled so the override can be switched back on; the quality label
     * is refreshed because it switches between the stored value and the landscape's value.
     */
    private void updateEnabledState() {
        this.focusSlider.setEnabled(debugEnabled);
        this.qualityButton.setEnabled(debugEnabled);
        this.radiusXSlider.setEnabled(debugEnabled);
        this.radiusYSlider.setEnabled(debugEnabled);
        this.speedSlider.setEnabled(debugEnabled);
        this.updateQualityLabel();
    }

    /**
     * Option changes are handled on the GL thread, where the panel and the landscape view are
     * touched.
     */
    private EventListener onOptionsChanged = new EventListener<Event>() {
        private Unit refreshOnUi() {
            ParallaxSettings.this.refreshFromOptions();
            return null;
        }

        @Override
        public void onEvent(Event event) {
            ParallaxSettings.this.host.getGlThreadController().post(() -> this.refreshOnUi());
        }
    };

    /**
     * When the panel option is on, all four values are loaded before the panel is first created,
     * because createPanel seeds its sliders from these fields. The panel is created and added to
     * the HUD only once and is then only shown or hidden. When the option is off, the panel is
     * hidden and applyDebugParallax removes the overrides, because isParallaxPanel is now false;
     * if no panel was ever made, nothing happens.
     */
    private void refreshFromOptions() {
        HudStage hudStage = this.host.getGlHost().screen;

        if (DebugSettings.ParallaxSettings.isParallaxPanel()) {
            this.quality = DebugSettings.ParallaxSettings.getQuality();
            this.focus = DebugSettings.ParallaxSettings.getFocus();
            this.speed = DebugSettings.ParallaxSettings.getSpeedRps();
            DebugSettings.ParallaxSettings.loadRadius(this.radius);
            if (this.panel == null) {
                this.panel = this.createPanel();
                hudStage.getHud().addChild(this.panel);
            }

            this.panel.setVisible(true);
            // Read before the update calls below, since each of them picks between the stored
            // value and the landscape's own value based on this flag.
            this.debugEnabled = DebugSettings.ParallaxSettings.isEnabled();
            this.updateEnabledState();
            TextField label = this.toggleButton.getOrCreateLabel();
            this.toggleButton.invalidate();
            label.setText(this.stateText());
            this.updateQualityLabel();
            this.updateFocus();
            this.updateRadiusControls();
            this.updateSpeedControl();
            this.applyDebugParallax();
        } else if (this.panel != null) {
            this.panel.setVisible(false);
            this.applyDebugParallax();
            hudStage.invalidate();
        }
    };

    /**
     * With the override off, the slider shows the landscape focus, or 0 when no parallax info
     * exists; an unset (NaN) focus also shows as 0.
     */
    private void updateFocus() {
        float focus = this.focus;
        if (!this.debugEnabled) {
            ParallaxInfo parallaxInfo = this.getParallaxInfo();
            if (parallaxInfo != null) {
                focus = parallaxInfo.getFocus();
            } else {
                focus = 0.0F;
            }
        }

        if (Float.isNaN(focus)) {
            focus = 0.0F;
        }

        if (!Float.isNaN(focus)) {
            this.focusSlider.setValue(focus);
        }
    }

    /**
     * Acts only on a PhotoLandscape whose view is a PhotoLandscapeView. Overrides apply only when
     * both the panel option and the toggle are on; otherwise NaN, -1 and null are passed in place
     * of the values. An unset NaN field is passed through even when enabled.
     */
    private void applyDebugParallax() {
        Landscape landscape = this.host.getGlHost().screen.getLandscape();
        if (landscape instanceof PhotoLandscape) {
            boolean isEnabled = DebugSettings.ParallaxSettings.isParallaxPanel() && this.debugEnabled;
            if (((Landscape)landscape).getView() instanceof PhotoLandscapeView) {
                PhotoLandscapeView view = (PhotoLandscapeView)((Landscape)landscape).getView();
                view.setDebugParallaxAnimation(isEnabled);
                float speed = isEnabled ? this.speed : Float.NaN;
                view.setDebugParallaxSpeed(speed);
                view.setDebugParallaxQuality(isEnabled ? this.quality : -1);
                float focus = isEnabled ? this.focus : Float.NaN;
                view.setDebugParallaxFocus(focus);
                Matrix2 debugRadius = isEnabled ? this.radius : null;
                view.setDebugParallaxRadius(debugRadius);
            }
        }
    }

    /**
     * Builds the label "Q" plus the quality, e.g. quality 3 gives "Q3" and -1 gives just "Q". With
     * the override off, it shows the landscape quality, or "Q0" when there is no parallax info.
     */
    private void updateQualityLabel() {
        TextField label = this.qualityButton.getOrCreateLabel();
        this.qualityButton.invalidate();
        int quality = this.quality;
        if (!this.debugEnabled) {
            if (!this.debugEnabled) {
                ParallaxInfo parallaxInfo = this.getParallaxInfo();
                if (parallaxInfo != null) {
                    quality = parallaxInfo.getQuality();
                } else {
                    quality = 0;
                }
            } else {
                quality = 0;
            }
        }

        label.setText("Q" + (quality == -1 ? "" : quality));
    }

    /**
     * With radius lock on, the hidden Y slider is ignored: e.g. an X value of 0.4 gives radius
     * (0.4, 0.4).
     */
    private void readRadius() {
        this.radius.x = this.radiusXSlider.getValue();
        if (DebugSettings.ParallaxSettings.isRadiusLock()) {
            this.radius.y = this.radius.x;
        } else {
            this.radius.y = this.radiusYSlider.getValue();
        }
    }

    private void updateRadiusControls() {
        // Detach listeners so that setting the values below does not fire them
        this.radiusXSlider.onValueChange.remove(this.onRadiusChanged);
        this.radiusXSlider.onDragEnd.remove(this.onRadiusSettled);
        this.radiusYSlider.onValueChange.remove(this.onRadiusChanged);
        this.radiusYSlider.onDragEnd.remove(this.onRadiusSettled);
        this.radiusModeButton.tapped.removeListener(this.onRadiusModeToggled);
        float x = this.radius.x;
        float y = this.radius.y;
        // With the override off, the sliders show the landscape's radius factor, or 0 for both
        // when no parallax info exists.
        if (!this.debugEnabled) {
            ParallaxInfo parallaxInfo = this.getParallaxInfo();
            if (parallaxInfo != null) {
                Matrix2 radiusFactor = parallaxInfo.getRadiusFactor();
                x = radiusFactor.x;
                y = radiusFactor.y;
            } else {
                x = 0.0F;
                y = 0.0F;
            }
        }

        this.radiusXSlider.setValue(x);
        this.radiusYSlider.setValue(y);
        // In lock mode the Y slider is hidden, and its parent container is invalidated so the
        // layout drops the slider.
        boolean isRadius = DebugSettings.ParallaxSettings.isRadiusLock();
        TextField label = this.radiusModeButton.getOrCreateLabel();
        this.radiusModeButton.invalidate();
        label.setText(this.signOf(isRadius));
        this.radiusYSlider.setVisible(!isRadius);
        ((LayoutContainer)this.radiusYSlider.parent).invalidate();
        // Listeners are attached again only after the values and label are set, so they fire only
        // on user changes.
        this.radiusXSlider.onValueChange.add(this.onRadiusChanged);
        this.radiusXSlider.onDragEnd.add(this.onRadiusSettled);
        this.radiusYSlider.onValueChange.add(this.onRadiusChanged);
        this.radiusYSlider.onDragEnd.add(this.onRadiusSettled);
        this.radiusModeButton.tapped.add(this.onRadiusModeToggled);
    }

    /**
     * With the override off, the slider shows the landscape speed, or 0 without parallax info; a
     * NaN speed leaves the slider where it is.
     */
    private void updateSpeedControl() {
        float speed = this.speed;
        if (!this.debugEnabled) {
            speed = 0.0F;
            ParallaxInfo parallaxInfo = this.getParallaxInfo();
            if (parallaxInfo != null) {
                speed = parallaxInfo.getSpeedRps();
            }
        }

        if (!Float.isNaN(speed)) {
            this.speedSlider.setValue(speed);
        }

    }

    /**
     * Slider for the range 0..1 that shows two decimals; Locale.US keeps the decimal separator a
     * dot.
     */
    private Slider createPercentSlider() {
        Slider w = new Slider();
        w.setValueFormatter(new Slider.ValueFormatter() {
            @Override
            public String format(float v) {
                return String.format(Locale.US, "%.2f", v);
            }
        });
        w.setMin(0.0F);
        w.setMax(1.0F);
        return w;
    }

    /**
     * Flips the speed row visibility, starting from the stored setting rather than from the
     * panel's current state. The row changes at once, and the setting is written on the main
     * thread.
     */
    private EventListener onAnimationToggled = new EventListener<Event>() {
        private static Unit applyAnimationSpeedVisible(boolean isSpeedVisible) {
            DebugSettings.ParallaxSettings.setSpeedVisible(isSpeedVisible);
            return null;
        }

        @Override
        public void onEvent(Event pe) {
            boolean isSpeedVisible = !DebugSettings.ParallaxSettings.isSpeedVisible();
            AppContext.getInstance().getMainThreadController().post(() -> applyAnimationSpeedVisible(isSpeedVisible));
            speedPanel.setVisible(isSpeedVisible);
        }
    };
    /**
     * Builds the panel with three rows: toggle, quality, focus and "dump" in the first row; radius
     * X, lock and "s" in a second row; and speed and "r" in a speed row, with the Radius.y slider
     * added to the outer container. All sizes are scaled by the UI host scale. The toggle, quality
     * and lock labels stay empty here, and the radius sliders get no listeners here, because
     * refreshFromOptions fills the labels and updateRadiusControls attaches the listeners right
     * after creation.
     */
    private LayoutContainer createPanel() {
        WidgetHost uiHost = this.host.getGlHost().getRenderer().getUiManager();
        float s = uiHost.scale;
        Category h = new Category();
        h.setPadding(12.0F * s);
        float line = 10 * s;
        h.setGap(line);
        h.setMargin(20.0F * s);
        LayoutContainer bar = new LayoutContainer(h);
        bar.name = "Parallax Panel";
        LineLayout line2 = new LineLayout();
        line2.setGap(line);
        LayoutContainer rowBar = new LayoutContainer(line2);
        bar.addChild(rowBar);

        SkinButton button = new SkinButton();
        this.toggleButton = button;
        button.init();
        button.setAlignment(SkinButton.ALIGN_CENTER);
        button.tapped.add(this.onToggleClicked);
        rowBar.addChild(button);

        button = new SkinButton();
        this.qualityButton = button;
        button.init();
        button.setAlignment(SkinButton.ALIGN_CENTER);
        button.tapped.add(this.onQualityClicked);
        rowBar.addChild(button);

        Slider w = new Slider();
        w.setFontStyle(uiHost.getFontStyles().getSmallFontStyle());
        w.setWidth(160.0F * s);
        this.focusSlider = w;
        w.setLabelPrefix("Focus ");
        w.setValueFormatter(new Slider.ValueFormatter() {
            @Override
            public String format(float v) {
                return String.format(Locale.US, "%.2f", v);
            }
        });
        w.setMin(0.0F);
        w.setMax(1.0F);
        if (!Float.isNaN(this.focus)) {
            w.setValue(this.focus);
        }

        w.onValueChange.add(this.onFocusChanged);
        w.onDragEnd.add(this.onFocusSettled);
        rowBar.addChild(w);
        button = new SkinButton();
        button.init();
        // The dump button uses the landscape context font style, while the other buttons keep the
        // style they get from init.
        button.fontStyle = this.host.getGlHost().screen.getLandscapeContext().fontStyle;
        button.getOrCreateLabel().setText("dump");
        button.setAlignment(SkinButton.ALIGN_CENTER);
        button.tapped.add(this.onDumpClicked);
        rowBar.addChild(button);
        line2 = new LineLayout();
        line2.setGap(line);
        LayoutContainer radiusBar = new LayoutContainer(line2);
        bar.addChild(radiusBar);
        w = this.createPercentSlider();
        w.setWidth(250.0F * s);
        w.setLabelPrefix("Radius ");
        this.radiusXSlider = w;
        if (!Float.isNaN(this.radius.x)) {
            w.setValue(this.radius.x);
        }

        radiusBar.addChild(w);
        w = this.createPercentSlider();
        w.setWidth(250.0F * s);
        w.setLabelPrefix("Radius.y ");
        this.radiusYSlider = w;
        if (!Float.isNaN(this.radius.y)) {
            w.setValue(this.radius.y);
        }

        bar.addChild(w);
        w.setVisible(!DebugSettings.ParallaxSettings.isRadiusLock());

        SkinButton button2 = new SkinButton();
        this.radiusModeButton = button2;
        button2.init();
        button2.setAlignment(SkinButton.ALIGN_CENTER);
        radiusBar.addChild(button2);
        button2 = new SkinButton();
        button2.init();
        // The "s" button shows or hides the speed row below.
        button2.setText("s");
        button2.setAlignment(SkinButton.ALIGN_CENTER);
        button2.tapped.add(this.onAnimationToggled);
        radiusBar.addChild(button2);
        line2 = new LineLayout();
        line2.setGap(line);
        bar.addChild(this.speedPanel = new LayoutContainer(line2));
        this.speedPanel.setVisible(DebugSettings.ParallaxSettings.isSpeedVisible());
        w = this.createPercentSlider();
        w.setWidth(250.0F * s);
        w.setLabelPrefix("Speed ");
        this.speedSlider = w;
        w.setValue(this.speed);
        this.speedPanel.addChild(w);
        this.speedPanel.setVisible(DebugSettings.ParallaxSettings.isSpeedVisible());

        w.onValueChange.add(this.onSpeedChanged);
        w.onDragEnd.add(this.onSpeedSettled);
        button2 = new SkinButton();
        button2.init();
        // The "r" button resets the speed to ParallaxInfo.SPEED_RPS.
        button2.setText("r");
        button2.setAlignment(SkinButton.ALIGN_CENTER);
        button2.tapped.add(this.onSpeedReset);
        this.speedPanel.addChild(button2);

        return bar;
    }

    /**
     * Removes the two listeners that startListening adds; the panel stays on the HUD, and its own
     * control listeners stay in place.
     */
    public void stopListening() {
        Options.getRead().onChange.remove(this.onOptionsChanged);
        this.host.getGlHost().getLandscapeController().getLandscapeHost().onLandscapeSwitch.remove(this.onLandscapeSwitched);
    }

    public LayoutContainer getPanel() {
        return this.panel;
    }

    /**
     * Must be called with a host context that can show dialogs. The checked item maps quality -1
     * to "Default" at index 0 and quality n to index n.
     */
    public void showQualityDialog() {
        CharSequence[] items = new CharSequence[]{"Default", "1", "2", "3", "4", "5"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
        builder.setTitle("Parallax quality");
        builder.setSingleChoiceItems(items, this.quality != -1 ? this.quality : 0, (dialog, which) -> {
            this.onQualityChosen(dialog, which);
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The refresh runs at once, so the panel shows the current settings without waiting for a
     * change event.
     */
    public void startListening() {
        Options.getRead().onChange.add(this.onOptionsChanged);
        this.refreshFromOptions();
        this.host.getGlHost().getLandscapeController().getLandscapeHost().onLandscapeSwitch.add(this.onLandscapeSwitched);
    }

    /**
     * Focus follows the slider live without saving; onFocusSettled saves it when the drag ends.
     */
    private EventListener onFocusChanged = new EventListener<Event>() {
        @Override
        public void onEvent(Event pe) {
            ParallaxSettings.this.focus = ParallaxSettings.this.focusSlider.getValue();
            ParallaxSettings.this.applyDebugParallax();
        }
    };
    /**
     * Reads the focus field when the posted task runs on the main thread, so the saved value is
     * the latest one at that moment.
     */
    private EventListener onFocusSettled = new EventListener<Event>() {
        private Unit applyFocusOnUi() {
            DebugSettings.ParallaxSettings.setFocus(ParallaxSettings.this.focus);
            return null;
        }

        @Override
        public void onEvent(Event pe) {
            AppContext.getInstance().getMainThreadController().post(() -> this.applyFocusOnUi());
        }
    };

    private EventListener onRadiusChanged = (EventListener<Event>) this::onRadiusEvent;
    /**
     * Saves the current radius object when a drag on either radius slider ends.
     */
    private EventListener onRadiusSettled = new EventListener<Event>() {
        private Unit applyRadiusOnUi() {
            DebugSettings.ParallaxSettings.setRadius(ParallaxSettings.this.radius);
            return null;
        }

        @Override
        public void onEvent(Event value) {
            AppContext.getInstance().getMainThreadController().post(() -> this.applyRadiusOnUi());
        }
    };
    /**
     * Speed follows the slider live without saving; onSpeedSettled saves it when the drag ends.
     */
    private EventListener onSpeedChanged = new EventListener<Event>() {
        @Override
        public void onEvent(Event pe) {
            ParallaxSettings.this.speed = ParallaxSettings.this.speedSlider.getValue();
            ParallaxSettings.this.applyDebugParallax();
        }
    };
    private EventListener onSpeedSettled = new EventListener<Event>() {
        private Unit applySpeedOnUi() {
            DebugSettings.ParallaxSettings.setSpeedRps(ParallaxSettings.this.speed);
            return null;
        }

        @Override
        public void onEvent(Event pe) {
            AppContext.getInstance().getMainThreadController().post(() -> this.applySpeedOnUi());
        }
    };
    /**
     * Sets the field and the slider to ParallaxInfo.SPEED_RPS first, so the posted save writes the
     * reset value.
     */
    private EventListener onSpeedReset = new EventListener<Event>() {
        private Unit applySpeedResetOnUi() {
            DebugSettings.ParallaxSettings.setSpeedRps(ParallaxSettings.this.speed);
            return null;
        }

        @Override
        public void onEvent(Event pe) {
            ParallaxSettings.this.speed = ParallaxInfo.SPEED_RPS;
            ParallaxSettings.this.speedSlider.setValue(ParallaxSettings.this.speed);
            AppContext.getInstance().getMainThreadController().post(() -> this.applySpeedResetOnUi());
        }
    };

    /**
     * A new landscape has its own view, so the current override values are applied to it again.
     */
    private EventListener onLandscapeSwitched = (EventListener<Event>) this::onLandscapeEvent;
    /**
     * Flips the local flag and updates which controls are enabled; the new value is then saved on
     * the main thread.
     */
    private EventListener onToggleClicked = new EventListener<Event>() {
        private Unit applyEnabledOnUi() {
            DebugSettings.ParallaxSettings.setEnabled(ParallaxSettings.this.debugEnabled);
            return null;
        }

        @Override
        public void onEvent(Event pe) {
            ParallaxSettings.this.debugEnabled = !ParallaxSettings.this.debugEnabled;
            ParallaxSettings.this.updateEnabledState();
            AppContext.getInstance().getMainThreadController().post(() -> this.applyEnabledOnUi());
        }
    };
    /**
     * Logs the current values as a JSON fragment of the form "parallaxMap": {...}, ending with a
     * comma. Quality is written only when above 1, and numbers are written as strings through
     * decimalFormat. Equal radius factors collapse into one value, e.g. (0.3, 0.3) gives
     * "radiusFactor": "0.3", while unequal ones give an object with x and y.
     */
    private EventListener onDumpClicked = new EventListener<Event>() {
        @Override
        public void onEvent(Event pe) {
            JSONObject json = new JSONObject();
            if (ParallaxSettings.this.quality > 1) {
                JsonUtil.putInt(json, "quality", ParallaxSettings.this.quality);
            }
            JsonUtil.putString(json, "focus", ParallaxSettings.decimalFormat.format(ParallaxSettings.this.focus));
            if (ParallaxSettings.this.radius.x == ParallaxSettings.this.radius.y) {
                JsonUtil.putString(json, "radiusFactor", ParallaxSettings.decimalFormat.format(ParallaxSettings.this.radius.x));
            } else {
                JSONObject radiusJson = JsonUtil.getObjectOrCreate(json, "radiusFactor", true);
                JsonUtil.putString(radiusJson, "x", ParallaxSettings.decimalFormat.format(ParallaxSettings.this.radius.x));
                JsonUtil.putString(radiusJson, "y", ParallaxSettings.decimalFormat.format(ParallaxSettings.this.radius.y));
            }

            JsonUtil.putString(json, "speedRps", ParallaxSettings.decimalFormat.format(ParallaxSettings.this.speed));
            var s = "\"parallaxMap\": " + JsonUtil.toPrettyString(json) + ",\n";
            Log2.log("Parallax info...\n" + s);
        }
    };

    static {
        // With the US locale the separator is a dot, and the pattern keeps at most two decimals
        // and drops trailing zeros, e.g. 0.50 gives "0.5" and 1.0 gives "1".
        decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.##");
    }
}
