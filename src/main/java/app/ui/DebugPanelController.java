/*
 * Runs a developer debug panel of six buttons on the GL HUD, plus a precipitation picker dialog.
 * The buttons send special events to the landscape, reset ocean life and set the model timer.
 * onResume registers a Q-key listener on MainActivity and an options-change listener, then shows
 * or hides the panel. onPause removes both listeners and stops the fpsCounter SoundManager.
 * Options changes post updateDebugPanel to the host thread controller; it creates the panel lazily
 * on the first visible pass and afterwards only toggles visibility. Most button actions run their
 * work through a thread controller rather than inside the tap handler.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import animal.OceanLandscape;

import yo.lib.android.SimpleMenuAdapter;
import app.config2.DebugFlags;
import app.config2.Task2;
import core.AppContext;
import app.core.HostController;
import app.device2.Assertions;
import app.gradient.InputEvent;
import app.landscape.undo.HudStage;
import app.layout.PanelLayout;
import app.main.AppBase;
import app.moment.MomentWeatherController;
import app.precipitation.Precipitation;
import app.settings2.DebugSettings;

import kotlin.Unit;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import sound.SoundManager;

import yo.activity.MainActivity;
import yo.app.R;
import yo.lib.model.repository.Options;

public class DebugPanelController {
    /**
     * Null until updateDebugPanel first finds the panel should be shown; from then on it is only
     * hidden or shown, never rebuilt.
     */
    private LayoutContainer debugPanel;
    private EventListener themeListener;
    /**
     * Created together with the panel from the host's sound manager; onPause stops it and sets it
     * back to null.
     */
    private SoundManager fpsCounter;
    private AppBase host;

    /**
     * It does not update the panel in the event callback itself; it posts the update to the host's
     * thread controller.
     */
    private EventListener optionsListener = new EventListener<Event>(){
        private Unit refresh() {
            updateDebugPanel();
            // Returns null in place of a Unit value; the posted lambda matters only for its side
            // effect.
            return null;
        }

        @Override
        public void onEvent(Event e) {
            host.getThreadController().post(() -> refresh());
        }
    };

    /**
     * Every listener is built once here, so the same instances can be added in createDebugPanel or
     * onResume and removed again in onPause.
     */
    public DebugPanelController(AppBase host) {
        super();
        // Built but never registered.
        new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                if (host.getGlHost().getStageOrNull() == null) {
                    return;
                }
                getDebugPanel().apply();
            }
        };
        // A tap does not open the dialog directly; scheduleThemeDialog posts a task that does, and
        // the event itself is ignored.
        this.themeListener = (EventListener<Event>) e -> scheduleThemeDialog(e);
        this.spawnListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                spawnAirplane();
            }
        };
        this.resetListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                resetLandscape();
            }
        };
        this.qListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                sendQEvent();
            }
        };
        this.wListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                sendWEvent();
            }
        };
        this.eListener = new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                sendEEvent();
            }
        };
        // Built but never registered.
        new EventListener<Event>(){

            @Override
            public void onEvent(Event e) {
                host.getGlHost().hud.getLandscape().specialEvent("r");
            }
        };
        // Only the Q key code triggers an action; every other key event is ignored. onResume
        // registers it on MainActivity.keyEvents and onPause removes it.
        this.landscapeListener = new EventListener<InputEvent>(){

            @Override
            public void onEvent(InputEvent e) {
                if (e.getKeyCode() == KeyEvent.KEYCODE_Q) {
                    sendQEvent();
                }
            }
        };
        // Assigned after the listeners are built. This works because the listeners read host only
        // when an event fires, which happens after the constructor returns.
        this.host = host;
    }

    private EventListener spawnListener;
    private EventListener resetListener;
    private EventListener qListener;
    private EventListener wListener;
    private EventListener eListener;
    private EventListener landscapeListener;

    private void sendWEvent() {
        this.sendSpecialEvent("w");
    }

    /**
     * Unlike sendSpecialEvent, this sends the landscape event on the calling thread. It then
     * queues a Task2 that sets the model timer's time to 0.
     */
    private void spawnAirplane() {
        host.getGlHost().hud.getLandscape().specialEvent("spawnAirplane");
        AppContext.getInstance().getThreadController().execute((new Task2(){

            @Override
            public void run() {
                HostController.getInstance().getModel().getTimer().setTime(0L);
            }
        }));
    }

    /**
     * Casts the landscape to OceanLandscape, so any other landscape type throws
     * ClassCastException. The task posted afterwards does nothing and returns null.
     */
    private void resetLandscape() {
        ((OceanLandscape) this.host.getGlHost().hud.getLandscape()).oceanLifePart.reset();
        AppContext.getInstance().getThreadController().post(() -> emptyTask());
    }

    /**
     * Gap and padding scale with the UI manager's scale; for example, scale 2 gives a gap of 10
     * and padding of 20. Buttons are added in the order pr, a, b, q, w, e. Each button gets init,
     * label text, default skin and its tap listener from the constructor.
     */
    private LayoutContainer createDebugPanel() {
        float density = this.host.getGlHost().getStage().getUiManager().scale;
        PanelLayout layout = new PanelLayout();
        layout.setGap(5.0f * density);
        layout.setAlignment(7);
        layout.setPadding(10.0f * density);
        LayoutContainer panel = new LayoutContainer(layout);
        panel.name = "Debug Panel";
        SkinButton themeButton = new SkinButton();
        themeButton.init();
        themeButton.getLabel().setText("pr");
        themeButton.setSkin(SkinButton.DEFAULT_SKIN);
        themeButton.tapped.add(this.themeListener);
        panel.addChild(themeButton);

        SkinButton spawnButton = new SkinButton();
        spawnButton.init();
        spawnButton.getLabel().setText("a");
        spawnButton.setSkin(SkinButton.DEFAULT_SKIN);
        spawnButton.tapped.add(this.spawnListener);
        panel.addChild(spawnButton);

        SkinButton resetButton = new SkinButton();
        resetButton.init();
        resetButton.getLabel().setText("b");
        resetButton.setSkin(SkinButton.DEFAULT_SKIN);
        resetButton.tapped.add(this.resetListener);
        panel.addChild(resetButton);

        SkinButton qButton = new SkinButton();
        qButton.init();
        qButton.getLabel().setText("q");
        qButton.setSkin(SkinButton.DEFAULT_SKIN);
        qButton.tapped.add(this.qListener);
        panel.addChild(qButton);

        SkinButton wButton = new SkinButton();
        wButton.init();
        wButton.getLabel().setText("w");
        wButton.setSkin(SkinButton.DEFAULT_SKIN);
        wButton.tapped.add(this.wListener);
        panel.addChild(wButton);

        SkinButton eButton = new SkinButton();
        eButton.init();
        eButton.getLabel().setText("e");
        eButton.setSkin(SkinButton.DEFAULT_SKIN);
        eButton.tapped.add(this.eListener);
        panel.addChild(eButton);

        return panel;
    }

    private void sendEEvent() {
        this.sendSpecialEvent("e");
    }

    /**
     * Does nothing; it gives resetLandscape a Unit-returning task to post.
     */
    private static Unit emptyTask() {
        return null;
    }

    private Unit showThemeDialogTask() {
        this.showThemeDialog();
        return null;
    }

    private void scheduleThemeDialog(Event e) {
        AppContext.getInstance().getThreadController().post(() -> showThemeDialogTask());
    }

    /**
     * Takes the tapped item's value. "default" sets mode "notProvided" and leaves type and
     * intensity as they are. Any other value clears mode to null, sets the type override to "snow"
     * only when none is set, and sets intensity to that value. Example: choosing "heavy" with no
     * override gives snow at heavy. weather.apply then runs through the host thread controller.
     */
    private void onThemeItemClick(ListView listView, AdapterView parent, View view, int pos, long id) {
        String itemName = ((SimpleMenuAdapter.SimpleMenuItem)listView.getAdapter().getItem(pos)).value;
        MomentWeatherController weather = this.host.getModel().getMomentModel().weatherController;
        Precipitation precipitation = weather.getWeather().sky.precipitation;
        boolean isDefault = Assertions.areEqual(itemName, "default");
        precipitation.setMode(isDefault ? "notProvided" : null);
        if (!isDefault) {
            if (precipitation.getTypeOverride() == null) {
                precipitation.setTypeOverride("snow");
            }
            precipitation.setIntensity(itemName);
        }
        this.host.getThreadController().execute(new Task2(){

            @Override
            public void run() {
                weather.apply();
            }
        });
    }

    private void sendQEvent() {
        this.sendSpecialEvent("q");
    }

    /**
     * The panel shows only when the debug panel setting is on and the build is a dev build. The
     * first visible pass creates the panel and fpsCounter and adds the panel to the HUD; later
     * passes only set it visible. When hidden, a panel that was never created needs nothing. An
     * existing panel is hidden and the HUD is invalidated.
     */
    private void updateDebugPanel() {
        HudStage hud = this.host.getGlHost().hud;
        boolean visible = DebugSettings.isPanel() && DebugFlags.isDevBuild;
        if (visible) {
            if (this.debugPanel == null) {
                this.debugPanel = this.createDebugPanel();
                this.fpsCounter = new SoundManager(this.host.getSoundManager());
                hud.addChild(this.debugPanel);
            }
            this.debugPanel.setVisible(true);
            return;
        }
        UiControl panel = this.debugPanel;
        if (panel == null) {
            return;
        }
        panel.setVisible(false);
        hud.invalidate();
    }

    /**
     * Runs specialEvent on the host thread controller through a Task2; the string is captured for
     * the task.
     */
    private void sendSpecialEvent(String s) {
        this.host.getThreadController().execute(new Task2(){

            @Override
            public void run() {
                host.getGlHost().hud.getLandscape().specialEvent(s);
            }
        });
    }

    /**
     * The key listener is added only when the activity is a MainActivity. The options listener is
     * added next, and the immediate update makes the panel match current settings without waiting
     * for a change event.
     */
    public void onResume() {
        if (this.host.getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity)this.host.getActivity();
            if (activity == null) {
                return;
            }
            activity.keyEvents.add(this.landscapeListener);
        }
        Options options = Options.getRead();
        options.onChange.add(this.optionsListener);
        this.updateDebugPanel();
    }

    /**
     * Undoes onResume: the key listener is removed only if present, and the options listener is
     * removed. The fpsCounter is stopped and cleared, so the panel no longer holds it.
     */
    public void onPause() {
        Options options;
        Activity tmp = this.host.getActivity();
        if (tmp instanceof MainActivity) {
            MainActivity activity = (MainActivity)tmp;
            if (activity.keyEvents.has(this.landscapeListener)) {
                activity.keyEvents.remove(this.landscapeListener);
            }
        }
        options = Options.getRead();
        options.onChange.remove(this.optionsListener);
        if (this.fpsCounter != null) {
            this.fpsCounter.stop();
            this.fpsCounter = null;
        }
    }

    /**
     * Returns null until updateDebugPanel has built the panel.
     */
    public LayoutContainer getDebugPanel() {
        return this.debugPanel;
    }

    /**
     * Inflates a list layout holding four items, default, light, regular and heavy, and wraps it
     * in an AlertDialog. Taps go to onThemeItemClick with the ListView captured, since the click
     * callback does not pass it as a ListView.
     */
    public void showThemeDialog() {
        Context context = this.host.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        View layout = inflater.inflate(R.layout.simple_list_layout, null);
        ListView listView = layout.findViewById(R.id.list);
        SimpleMenuAdapter.SimpleMenuItem[] items = new SimpleMenuAdapter.SimpleMenuItem[]{new SimpleMenuAdapter.SimpleMenuItem("default", "default"), new SimpleMenuAdapter.SimpleMenuItem("light", "light"), new SimpleMenuAdapter.SimpleMenuItem("regular", "regular"), new SimpleMenuAdapter.SimpleMenuItem("heavy", "heavy")};
        SimpleMenuAdapter adapter = new SimpleMenuAdapter((Context)context, R.layout.simple_list_item, R.id.simple_list_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((e,v,pos,id) -> onThemeItemClick(listView,e,v,pos,id));
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(layout);
        AlertDialog dialog = b.create();
        dialog.show();
    }
}
