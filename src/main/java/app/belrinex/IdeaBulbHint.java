/*
 * Shows the idea-bulb sprite from the UI atlas, tinted a fixed blue, and pulses the tint strength
 * on every host signal while enabled. The pulse alpha comes from the wall clock, so its speed
 * doesn't depend on how often the signal fires. setEnabled keeps the visible flag, the signal
 * subscription and the sprite's visibility in step.
 */
package app.belrinex;

import app.datetime.BulbHost;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

public class IdeaBulbHint {
    private static int MODE_DIM = 1;
    private static int MODE_PULSE = 2;
    private EventListener pulseListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long eventTime = eventHub.getTime();
            if (mode == MODE_PULSE) {
                long time = System.currentTimeMillis();
                long interval = 2000;
                // phase runs from 0 to just under 1 over each 2000 ms, and alpha is a triangle
                // wave from 0.55 at phase 0 down to 0.2 at phase 0.5. For example, time % 2000 =
                // 500 gives phase 0.25 and alpha 0.375.
                double phase = (float)(time % interval) / interval;
                float alpha = (float)(0.2f + 0.7f * Math.abs(phase - 0.5f));
                float[] colorTransform = bulbSprite.requestColorTransform();
                ColorUtils.setTint(colorTransform, 0x1577C3, alpha);
                bulbSprite.applyColorTransform();
            }
        }
    };
    private int mode = MODE_DIM;
    private boolean visible = true;
    private BulbHost eventHub;
    public TextureQuad bulbSprite;

    public IdeaBulbHint(BulbHost eventHub) {
        this.eventHub = eventHub;
        TextureAtlas atlas = CoreGlView.getThreadInstance().uiAtlas;
        bulbSprite = new TextureQuad(atlas.findFrame("idea-bulb"));
        bulbSprite.setColorLight(0x1577C3);
        mode = MODE_PULSE;
        addListener();
    }

    private void addListener() {
        eventHub.signal.add(pulseListener);
    }

    private void removeListener() {
        eventHub.signal.remove(pulseListener);
    }

    public void setEnabled(boolean value) {
        // The early return stops the listener from being added twice, because the constructor
        // already subscribes while visible starts true.
        if (visible == value) return;
        visible = value;

        if (value) {
            addListener();
        } else {
            removeListener();
        }
        bulbSprite.setVisible(value);
        pulseListener.onEvent(null);
    }

}
