package dragonBones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import dragonBones.animation.Animation;
import dragonBones.objects.ArmatureData;
import dragonBones.objects.BoneData;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A built skeleton: bones in a tree, their pictures in one display container drawn in the bones'
 * depth order, and the animation that moves them. Sends the animation's events ("complete",
 * "loopComplete") to the listeners of their type.
 */
public class Armature {
    public String name;
    final ArmatureData data;
    final ArmatureFactory factory;
    /**
     * Multiplies every position of the skeleton data.
     */
    final float scale;

    private final DisplayObjectContainer display;
    private final Animation animation;
    private final ArrayList<Bone> bones = new ArrayList<>();
    private final HashMap<String, Bone> boneMap = new HashMap<>();
    private final ArrayList<Bone> drawOrder = new ArrayList<>();
    private final HashMap<String, EventDispatcher<Event>> dispatchers = new HashMap<>();
    private boolean isDisposed = false;

    Armature(ArmatureFactory factory, ArmatureData data, float scale) {
        this.factory = factory;
        this.data = data;
        this.name = data.name;
        this.scale = scale;
        display = new DisplayObjectContainer();
        display.setName(data.name);
        for (int i = 0; i < data.bones.size(); i++) {
            BoneData boneData = data.bones.get(i);
            Bone bone = new Bone(this, boneData);
            if (boneData.parent != null) {
                bone.parent = boneMap.get(boneData.parent);
            }
            bones.add(bone);
            boneMap.put(bone.name, bone);
            drawOrder.add(bone);
        }
        animation = new Animation(this);
    }

    /**
     * Builds the pictures (every one, or only those shown when lazy), puts them in the container in
     * depth order and places them in the pose of the data.
     */
    void init(boolean lazyDisplayObjects) {
        for (int i = 0; i < bones.size(); i++) {
            Bone bone = bones.get(i);
            if (!lazyDisplayObjects) {
                bone.buildAllDisplays();
            }
            // The shown picture is built in any case.
            bone.selectDisplay();
            bone.getDisplay();
        }
        sortDrawOrder();
        rebuildDisplayList();
        updateBones();
    }

    public String getName() {
        return name;
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Frames per second of the skeleton's animations.
     */
    public int getFrameRate() {
        return factory.getSkeletonData().frameRate;
    }

    public ArmatureData getArmatureData() {
        return data;
    }

    /**
     * Bones in data order: every parent before its children.
     */
    public ArrayList<Bone> getBones() {
        return bones;
    }

    /**
     * The bone with the name, null when there is none.
     */
    public Bone findBone(String boneName) {
        return boneMap.get(boneName);
    }

    public Bone findBoneOrNull(String boneName) {
        return boneMap.get(boneName);
    }

    /**
     * Moves the animation on by time (milliseconds, times the animation's time scale).
     */
    public void advanceTime(long time) {
        if (isDisposed) return;
        animation.advanceTime(time);
    }

    public void addEventListener(String type, EventListener<Event> listener) {
        EventDispatcher<Event> dispatcher = dispatchers.get(type);
        if (dispatcher == null) {
            dispatcher = new EventDispatcher<>(false);
            dispatchers.put(type, dispatcher);
        }
        dispatcher.add(listener);
    }

    public void removeEventListener(String type, EventListener<Event> listener) {
        EventDispatcher<Event> dispatcher = dispatchers.get(type);
        if (dispatcher == null) return;
        dispatcher.remove(listener);
    }

    public boolean hasEventListener(String type) {
        EventDispatcher<Event> dispatcher = dispatchers.get(type);
        return dispatcher != null && dispatcher.hasListeners();
    }

    public void dispatchEvent(Event event) {
        EventDispatcher<Event> dispatcher = dispatchers.get(event.getEventType());
        if (dispatcher == null) return;
        dispatcher.dispatch(event);
    }

    /**
     * Places every bone and picture after the animation changed the bones; swaps pictures and
     * redraws in depth order when the key frames ask for it.
     */
    public void updateBones() {
        boolean displayChanged = false;
        boolean orderChanged = false;
        for (int i = 0; i < bones.size(); i++) {
            Bone bone = bones.get(i);
            DisplayObject before = bone.getShownDisplay();
            if (bone.selectDisplay()) {
                bone.requestDisplay(bone.frameDisplayIndex);
                if (bone.getShownDisplay() != before) displayChanged = true;
            }
        }
        for (int i = 1; i < drawOrder.size(); i++) {
            if (compare(drawOrder.get(i - 1), drawOrder.get(i)) > 0) {
                orderChanged = true;
                break;
            }
        }
        if (orderChanged) sortDrawOrder();
        if (displayChanged || orderChanged) rebuildDisplayList();
        for (int i = 0; i < bones.size(); i++) {
            bones.get(i).update();
        }
    }

    private int compare(Bone a, Bone b) {
        int d = a.getZOrder() - b.getZOrder();
        if (d != 0) return d;
        return bones.indexOf(a) - bones.indexOf(b);
    }

    private void sortDrawOrder() {
        Collections.sort(drawOrder, this::compare);
    }

    private void rebuildDisplayList() {
        // Pictures a bone no longer shows leave the container too.
        while (display.getChildren().size() > 0) {
            display.removeChild(display.getChildAt(0));
        }
        for (int i = 0; i < drawOrder.size(); i++) {
            DisplayObject d = drawOrder.get(i).getShownDisplay();
            if (d == null) continue;
            display.addChild(d);
        }
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    public void dispose() {
        if (isDisposed) return;
        isDisposed = true;
        animation.dispose();
        for (int i = 0; i < bones.size(); i++) {
            bones.get(i).dispose();
        }
        display.dispose();
        bones.clear();
        boneMap.clear();
        drawOrder.clear();
        dispatchers.clear();
    }
}
