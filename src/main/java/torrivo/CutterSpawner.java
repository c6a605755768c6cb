/*
 * Populates and replenishes cutter boats on the sea. On attach, if the wind speed is a number of
 * at least 0, it starts two cutters at random positions mid-flight. It then arms a one-shot timer.
 * Each firing launches one cutter from its channel edge and re-arms the timer with a random 5–30 s
 * delay, but only while the part plays and the wind speed is above 0. The special event "w" forces
 * an immediate launch. Cutters dispose themselves through removeCutter when their flight ends.
 */
package torrivo;

import app.datetime.PeriodicTimer;
import app.device2.Assertions;
import app.random.RandomUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CutterSpawner extends LandscapePart {
    private PeriodicTimer spawnTimer = new PeriodicTimer(1000, 1);
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Reaching this while detached is treated as an error and throws.
            if (!(CutterSpawner.this.isAttached)) throw new RuntimeException("not attached");
            CutterPart part = CutterSpawner.this.spawnRandom();
            if (part != null) part.launch();
            CutterSpawner.this.updateNextSpawn();
        }
    };

    public CutterSpawner() {
        super();
    }

    private CutterPart spawnRandom() {
        return spawnCutter(-1);
    }

    private CutterPart spawnCutter(int channelIndex) {
        // −1 asks for a weighted random channel; any other value is used as is.
        int index = -1 == channelIndex ? this.randomIndex() : channelIndex;
        CutterPart part = new CutterPart(index);
        this.add(part);
        // A CutterPart without a texture leaves dob null after attaching, so it is removed and
        // null is returned.
        if (part.dob == null) {
            this.remove(part);
            part = null;
        }
        return part;
    }

    private int randomIndex() {
        float r = (float) Math.random();

        // Gives channel 2 for r < 0.2 (20%), channel 1 for 0.2 ≤ r < 0.3 (10%), and channel 0
        // otherwise (70%).
        if (r < 0.2) return 2;
        if (r < 0.3) return 1;
        return 0;
    }

    private void populate() {
        float windSpeed = this.context.getWeather().wind.speed.getValue();
        // NaN or negative wind skips the initial cutters, while zero wind still places them.
        if (Float.isNaN(windSpeed)) return;
        if (windSpeed < 0) return;
        int n = 2;
        for (int i = 0; i < n; i++) {
            CutterPart part = this.spawnCutter(-1);
            if (part != null) {
                part.startFlight(true);
            }
        }
    }

    private void updateNextSpawn() {
        // Stopping first means that pausing or calm wind leaves no pending spawn.
        spawnTimer.stop();
        float windSpeed = context.getWeather().wind.speed.getValue();
        boolean isMovementNeeded = this.isPlay() && windSpeed > 0;
        if (!isMovementNeeded) return;

        float delaySec = RandomUtils.randomFloatBetween(5, 30);
        // For example, 12.5 s becomes 12500 ms.
        long delayMs = (long) (delaySec * 1000);
        spawnTimer.setDelay(delayMs);
        spawnTimer.reset();
        if (isPlay()) spawnTimer.start();
    }

    public SeaLandscapePart getSeaPart() {
        return (SeaLandscapePart) this.parent;
    }

    @Override
    protected void doAttach() {
        this.populate();
        updateNextSpawn();
        spawnTimer.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        // Removes all cutters on detach; a new set is populated on the next attach.
        this.removeAll();
        spawnTimer.onTick.remove(tickListener);
        spawnTimer.stop();
    }

    @Override
    protected void doPlay(boolean play) {
        spawnTimer.setPlay(play);
        updateNextSpawn();
    }

    @Override
    protected boolean doSpecialEvent(String type) {
        if (Assertions.isEqual(type, "w")) {
            CutterPart part = this.spawnCutter(-1);
            if (part != null) part.launch();
            return true;
        }

        return false;
    }

    /**
     * Called from a cutter's finish listener.
     */
    void removeCutter(CutterPart part) {
        part.dispose();
    }
}
