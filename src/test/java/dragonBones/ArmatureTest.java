/*
 * Builds a DragonBones skeleton in memory with FlatBufferBuilder and parses it through FbArmature
 * and DragonBonesDataParser. It pairs the skeleton with a sprite tree of named pictures on a fake
 * renderer and texture, then builds armature "Profile" with ArmatureFactory. The tests check that
 * a child bone's global matrix goes through its scaled, rotated parent, and which display a bone
 * gets. They also check playback: a one-shot run stopping on its last frame with a single complete
 * event, loop events counted per loop, and the position after a very long run. Before each test,
 * setUp installs a main-thread controller.
 */
package dragonBones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.storage.FbArmature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.SkeletonData;
import dragonBones.objects.fb.DragonBonesDataParser;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.fb.MpFbDisplayObject;
import rs.lib.mp.pixi.AbstractRenderer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureManager;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArmatureTest {
    @Before
    public void setUp() {
        // A controller on the main looper becomes the main one and is registered for the thread
        // running the test.
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Thread.currentThread());
    }

    /**
     * Renderer with no GL behind it. render does nothing and isValid is always true, while
     * createRenderState throws, so a path that needs a real stage fails at once.
     */
    static class FakeRenderer extends AbstractRenderer {
        FakeRenderer() {
            super("test");
        }

        @Override public TextureManager createTextureManager() { return new TextureManager(this); }
        @Override public void render(DisplayObject displayObject) { }
        @Override public TextureManager createDefaultTextureManager() { return createTextureManager(); }
        @Override public Stage createRenderState() { throw new UnsupportedOperationException(); }
        @Override public boolean isValid() { return true; }
    }

    /**
     * Reports no GPU memory and claims success on GL creation without doing anything; it exists
     * only so SpriteTree has a texture.
     */
    static class FakeTexture extends Texture {
        FakeTexture(TextureManager manager) {
            super(manager, FILTER_BILINEAR);
        }

        @Override public int getMemoryConsumptionGPU() { return 0; }
        @Override public boolean createGLTexture() { return true; }
        @Override public void resize(int newWidth, int newHeight) { }
        @Override public void release() { }
        @Override public void check() { }
    }

    /**
     * Table with 8 slots, of which only 0 to 3 are set: x, y and the same skew in slots 2 and 3.
     * FlatBuffers skips a field equal to its default of 0, so a zero is read back as the default.
     */
    private static int transform(FlatBufferBuilder b, float x, float y, float skew) {
        b.startTable(8);
        b.addFloat(0, x, 0f);
        b.addFloat(1, y, 0f);
        b.addFloat(2, skew, 0f);
        b.addFloat(3, skew, 0f);
        return b.endTable();
    }

    /**
     * All strings, the display table and its vector are finished before the bone table starts,
     * because FlatBuffers cannot build one object while another is open.
     */
    private static int bone(FlatBufferBuilder b, String name, String parent, float x, float y, float skew, String picture) {
        int n = b.createString(name);
        // An offset of 0 marks no parent, and the root bone then leaves slot 1 unset.
        int p = parent != null ? b.createString(parent) : 0;
        int dn = b.createString(picture);
        b.startTable(2);
        b.addOffset(0, dn, 0);
        int display = b.endTable();
        int displays = b.createVectorOfTables(new int[]{display});
        int t = transform(b, x, y, skew);
        b.startTable(5);
        b.addOffset(0, n, 0);
        if (p != 0) b.addOffset(1, p, 0);
        b.addOffset(2, t, 0);
        // Slot 3 of the bone table stays unset; the displays vector goes in slot 4.
        b.addOffset(4, displays, 0);
        return b.endTable();
    }

    /**
     * Duration goes in slot 0 with a default of 1, so a one-frame duration would not be written;
     * the transform goes in slot 2.
     */
    private static int frame(FlatBufferBuilder b, int duration, float x) {
        int t = transform(b, x, 0f, 0f);
        b.startTable(7);
        b.addInt(0, duration, 1);
        b.addOffset(2, t, 0);
        return b.endTable();
    }

    /**
     * Armature "Profile": bone "body" at (10, 0) turned 90 degrees, its child "arm" at (5, 0);
     * animation "wave" (10 frames at 10 fps, once) moves "arm" from x 0 to x 10 in frames 0..5.
     */
    private static SkeletonData skeleton(float scale) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // the child first, so the parser has to order the bones
        int arm = bone(b, "arm", "body", 5f, 0f, 0f, "armPic");
        // Skew 90 goes into both skew slots of the transform, turning the body by 90 degrees.
        int body = bone(b, "body", null, 10f, 0f, 90f, "bodyPic");
        int bones = b.createVectorOfTables(new int[]{arm, body});
        int f0 = frame(b, 5, 0f);
        int f1 = frame(b, 5, 10f);
        // Two frames of 5, so the timeline spans 10 frames, with x going from 0 at frame 0 to 10
        // at frame 5.
        int frames = b.createVectorOfTables(new int[]{f0, f1});
        // The timeline is tied to the bone by the name "arm".
        int tn = b.createString("arm");
        b.startTable(2);
        b.addOffset(0, tn, 0);
        b.addOffset(1, frames, 0);
        int timeline = b.endTable();
        int timelines = b.createVectorOfTables(new int[]{timeline});
        int an = b.createString("wave");
        b.startTable(4);
        b.addOffset(0, an, 0);
        b.addInt(1, 10, 0);
        b.addInt(2, 1, 0);
        b.addOffset(3, timelines, 0);
        int animation = b.endTable();
        int animations = b.createVectorOfTables(new int[]{animation});
        int name = b.createString("Profile");
        b.startTable(3);
        b.addOffset(0, name, 0);
        b.addOffset(1, bones, 0);
        b.addOffset(2, animations, 0);
        int armature = b.endTable();
        int armatures = b.createVectorOfTables(new int[]{armature});
        int sn = b.createString("cat");
        b.startTable(3);
        b.addOffset(0, sn, 0);
        // 10 is written because it differs from this field's default of 24.
        b.addInt(1, 10, 24);
        b.addOffset(2, armatures, 0);
        b.finish(b.endTable());
        FbArmature root = FbArmature.parse(ByteBuffer.wrap(b.sizedByteArray()));
        SkeletonData data = DragonBonesDataParser.INSTANCE.parseSkeletonData(root);
        // Scale is set on the parsed data before the factory builds anything. With 2, body's x of
        // 10 becomes 20 and arm's 5 becomes 10.
        data.scale = scale;
        return data;
    }

    /**
     * Every picture is named after a bone display, "bodyPic" and "armPic", and holds a named child
     * "hat" that tests look up through the bone.
     */
    private static SpriteTree spriteTree() {
        MpFbDisplayObject root = new MpFbDisplayObject(null, "root");
        for (String name : new String[]{"bodyPic", "armPic"}) {
            MpFbDisplayObject pic = new MpFbDisplayObject(null, name);
            pic.setNamed("true");
            MpFbDisplayObject hat = new MpFbDisplayObject(null, "hat");
            hat.setNamed("true");
            pic.addChild(hat);
            root.addChild(pic);
        }
        return new SpriteTree(new FakeTexture(new FakeRenderer().getTextureManager()), root);
    }

    private static Armature build(float scale) {
        return new ArmatureFactory(skeleton(scale), spriteTree()).buildArmature("Profile");
    }

    @Test
    public void childBoneIsPlacedThroughItsParent() {
        Armature armature = build(2f);
        Bone arm = armature.findBone("arm");
        assertSame(armature.findBone("body"), arm.getParent());
        // body at (20, 0) (scale 2) turned 90 degrees: arm's (10, 0) goes to (20, 10)
        float[] m = arm.getGlobalMatrix();
        // Entries 2 and 5 of the global matrix are read as the x and y translation.
        assertEquals(20f, m[2], 1e-4f);
        assertEquals(10f, m[5], 1e-4f);
        DisplayObject picture = arm.getDisplay();
        assertEquals("armPic", picture.getName());
        // The picture hangs directly under the armature's display and not under body's picture, so
        // its own transform carries the full global position, y 10.
        assertSame(armature.getDisplay(), picture.getParent());
        assertEquals(10f, picture.getCustomTransform()[5], 1e-4f);
        assertNotNull(arm.getFbChildByName("hat"));
        // addShallowDob("hat") must return an object named "hat", the same name found through the
        // bone's picture.
        assertEquals("hat", arm.addShallowDob("hat").getName());
    }

    @Test
    public void animationPlaysOnceAndStopsOnItsLastFrame() {
        Armature armature = build(1f);
        final ArrayList<String> events = new ArrayList<>();
        // Records "type:name" for both complete and loop-complete events, so a single entry at the
        // end proves a one-shot run raised no loop event.
        EventListener<Event> listener = e -> events.add(e.getEventType() + ":" + ((AnimationEvent) e).getAnimationName());
        armature.addEventListener(AnimationEvent.COMPLETE, listener);
        armature.addEventListener(AnimationEvent.LOOP_COMPLETE, listener);
        Animation animation = armature.getAnimation();
        animation.gotoAndPlay("wave");
        assertTrue(animation.isPlaying());
        Bone arm = armature.findBone("arm");
        // 250 ms at 10 fps = frame 2.5: halfway from x 0 to x 10 (body turned 90 degrees, so y)
        armature.advanceTime(250);
        assertEquals(5f, arm.getGlobalMatrix()[5], 1e-4f);
        assertTrue(events.isEmpty());
        // 5000 ms is far past the 1000 ms length: playback stops and arm holds its last frame, x
        // 10, which shows as y 10.
        armature.advanceTime(5000);
        assertFalse(animation.isPlaying());
        assertEquals(10f, arm.getGlobalMatrix()[5], 1e-4f);
        assertEquals(1, events.size());
        assertEquals("complete:wave", events.get(0));
    }

    @Test
    public void loopingAnimationReportsEachLoop() {
        Armature armature = build(1f);
        final int[] loops = {0};
        armature.addEventListener(AnimationEvent.LOOP_COMPLETE, e -> loops[0]++);
        // The second argument 0 keeps it looping, as the isPlaying check confirms. 2500 ms is two
        // and a half 1000 ms loops, so two loop events fire.
        armature.getAnimation().gotoAndPlay("wave", 0);
        armature.advanceTime(2500);
        assertEquals(2, loops[0]);
        assertTrue(armature.getAnimation().isPlaying());
    }

    @Test
    public void loopingAnimationKeepsMovingAfterDaysOfPlay() {
        Armature armature = build(1f);
        armature.getAnimation().gotoAndPlay("wave", 0);
        // about twelve days of play, a whole number of loops
        armature.advanceTime(1_000_000_000L);
        // ten 25 ms frames reach frame 2.5 of the next loop
        for (int i = 0; i < 10; i++) {
            // Small steps after a huge total: 10 × 25 ms = 250 ms, and y must again be 5.
            armature.advanceTime(25);
        }
        assertEquals(5f, armature.findBone("arm").getGlobalMatrix()[5], 1e-3f);
    }
}
