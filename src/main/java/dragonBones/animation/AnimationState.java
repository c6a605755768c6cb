package dragonBones.animation;

import java.util.ArrayList;

import dragonBones.Bone;
import dragonBones.objects.AnimationData;
import dragonBones.objects.FrameData;
import dragonBones.objects.TimelineData;
import dragonBones.objects.TransformData;

/**
 * One run of an animation: its time (milliseconds), how many times it plays (0 = for ever) and
 * whether it is moving. Finished, it stays on its last frame.
 */
public class AnimationState {
    final AnimationData data;
    private final float frameRate;
    private final int playTimes;
    /**
     * Time within the whole run, milliseconds; for an endless run, within the current loop.
     */
    private float time = 0f;
    private int completedLoops = 0;
    private boolean isPlaying = false;
    private boolean isComplete = false;
    private final TransformData tweenFrom = new TransformData();

    AnimationState(AnimationData data, float frameRate, int playTimes) {
        this.data = data;
        this.frameRate = frameRate;
        this.playTimes = playTimes;
    }

    public String getName() {
        return data.name;
    }

    public boolean isPlaying() {
        return isPlaying && !isComplete;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public int getPlayTimes() {
        return playTimes;
    }

    /**
     * Time within the current loop, milliseconds.
     */
    public float getCurrentTime() {
        float duration = getDuration();
        if (isComplete || duration <= 0f) return Math.min(time, duration);
        return time - completedLoops * duration;
    }

    /**
     * Length of one loop, milliseconds.
     */
    public float getDuration() {
        return data.duration * 1000f / frameRate;
    }

    public void play() {
        isPlaying = true;
    }

    public void stop() {
        isPlaying = false;
    }

    /**
     * Moves the time on by passedTime milliseconds when playing; returns the loops it finished and
     * marks the state complete after the last play.
     */
    int advanceTime(float passedTime) {
        if (!isPlaying() || passedTime <= 0f) return 0;
        float duration = getDuration();
        if (duration <= 0f) {
            isComplete = true;
            return 1;
        }
        time += passedTime;
        int loops = (int) (time / duration) - completedLoops;
        if (playTimes > 0 && time >= duration * playTimes) {
            time = duration * playTimes;
            loops = playTimes - completedLoops;
            isComplete = true;
        }
        completedLoops += loops;
        if (playTimes == 0) {
            time %= duration;
            completedLoops = 0;
        }
        return loops;
    }

    /**
     * Puts every bone of the armature in this state's pose; bones without a timeline take the pose
     * of the data.
     */
    void apply(ArrayList<Bone> bones) {
        float frame = getCurrentTime() * frameRate / 1000f;
        for (int i = 0; i < bones.size(); i++) {
            Bone bone = bones.get(i);
            TimelineData timeline = data.timelines.get(bone.name);
            if (timeline == null || timeline.frames.isEmpty()) {
                bone.resetPose();
                continue;
            }
            applyTimeline(bone, timeline, frame);
        }
    }

    private void applyTimeline(Bone bone, TimelineData timeline, float position) {
        ArrayList<FrameData> frames = timeline.frames;
        int index = frames.size() - 1;
        for (int i = 0; i < frames.size(); i++) {
            FrameData f = frames.get(i);
            if (position < f.position + f.duration) {
                index = i;
                break;
            }
        }
        FrameData frame = frames.get(index);
        FrameData next = null;
        if (index + 1 < frames.size()) {
            next = frames.get(index + 1);
        } else if (playTimes == 0 && !isComplete && frames.size() > 1) {
            // A looping animation moves from its last key frame back to the first.
            next = frames.get(0);
        }
        float progress = 0f;
        if (next != null && !Float.isNaN(frame.tweenEasing) && frame.duration > 0) {
            progress = (position - frame.position) / frame.duration;
            if (progress < 0f) progress = 0f;
            if (progress > 1f) progress = 1f;
            progress = getEaseValue(progress, frame.tweenEasing);
        }
        if (progress > 0f) {
            tweenFrom.interpolate(frame.transform, next.transform, progress);
            float alpha = frame.alpha + (next.alpha - frame.alpha) * progress;
            bone.setPose( tweenFrom, frame.displayIndex, frame.zOrder, frame.visible, alpha);
        } else {
            bone.setPose( frame.transform, frame.displayIndex, frame.zOrder, frame.visible, frame.alpha);
        }
    }

    /**
     * The eased progress: easing 0 is linear, up to 1 eases out, down to -1 eases in, above 1 eases
     * in and out.
     */
    static float getEaseValue(float value, float easing) {
        float eased = 1f;
        if (easing > 1f) {
            eased = 0.5f * (1f - (float) Math.cos(value * Math.PI));
            easing -= 1f;
        } else if (easing > 0f) {
            eased = 1f - (1f - value) * (1f - value);
        } else if (easing < 0f) {
            easing *= -1f;
            eased = value * value;
        }
        return (eased - value) * easing + value;
    }
}
