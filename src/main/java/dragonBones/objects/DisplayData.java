package dragonBones.objects;

/**
 * One picture a bone can show: the key of the sprite tree node it is built from and its placement
 * relative to the bone.
 */
public class DisplayData {
    public String name;
    public final TransformData transform = new TransformData();
}
