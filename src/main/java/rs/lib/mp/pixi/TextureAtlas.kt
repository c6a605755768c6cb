/*
 * Reads region rectangles from atlas data once at construction and keeps them by name in insertion
 * order. Lookups build TextureRegion objects that share the atlas texture and the stored
 * rectangle. They also build TextureQuad images for single regions and name-sorted arrays of
 * regions that share a prefix. Disposing the atlas disposes its texture.
 */
package rs.lib.mp.pixi

import app.config2.DebugFlags
import data.AtlasData
import data.RegionData

/**
 * Texture atlas. Has a texture and region collection.
 */
class TextureAtlas(val texture: Texture, atlas: AtlasData) {
    private val regions: MutableMap<String, Rectangle> = LinkedHashMap<String, Rectangle>()

    init {
        val n = atlas.size
        for (i in 0..<n) {
            val region: RegionData = atlas.getRegion(i)
            val name: String = region.name()
            // Missing, empty or non-numeric fields read as 0 through parseIntSafe, so a bad field
            // yields a zero value rather than an error.
            val frame = Rectangle(
                parseIntSafe(region.getLeft()).toFloat(),
                parseIntSafe(region.getTop()).toFloat(),
                parseIntSafe(region.getWidth()).toFloat(),
                parseIntSafe(region.getHeight()).toFloat()
            )
            var right = if (region.getRight() != null) region.getRight() else null
            var bottom = if (region.getBottom() != null) region.getBottom() else null
            // Right and bottom are applied only when both are present.
            if (right != null && bottom != null) {
                frame.right = parseIntSafe(right).toFloat()
                frame.bottom = parseIntSafe(bottom).toFloat()
            }
            // A repeated name overwrites the earlier rectangle but keeps its first position in the
            // map.
            regions.put(name, frame)
        }
    }

    fun requireRegion(name: String): TextureQuad {
        return createRegionImage(name)?: error("Required value was null.")
    }

    fun createRegionImage(name: String): TextureQuad? {
        val frame = findFrame(name) ?: return null
        val image = TextureQuad(frame)
        image.name = name
        return image
    }

    fun findFrame(name: String): TextureRegion? {
        val frame = regions.get(name)
        if (frame == null) {
            // When DebugFlags.BETA is set, a missing name throws instead of returning null, so
            // requireRegion and createRegionImage throw as well.
            if (DebugFlags.BETA) {
                throw RuntimeException("BETA, region not found, name=$name")
            }
            return null
        }
        return TextureRegion(this.texture, frame)
    }

    fun getRegions(prefix: String): Array<TextureRegion> = getFramesWithPrefix(prefix)

    fun getFramesWithPrefix(prefix: String): Array<TextureRegion> {
        return collectFrames(prefix)
    }

    /**
     * Frames are appended to list when one is passed, and the array then holds that list's whole
     * content, including entries it already had.
     */
    fun collectFrames(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val result = list ?: ArrayList<TextureRegion>()
        val names: MutableList<String> = listRegionNames(prefix)
        for (name in names) {
            val frame = findFrame(name)
            if (frame != null) {
                result.add(frame)
            }
        }
        return result.toTypedArray<TextureRegion>()
    }

    fun dispose() {
        this.texture.dispose()
    }

    fun listRegionNames(prefix: String): MutableList<String> {
        val result: MutableList<String> = ArrayList<String>()
        val regions = regions.keys
        for (name in regions) {
            // indexOf returning 0 is a prefix test; the default empty prefix matches every name.
            if (name.indexOf(prefix) == 0) result.add(name)
        }
        // Sorting is case-insensitive and character by character, not numeric: frame10 sorts
        // before frame2.
        result.sortWith(RegionNameComparator())
        return result
    }

    /**
     * Returns the stored rectangle itself, the same object held by the regions that findFrame
     * builds.
     */
    fun getFrameData(name: String): Rectangle? {
        return regions.get(name)
    }

    fun parseIntSafe(s: String?): Int {
        var value = 0
        if (s != null && s != "") {
            try {
                value = s.toInt()
            } catch (e: NumberFormatException) {
                // ignore
            }
        }
        return value
    }

    private class RegionNameComparator : Comparator<String?> {
        override fun compare(p0: String?, p1: String?): Int {
            return if (p0 == null && p1 == null) {
                0
            } else if (p0 == null) {
                -1
            } else if (p1 == null) {
                1
            } else p0.compareTo(p1, ignoreCase = true)
        }
    }
}
