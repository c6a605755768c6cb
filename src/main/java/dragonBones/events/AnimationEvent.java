package dragonBones.events;

import dragonBones.Armature;
import dragonBones.animation.AnimationState;
import rs.lib.mp.event.Event;

/**
 * Sent by an armature when its animation finishes one loop ("loopComplete") or all its plays
 * ("complete").
 */
public class AnimationEvent extends Event {
    public static final String LOOP_COMPLETE = "loopComplete";
    public static final String COMPLETE = "complete";

    public final Armature armature;
    public final AnimationState animationState;

    public AnimationEvent(String type, Armature armature, AnimationState animationState) {
        super(type);
        this.armature = armature;
        this.animationState = animationState;
    }

    public String getAnimationName() {
        return animationState.getName();
    }
}
