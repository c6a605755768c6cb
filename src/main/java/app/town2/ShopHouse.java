/*
 * Builds a shop house with a garland, one room with two windows and a door, and a ladybug that
 * slowly rotates on every tick while attached. On attach and on each landscape change it checks
 * the day's forecast flag 2: when set, a heart symbol is built and placed beside the ladybug and
 * the ladybug is hidden; otherwise the heart is removed and the ladybug shown. Detach stops the
 * rotation and removes the heart before the base class detaches.
 */
package app.town2;

import app.config2.FloatRange;
import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import yo.lib.gl.effects.valentine.ValentineHeart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ShopHouse extends SimpleHousePart {
    /**
     * Hours of day; each room draws its wake time from 8 to 8.1 and its sleep time from 21 to 22.
     */
    private static FloatRange wakeTimeRange = new FloatRange(8, 8.1f);
    private static FloatRange sleepTimeRange = new FloatRange(21, 22);
    public Door door;
    private ValentineHeart heart;
    private DisplayObject ladybug;

    public ShopHouse(String name, float distance) {
        super(name, distance);

        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(245);
        garland.period = 2000;
        garland.offPhase = 0.1f;
        garland.frameFraction = 0.5f;
        garland.setStyle(1);
        add(garland);
    }

    private EventListener rotationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            float dt = context.ticker.deltaMs / 1000f;
            // Radians per second times seconds: 0.008726646 rad/s is half a degree per second, so
            // a 16 ms tick turns the ladybug about 0.00014 rad.
            float r = rotationSpeed * dt;
            ladybug.setRotation(ladybug.getRotation() + r);
        }
    };

    private float rotationSpeed = 0.008726646f;

    private void refreshHeart() {
        // The heart and the ladybug are shown exclusively, switched by the same flag.
        boolean attached = context.getMomentDay().hasForecastFlag(2);

        setHeartAttached(attached);
        ladybug.setVisible(!attached);
    }

    private void setHeartAttached(boolean attached) {
        // The heart counts as attached only while it has a container; the object itself is kept
        // and reused across detach.
        boolean heartAttached = heart != null && heart.container != null;
        if (heartAttached == attached) return;

        if (!attached) {
            if (heart == null) return;
            if (heart.container == null) return;
            getContainer().removeChild(heart.container);
            heart.detach();
            return;
        }

        if (heart == null) {
            heart = new ValentineHeart(context, getDistance());
        }
        // A fresh display object is built from the symbol on every attach.
        DisplayObjectContainer heartDop = (DisplayObjectContainer) buildDobForKey("ValentineHeartSymbol");
        heart.attach(heartDop);
        // Offsets the heart from the ladybug by 2 and 8 vector units, scaled to screen size.
        heart.container.setX(ladybug.getX() + getVectorScale() * 2);
        heart.container.setY(ladybug.getY() + getVectorScale() * 8);
        heart.container.setScaleX(0.75f);
        heart.container.setScaleY(0.75f);
        getContainer().addChild(heart.container);
    }

    @Override
    protected void doAddRooms() {
        myHouse.getRoomFactory();
        Room room = new Room(myHouse, 2);
        room.wakeTime = RandomUtils.randomFloatInRange(wakeTimeRange);
        room.sleepTime = RandomUtils.randomFloatInRange(sleepTimeRange);
        room.addChild(new SimpleWindow(room, "w1"));
        room.addChild(new SimpleWindow(room, "w2"));

        door = new Door(room);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // Entry point in vector units scaled to screen: x 496, y 1056 + 63 = 1119.
        door.enterScreenPoint = new Matrix2(getVectorScale() * 496, getVectorScale() * (1056 + 63));
        //setting custom door open angle
        door.getController().setMaxAngle(120);
        // Pivot axis 1 together with the 120 maximum angle sets how this door swings open.
        door.getController().setPivotAxis(1);
        room.addChild(door);
    }

    @Override
    protected void doAttach() {
        // Looked up before anything else in attach, since refreshHeart and the neon light update
        // both dereference it.
        ladybug = getContainer().getChildByNameOrNull("ladybug");

        super.doAttach();

        // Added here and removed in doDetach, so rotation runs only while attached.
        context.ticker.onTick.add(rotationListener);
        refreshHeart();
    }

    @Override
    protected void doDetach() {
        context.ticker.onTick.remove(rotationListener);
        // Removes the heart's container and detaches it before the base class tears down.
        setHeartAttached(false);
        super.doDetach();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta context) {
        super.doLandscapeContextChange(context);
        refreshHeart();
    }

    @Override
    protected void doUpdateLight(float[] colorTransform, float[] colorFilter, boolean night) {
        // Only the ladybug receives the neon light treatment in this override.
        updateNeonLight(ladybug, colorTransform, colorFilter, night);
    }
}
