/*
 * Loads the UI texture atlas for the device's density bucket as a composite task with one child, a
 * TextureAtlasLoadTask built in doInit. doInit must run before getAtlas or detachAtlas, because
 * atlasTask is lateinit and reading it earlier throws. doFinish carries a cancelled child up to
 * this task. detachAtlas takes the child out of the composite.
 */
package app.core

import core.AppContext
import app.device.DeviceInfo
import app.config2.DensityBuckets
import app.widget3.WidgetBase
import render.GlRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.TaskEvent
import yo.app.R

class UiAtlasLoader(private val renderer: GlRenderer) : CompositeTask() {
    /**
     * Set only in doInit. getAtlas exposes its atlas only after the load succeeded and returns
     * null before that.
     */
    lateinit var atlasTask: TextureAtlasLoadTask
    @JvmField
    var dpiId = 0

    /**
     * Only buckets 0 to 4 have resources here, in this method and in getPngResId. Any other id
     * throws, with the bucket's scale in the message.
     */
    private fun getBinResId(dpiId: Int): Int {
        return when (dpiId) {
            0 -> R.raw.ldpi_ui_bin
            1 -> R.raw.mdpi_ui_bin
            2 -> R.raw.hdpi_ui_bin
            3 -> R.raw.xhdpi_ui_bin
            4 -> R.raw.xxhdpi_ui_bin
            else -> throw IllegalStateException("Unexpected dpiId=$dpiId, dpiScale=${DensityBuckets.instance.scaleFor(dpiId)}")
        }
    }

    private fun getPngResId(dpiId: Int): Int {
        return when (dpiId) {
            0 -> R.raw.ldpi_ui_png
            1 -> R.raw.mdpi_ui_png
            2 -> R.raw.hdpi_ui_png
            3 -> R.raw.xhdpi_ui_png
            4 -> R.raw.xxhdpi_ui_png
            else -> throw IllegalStateException("Unexpected dpiId=$dpiId, dpiScale=${DensityBuckets.instance.scaleFor(dpiId)}")
        }
    }

    /**
     * Scales ExtraSpace by the bucket's factor and truncates. For example, a factor of 1.5 gives
     * 768.
     */
    private fun extraHeightFor(dpiId: Int): Int {
        return (ExtraSpace * DensityBuckets.instance.scaleFor(dpiId)).toInt()
    }

    fun getAtlas(): TextureAtlas? {
        if (!atlasTask.isSuccess) return null
        return atlasTask.atlas
    }

    fun release() {

    }

    /**
     * The atlas now belongs to the font manager and the GL view: the atlas task leaves this task,
     * so nothing done to this loader afterwards reaches the atlas.
     */
    fun detachAtlas() {
        remove(atlasTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled atlas load marks the whole loader as cancelled, after the normal finish
        // handling has run.
        if (atlasTask.isCancelled) {
            isCancelled = true
        }
    }

    override fun doInit() {
        var dpiId = DeviceInfo.dpiId
        var hack = 1f
        // dpi 5 has no own atlas, the dpi 4 atlas is scaled up instead
        if (dpiId == 5) {
            // hackScale becomes the bucket-5 factor divided by the bucket-4 factor. For every
            // other bucket it stays 1.
            hack = DensityBuckets.instance.scaleFor(5) / DensityBuckets.instance.scaleFor(4)
            dpiId = 4
        }
        this.dpiId = dpiId
        val context = AppContext.getInstance().getContext()
        // Both anonymous widgets capture the local, already remapped dpiId. Their
        // getPreferredHeight returns the PNG and the binary resource id of that bucket.
        atlasTask = TextureAtlasLoadTask(renderer, object: WidgetBase(context) {
            override fun getPreferredHeight(): Int {
                return getPngResId(dpiId)
            }
        }, object: WidgetBase(context) {
            override fun getPreferredHeight(): Int {
                return getBinResId(dpiId)
            }
        }, 2).apply {
            hackScale = hack
            extraHeight = extraHeightFor(dpiId)
        }
        add(atlasTask)
    }

    companion object {
        val ExtraSpace = 512
    }

}
