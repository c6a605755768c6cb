package dragonBones.objects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An armature as authored: its bones, every parent before its children, and its animations.
 */
public class ArmatureData {
    public String name;
    public final ArrayList<BoneData> bones = new ArrayList<>();
    public final HashMap<String, AnimationData> animations = new HashMap<>();
    /**
     * The animation the armature starts with, the first one in the file.
     */
    public String defaultAnimation;

    public BoneData getBoneData(String name) {
        for (int i = 0; i < bones.size(); i++) {
            BoneData b = bones.get(i);
            if (b.name.equals(name)) return b;
        }
        return null;
    }
}
