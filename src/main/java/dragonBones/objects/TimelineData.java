package dragonBones.objects;

import java.util.ArrayList;

/**
 * The key frames of one bone in one animation, in time order.
 */
public class TimelineData {
    public String name;
    public final ArrayList<FrameData> frames = new ArrayList<>();
}
