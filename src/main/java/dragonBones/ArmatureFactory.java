package dragonBones;

import dragonBones.objects.ArmatureData;
import dragonBones.objects.DisplayData;
import dragonBones.objects.SkeletonData;
import rs.lib.mp.fb.MpFbDisplayObject;
import rs.lib.mp.fb.MpFbDisplayObjectHolder;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SpriteTree;

/**
 * Builds armatures of one skeleton, their pictures cut from a sprite tree by display name.
 */
public class ArmatureFactory {
    /**
     * When true, a bone's pictures are built only when first shown; otherwise all at once.
     */
    public boolean lazyDisplayObjects = false;

    private final SkeletonData skeletonData;
    private SpriteTree spriteTree;

    public ArmatureFactory(SkeletonData skeletonData, SpriteTree spriteTree) {
        this.skeletonData = skeletonData;
        this.spriteTree = spriteTree;
    }

    public SkeletonData getSkeletonData() {
        return skeletonData;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    public void setSpriteTree(SpriteTree spriteTree) {
        this.spriteTree = spriteTree;
    }

    /**
     * A new armature in the pose of the data; throws when the skeleton has no armature of that name.
     */
    public Armature buildArmature(String name) {
        ArmatureData data = skeletonData.getArmatureData(name);
        if (data == null) {
            throw new IllegalArgumentException("ArmatureFactory.buildArmature(), armature not found, name=" + name
                    + ", skeleton=" + skeletonData.name);
        }
        Armature armature = new Armature(this, data, skeletonData.scale);
        armature.init(lazyDisplayObjects);
        return armature;
    }

    /**
     * The picture with its children built, keeping its sprite tree node so that named children can
     * be added later; null when the tree has no such node.
     */
    DisplayObject buildDisplay(DisplayData displayData) {
        SpriteTree tree = spriteTree;
        if (tree == null) {
            throw new IllegalStateException("ArmatureFactory, sprite tree not attached, skeleton=" + skeletonData.name);
        }
        MpFbDisplayObject dob = tree.findDob(displayData.name);
        if (dob == null) {
            tree.buildByKey(displayData.name); // reports the missing key
            return null;
        }
        DisplayObject display = tree.buildTree(dob);
        display.data = new MpFbDisplayObjectHolder(dob);
        return display;
    }

    public void dispose() {
        spriteTree = null;
    }
}
