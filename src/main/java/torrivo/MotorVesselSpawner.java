/*
 * Spawns motor vessels on channel 3 from a one-shot timer. Each firing adds one vessel, launches
 * it, and re-arms the timer only while the part plays. The delay is 0–600 s while there are no
 * vessels and 60–600 s otherwise. The spawner owns the SoundManager that its vessels use for
 * horns. The special event "e" forces an immediate spawn, and vessels dispose themselves through
 * removeVessel when their trip ends.
 */
package torrivo;

import app.datetime.PeriodicTimer;
import app.device2.Assertions;
import app.random.RandomUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import sound.SoundManager;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MotorVesselSpawner extends LandscapePart {
    private SoundManager sound;
    private PeriodicTimer spawnTimer = new PeriodicTimer(1000, 1);
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            MotorVesselPart part = MotorVesselSpawner.this.spawnVessel();
            if (part != null) part.launch();
            MotorVesselSpawner.this.updateNextSpawn();
        }
    };

    public MotorVesselSpawner() {
        super();
    }

    private MotorVesselPart spawnVessel() {
        // Every vessel uses channel 3.
        int channelIndex = 3;
        MotorVesselPart part = new MotorVesselPart(channelIndex);
        this.add(part);
        // A vessel that got no display object is taken out again, and null is returned.
        if (part.dob == null) {
            this.remove(part);
            return null;
        }
        return part;
    }

    private void updateNextSpawn() {
        boolean enabled = this.isPlay();
        spawnTimer.stop();
        if (!(enabled)) return;

        // For example, with no vessels present the first can come at once; with one present at
        // least a minute passes.
        float delaySec = RandomUtils.randomFloatBetween(this.children.size() > 0 ? 60 : 0, 10 * 60);
        long delayMs = (long) (delaySec * 1000);
        spawnTimer.setDelay(delayMs);
        spawnTimer.reset();
        spawnTimer.start();
    }

    public SeaLandscapePart getSeaPart() {
        return (SeaLandscapePart) this.parent;
    }

    public SoundManager getSound() {
        return this.sound;
    }

    @Override
    protected void doAttach() {
        updateNextSpawn();
        spawnTimer.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        this.removeAll();
        spawnTimer.onTick.remove(tickListener);
        spawnTimer.stop();
    }

    @Override
    protected void doDispose() {
        SoundManager sound = this.sound;
        if (sound != null) {
            // Stops any playing horn when the spawner is disposed.
            sound.stop();
        }
    }

    @Override
    protected void doInit() {
        if (this.getSoundManager() == null) return;
        // Without a platform sound manager this stays null, and vessels skip scheduling horns.
        this.sound = new SoundManager(this.getSoundManager());
    }

    @Override
    protected void doPlay(boolean play) {
        updateNextSpawn();
        SoundManager sound = this.sound;
        // Looping follows the play state.
        if (sound != null) sound.setLooping(play);
    }

    @Override
    protected boolean doSpecialEvent(String type) {
        if (Assertions.isEqual(type, "e")) {
            MotorVesselPart part = this.spawnVessel();
            if (part != null) part.launch();
            return true;
        }

        return false;
    }

    /**
     * Called from a vessel's tween-finish listener.
     */
    void removeVessel(MotorVesselPart part) {
        part.dispose();
    }
}
