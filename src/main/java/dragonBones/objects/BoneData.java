package dragonBones.objects;

import java.util.ArrayList;

/**
 * A bone of the armature as authored: its parent (null for a root bone), the placement in the
 * parent's space when no animation moves it, its depth among the armature's displays and the
 * pictures it can show (the first one is shown unless a frame picks another).
 */
public class BoneData {
    public String name;
    public String parent;
    public final TransformData transform = new TransformData();
    public int zOrder;
    public final ArrayList<DisplayData> displays = new ArrayList<>();
}
