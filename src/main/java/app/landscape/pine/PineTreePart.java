/*
 * Animates a pine tree landscape part. On attach, every child of the container except the trunk is
 * wrapped in a WindSway, and a periodic ticker advances all of them while the part plays and the
 * wind is nonzero. Context changes go to every sway, and weather changes also re-evaluate whether
 * the ticker runs. Detach stops the ticker and drops the sways; dispose unhooks the ticker.
 */
package app.landscape.pine;

import app.config2.Log2;
import app.datetime.PeriodicTimer;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PineTreePart extends LandscapePart {
    private PeriodicTimer ticker;
    private ArrayList<WindSway> elements;

    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).advance();
            }
        }
    };

    public PineTreePart() {
        super("pine_mc");
        // The period is Log2.g times about 33.3 ms. WindSway.advance multiplies by the same
        // Log2.g, so the sway speed per real second stays roughly constant.
        ticker = new PeriodicTimer((long) (Log2.g * 33.33333333f));
        ticker.onTick.add(tickListener);
        add(new StaticObjectPart("trunk_mc", 400));
    }

    private void updatePlaying() {
        float wind = context.getWindSpeed();
        // The ticker runs only while the part plays, the sways exist between attach and detach,
        // and the wind is nonzero.
        boolean playing = isPlay() && elements != null && wind != 0;
        ticker.setPlay(playing);
    }

    private void update() {
        updatePlaying();
    }

    @Override
    protected void doAttach() {
        // With no display object, elements stays null, so updatePlaying can't switch the ticker
        // on.
        if (dob == null) return;

        elements = new ArrayList<>();

        ArrayList<DisplayObjectContainer> leaveList = new ArrayList<>();
        DisplayObjectContainer sprite = getContainer();
        int count = sprite.getChildren().size();
        for (int i = 0; i < count; i++) {
            // Every child other than the trunk is cast to DisplayObjectContainer, so a child that
            // isn't a container throws ClassCastException.
            DisplayObjectContainer child = (DisplayObjectContainer) sprite.getChildAt(i);
            if (child == null) continue;
            if (Assertions.g(child.name, "trunk_mc")) continue;
            leaveList.add(child);
        }

        int length = leaveList.size();
        for (int i = 0; i < length; i++) {
            DisplayObjectContainer lo = leaveList.get(i);
            WindSway sway = new WindSway(context, lo, getVectorScale());
            elements.add(sway);
        }

        update();

    }

    @Override
    protected void doDetach() {
        ticker.stop();
        if (elements == null) return;
        for (int i = 0; i < elements.size(); i++) {
            WindSway element = elements.get(i);
            element.dispose();
        }
        elements = null;
    }

    @Override
    protected void doDispose() {
        ticker.onTick.remove(tickListener);
        ticker.stop();
        ticker = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (elements == null) return;
        for (int i = 0; i < elements.size(); i++) {
            WindSway element = elements.get(i);
            element.onContextChanged(delta);
        }
        // A weather change can move the wind to or from zero, so the ticker state is checked
        // again.
        if (delta.all || delta.weatherChanged) {
            update();
        }
    }

    @Override
    protected void doPlay(boolean playFlag) {
        updatePlaying();
    }
}
