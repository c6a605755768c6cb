package dragonBones.objects;

/**
 * A key frame of one bone: it lasts duration frames; tweenEasing NaN holds the pose until the next
 * key frame, 0 moves to it linearly, above 0 eases out, below 0 eases in (up to 1 and -1; above 1
 * eases in and out). displayIndex -1 hides the bone.
 */
public class FrameData {
    public int duration = 1;
    public float tweenEasing = 0f;
    public final TransformData transform = new TransformData();
    public int displayIndex;
    public int zOrder;
    public boolean visible = true;
    public float alpha = 1f;

    /**
     * The frame's start within the animation, in frames; set by the parser.
     */
    public int position;
}
