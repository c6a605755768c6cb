package dragonBones.objects;

import java.util.HashMap;

/**
 * A named animation of an armature: its length in frames, how many times it plays by default
 * (0 = loops for ever) and a timeline per animated bone, keyed by bone name.
 */
public class AnimationData {
    public String name;
    public int duration;
    public int playTimes;
    public final HashMap<String, TimelineData> timelines = new HashMap<>();
}
