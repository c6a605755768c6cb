package dragonBones.animation;

import app.config2.Log2;
import dragonBones.Armature;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.AnimationData;

/**
 * Plays the named animations of one armature, one at a time; time passes times the time scale.
 */
public class Animation {
    private final Armature armature;
    private AnimationState state;
    private float timeScale = 1f;
    private boolean isDisposed = false;

    public Animation(Armature armature) {
        this.armature = armature;
    }

    /**
     * Plays the animation from its start as many times as the data says.
     */
    public AnimationState gotoAndPlay(String name) {
        return gotoAndPlay(name, -1);
    }

    /**
     * Plays the animation from its start playTimes times (0 = for ever, -1 = as the data says);
     * null, and nothing changes, when the armature has no such animation.
     */
    public AnimationState gotoAndPlay(String name, int playTimes) {
        AnimationState s = createState(name, playTimes);
        if (s == null) return null;
        s.play();
        return s;
    }

    /**
     * Shows the first frame of the animation, not moving.
     */
    public AnimationState gotoAndStop(String name) {
        return createState(name, -1);
    }

    private AnimationState createState(String name, int playTimes) {
        if (isDisposed) return null;
        AnimationData data = name != null ? armature.getArmatureData().animations.get(name) : null;
        if (data == null) {
            Log2.log("Animation, animation not found, armature=" + armature.name + ", name=" + name);
            return null;
        }
        state = new AnimationState(data, armature.getFrameRate(), playTimes < 0 ? data.playTimes : playTimes);
        applyPose();
        return state;
    }

    public void play() {
        if (state != null) state.play();
    }

    public void stop() {
        if (state != null) state.stop();
    }

    public boolean isPlaying() {
        return state != null && state.isPlaying();
    }

    public boolean isComplete() {
        return state != null && state.isComplete();
    }

    /**
     * The current state, null before the first gotoAndPlay/gotoAndStop.
     */
    public AnimationState getState() {
        return state;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    /**
     * Moves a playing animation on by passedTime milliseconds (times the time scale), poses the
     * bones and sends "loopComplete" for each finished loop and "complete" after the last play.
     */
    public void advanceTime(long passedTime) {
        AnimationState s = state;
        if (isDisposed || s == null) return;
        boolean wasComplete = s.isComplete();
        int loops = s.advanceTime(passedTime * timeScale);
        applyPose();
        if (loops == 0) return;
        boolean completeNow = s.isComplete() && !wasComplete;
        int loopEvents = completeNow ? loops - 1 : loops;
        for (int i = 0; i < loopEvents; i++) {
            if (state != s) return;
            armature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, armature, s));
        }
        if (completeNow && state == s) {
            armature.dispatchEvent(new AnimationEvent(AnimationEvent.COMPLETE, armature, s));
        }
    }

    private void applyPose() {
        state.apply(armature.getBones());
        armature.updateBones();
    }

    public void dispose() {
        isDisposed = true;
        state = null;
    }
}
