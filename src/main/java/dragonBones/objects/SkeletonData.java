package dragonBones.objects;

import java.util.LinkedHashMap;

/**
 * One skeleton file: its frame rate (frames per second), its armatures by name and the scale that
 * multiplies every position in it when armatures are built.
 */
public class SkeletonData {
    public String name;
    public int frameRate = 24;
    public float scale = 1f;
    public final LinkedHashMap<String, ArmatureData> armatures = new LinkedHashMap<>();

    public ArmatureData getArmatureData(String name) {
        return armatures.get(name);
    }
}
