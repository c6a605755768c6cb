package dragonBones.objects.fb

import app.natives.NativeNode
import dragonBones.objects.AnimationData
import dragonBones.objects.ArmatureData
import dragonBones.objects.BoneData
import dragonBones.objects.DisplayData
import dragonBones.objects.FrameData
import dragonBones.objects.SkeletonData
import dragonBones.objects.TimelineData
import dragonBones.objects.TransformData

/**
 * Reads a skeleton flatbuffers file into [SkeletonData]. Tables and their fields, by number:
 * - root: 0 name, 1 frameRate (int, 24), 2 armatures [Armature]
 * - Armature: 0 name, 1 bones [Bone], 2 animations [Animation]
 * - Bone: 0 name, 1 parent (absent for a root bone), 2 transform, 3 zOrder (int), 4 displays [Display]
 * - Display: 0 name (sprite tree key), 1 transform
 * - Transform: 0 x, 1 y, 2 skewX, 3 skewY (degrees), 4 scaleX (1), 5 scaleY (1), 6 pivotX, 7 pivotY
 * - Animation: 0 name, 1 duration (frames), 2 playTimes (0 = loop), 3 timelines [Timeline]
 * - Timeline: 0 name (bone), 1 frames [Frame]
 * - Frame: 0 duration (frames, 1), 1 tweenEasing (0; NaN = no tween), 2 transform,
 *   3 displayIndex (0; -1 hides), 4 zOrder, 5 visible (true), 6 alpha (1)
 */
object DragonBonesDataParser {

    fun parseSkeletonData(root: NativeNode): SkeletonData {
        val data = SkeletonData()
        data.name = root.getString(0)
        data.frameRate = root.getInt(1, 24)
        for (i in 0 until root.getNodeCount(2)) {
            val armature = parseArmature(root.getNodeAt(2, i))
            data.armatures[armature.name] = armature
        }
        return data
    }

    private fun parseArmature(node: NativeNode): ArmatureData {
        val armature = ArmatureData()
        armature.name = checkNotNull(node.getString(0)) { "armature without name" }
        val bones = ArrayList<BoneData>()
        for (i in 0 until node.getNodeCount(1)) {
            bones.add(parseBone(node.getNodeAt(1, i)))
        }
        // Parents first, so that a bone's parent is always built and placed before it.
        val placed = HashSet<String>()
        while (bones.isNotEmpty()) {
            val before = bones.size
            val it = bones.iterator()
            while (it.hasNext()) {
                val bone = it.next()
                if (bone.parent == null || placed.contains(bone.parent)) {
                    armature.bones.add(bone)
                    placed.add(bone.name)
                    it.remove()
                }
            }
            if (bones.size == before) {
                throw IllegalStateException("armature ${armature.name}: bone parent missing, bone=${bones[0].name}, parent=${bones[0].parent}")
            }
        }
        for (i in 0 until node.getNodeCount(2)) {
            val animation = parseAnimation(node.getNodeAt(2, i))
            if (armature.defaultAnimation == null) armature.defaultAnimation = animation.name
            armature.animations[animation.name] = animation
        }
        return armature
    }

    private fun parseBone(node: NativeNode): BoneData {
        val bone = BoneData()
        bone.name = checkNotNull(node.getString(0)) { "bone without name" }
        bone.parent = node.getString(1)
        parseTransform(node.getNode(2), bone.transform)
        bone.zOrder = node.getInt(3, 0)
        for (i in 0 until node.getNodeCount(4)) {
            val d = node.getNodeAt(4, i)
            val display = DisplayData()
            display.name = d.getString(0)
            parseTransform(d.getNode(1), display.transform)
            bone.displays.add(display)
        }
        return bone
    }

    private fun parseTransform(node: NativeNode?, out: TransformData) {
        if (node == null) return
        out.x = node.getFloat(0, 0f)
        out.y = node.getFloat(1, 0f)
        out.skewX = Math.toRadians(node.getFloat(2, 0f).toDouble()).toFloat()
        out.skewY = Math.toRadians(node.getFloat(3, 0f).toDouble()).toFloat()
        out.scaleX = node.getFloat(4, 1f)
        out.scaleY = node.getFloat(5, 1f)
        out.pivotX = node.getFloat(6, 0f)
        out.pivotY = node.getFloat(7, 0f)
    }

    private fun parseAnimation(node: NativeNode): AnimationData {
        val animation = AnimationData()
        animation.name = checkNotNull(node.getString(0)) { "animation without name" }
        animation.duration = node.getInt(1, 0)
        animation.playTimes = node.getInt(2, 0)
        var length = 0
        for (i in 0 until node.getNodeCount(3)) {
            val t = node.getNodeAt(3, i)
            val timeline = TimelineData()
            timeline.name = t.getString(0)
            var position = 0
            for (j in 0 until t.getNodeCount(1)) {
                val f = t.getNodeAt(1, j)
                val frame = FrameData()
                frame.duration = f.getInt(0, 1)
                frame.tweenEasing = f.getFloat(1, 0f)
                parseTransform(f.getNode(2), frame.transform)
                frame.displayIndex = f.getInt(3, 0)
                frame.zOrder = f.getInt(4, 0)
                frame.visible = f.getBoolean(5, true)
                frame.alpha = f.getFloat(6, 1f)
                frame.position = position
                position += frame.duration
                timeline.frames.add(frame)
            }
            length = maxOf(length, position)
            animation.timelines[timeline.name] = timeline
        }
        // Without a stated length the animation lasts as long as its longest timeline.
        if (animation.duration <= 0) animation.duration = length
        return animation
    }
}
