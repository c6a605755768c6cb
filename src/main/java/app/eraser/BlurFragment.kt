/*
 * Shows a sky-edge blur editor over a photo and its mask, and rebuilds a blurred preview whenever
 * the outline, radius or sampling slider moves. Once a photo loads, onAfterPhotoLoaded wires up
 * the sliders and draws a first preview. When the photo data has no source, it also starts a task
 * that swaps in full-size bitmaps and redraws. Slider positions map to a blur radius of 1 + 24 ×
 * value and a scale of 0.9 × value. When cropping is suspended, the slider values are written into
 * a copy of the landscape manifest, which then replaces the original.
 */
package app.eraser

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.i18n.Localization
import app.util.view.setVisibleOrGone
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import rs.lib.task2.Task2
import valdero.log.ValdeRoLogger
import yo.app.R

open class BlurFragment : ValdeRoPreviewFragment(TAG) {
    /**
     * The running full-size load. It is set from start until the end of its finish callback, and
     * hideProgress waits while it reports unfinished.
     */
    private var fullSizeTask: Task2? = null

    /**
     * Reused for every preview. updatePreview overwrites radius and scale before passing it on, so
     * the NaN start values are never used there.
     */
    private val blurParams2 = BlurParams(Float.NaN, Float.NaN)
    /**
     * Holds the full-size bitmaps once they are loaded; until then the getters below fall back to
     * the photo data's bitmaps.
     */
    private val bitmaps = BlurBitmaps()

    init {
        mode = Mode.MODE_BLUR
    }

    private fun getBlurRadiusSlider() = getRootView().findViewById<Slider>(R.id.blur_radius)
    /**
     * For example, a slider value of 0.5 gives 1 + 24 × 0.5 = 13.
     */
    private fun getBlurRadius() = 1 + 24 * getBlurRadiusSlider().value

    private fun getBlurSamplingSlider(): Slider = getRootView().findViewById(R.id.blur_sampling)
    /**
     * For example, a slider value of 0.5 gives a scale of 0.45.
     */
    private fun getBlurSampling() = 0.9f * getBlurSamplingSlider().value

    private fun getBottomControlsContainer() = getRootView().findViewById<View>(R.id.blur_container)

    private fun getTitleView() = getBottomControlsContainer().findViewById<TextView>(R.id.title)

    private fun getOutlineSlider() = getBottomControlsContainer().findViewById<Slider>(R.id.outline)

    private fun getMaskBitmap(): Bitmap =
        bitmaps.maskBitmap ?: getPhotoData().photoBitmap ?: throw IllegalStateException("Required value was null.")

    private fun getPhotoBitmap(): Bitmap =
        bitmaps.photoBitmap ?: getPhotoData().maskBitmap ?: throw IllegalStateException("Required value was null.")

    /**
     * Container with the crop view
     */
    private fun getCropViewContainer() = getRootView().findViewById<View>(R.id.crop_view_container)

    private fun getRootView(): View = requireView()

    /**
     * Load photo and mask bitmaps in full resolution for blur preview edit.
     */
    private fun loadFullSizePhotoAndMask() {
        ValdeRoLogger.logInfo(logTag, "loadFullSizePhotoAndMask")
        showProgress()
        // Only one full-size load may be pending; a second call while one runs throws
        // IllegalStateException.
        check(fullSizeTask == null)
        val landscapeInfo = getPhotoData().landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val task = LoadFileLandscapeTask(landscapeInfo.getDefaultView())
        fullSizeTask = task
        // The one-shot callback calls hideProgress while fullSizeTask is still set, stores both
        // bitmaps before applyOutline reads them, and clears fullSizeTask last.
        task.onFinishSignal.addOnceFunction {
            ValdeRoLogger.logInfo(logTag, "loadFullSizePhotoAndMask: loaded")
            hideProgress()
            bitmaps.photoBitmap = task.photoBitmap
            bitmaps.maskBitmap = task.maskBitmap
            // applyOutline reads the sliders and redraws, so it is posted to the main thread
            // instead of running inside the callback.
            Dispatcher.getMainThread().post {
                applyOutline()
            }
            fullSizeTask = null
        }
        task.start()
    }

    private fun updatePreviewFromRadius() {
        updatePreview(getBlurRadius(), getBlurSampling())
    }

    private fun updatePreviewFromSampling() {
        updatePreview(getBlurRadius(), getBlurSampling())
    }

    /**
     * Derives radius and sampling from the outline slider, moves the other two sliders to match,
     * then redraws. For example, outline 0.5 gives radius 13 (radius slider 0.5) and sampling 0.15
     * (sampling slider about 0.167); outline 0 gives 1 and 0.2, and outline 1 gives 25 and 0.1.
     */
    private fun applyOutline() {
        val outline = getOutlineSlider().value
        ValdeRoLogger.logInfo(logTag, "onApplyOutline: outline=$outline")
        val radius = 1f + 24f * outline
        // Setting values here fires the change listeners with fromUser false, so they neither mark
        // the landscape changed nor call back into this method.
        getBlurRadiusSlider().value = (radius - 1) / 24f
        val sampling = 0.2f - 0.1f * outline
        // For outline values from 0 to 1, this lands between about 0.111 and 0.222, inside the 0.1
        // to 1 range set in onAfterPhotoLoaded.
        getBlurSamplingSlider().value = sampling / 0.9f
        updatePreview(radius, sampling)
    }

    private fun updatePreview(radius: Float, sampling: Float) {
        ValdeRoLogger.logInfo(logTag, "updatePreview: scale=$sampling, radius=$radius")
        blurParams2.radius = radius
        blurParams2.scale = sampling
        // A NaN radius, or one whose integer part is 1, passes null blur params to composePreview.
        // For example, a radius of 1.9 gives no blur, while 2.0 does.
        val blur = if (radius.isNaN() || radius.toInt() == 1) null else blurParams2
        val bitmap = composePreview(getPhotoBitmap(), getMaskBitmap(), blur)
        onPreviewReady(bitmap)
    }

    override fun hideProgress() {
        // Keeps the progress indicator showing while the full-size load is unfinished; with no
        // task, it hides as usual.
        if (fullSizeTask?.isFinished() == false) {
            ValdeRoLogger.logInfo(logTag, "hideProgress: skipping. Task is running")
            return
        }
        super.hideProgress()
    }

    override fun onAfterPhotoLoaded() {
        setVisibleOrGone(getBottomControlsContainer(), true)
        setVisibleOrGone(getCropViewContainer(), false)

        val info = getPhotoData() ?: return
        val landscapeInfo = info.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val blurRadius = landscapeInfo.getDefaultView().manifest.maskBlurRadius
        // The outline slider starts from the manifest's stored maskBlurRadius, or 0 when none is
        // stored (NaN).
        val outline = if (blurRadius.isNaN()) 0f else blurRadius
        getTitleView().text = Localization.translate("Sky edge")
        getOutlineSlider().value = 24 * outline / 24
        // The listeners act only on user drags, marking the landscape changed before they redraw.
        getOutlineSlider().addOnChangeListener { _, _, fromUser ->
            if (fromUser) {
                setLandscapeUpdated(true)
                applyOutline()
            }
        }
        getOutlineSlider().labelBehavior = LabelFormatter.LABEL_GONE
        getBlurRadiusSlider().addOnChangeListener { _, _, fromUser ->
            if (fromUser) {
                setLandscapeUpdated(true)
                updatePreviewFromRadius()
            }
        }
        // The range is set before the closing applyOutline call assigns the sampling slider a
        // value.
        getBlurSamplingSlider().valueFrom = 0.1f
        getBlurSamplingSlider().valueTo = 1f
        getBlurSamplingSlider().addOnChangeListener { _, _, fromUser ->
            if (fromUser) {
                setLandscapeUpdated(true)
                updatePreviewFromSampling()
            }
        }

        // The first preview uses whatever bitmaps exist now; a full-size load, if started below,
        // redraws when it finishes.
        applyOutline()
        if (!info.hasSource()) loadFullSizePhotoAndMask()
    }

    override fun onDestroy() {
        bitmaps.recycle()
        fullSizeTask?.let {
            // Listeners are removed before cancelling, so the finish callback cannot store bitmaps
            // or read the view after destruction.
            it.onFinishSignal.clear()
            it.cancel()
            fullSizeTask = null
        }
        super.onDestroy()
    }

    /**
     * Works on a copy of the manifest and swaps it in only after the default view has been
     * updated, then applies the landscape info.
     */
    override fun onCropSuspend() {
        val info = getPhotoData() ?: return
        val landscapeInfo = info.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val original = landscapeInfo.manifest
        val data = original.copy()
        // In debug builds, checks that the unmodified copy serialises exactly like the original.
        if (DebugFlags.isDebug) {
            val originalJson = original.toString()
            val json = data.toString()
            check(originalJson == json) { "manifests mismatch" }
        }
        val defaultView = data.getDefaultView()
        val radius = getBlurRadius()
        // Blur is kept only when the radius is 2 or more. The stored values are the raw slider
        // positions, not the derived radius and scale, and maskBlurRadius seeds the outline slider
        // on the next load.
        if (radius.toInt() > 1) {
            defaultView.maskBlurRadius = getBlurRadiusSlider().value
            defaultView.maskBlurScale = getBlurSamplingSlider().value
        } else {
            defaultView.resetMaskBlur()
        }
        landscapeInfo.manifest = data
        landscapeInfo.apply()
        ValdeRoLogger.logInfo(logTag, "doStoreChanges: fScale=${getBlurSamplingSlider().value}, fRadius=${getBlurRadiusSlider().value}")
    }

    /**
     * Holds the full-size bitmaps; recycle releases whichever of the two are present.
     */
    class BlurBitmaps {
        var photoBitmap: Bitmap? = null
        var maskBitmap: Bitmap? = null

        fun recycle() {
            photoBitmap?.recycle()
            maskBitmap?.recycle()
        }
    }

    companion object {
        private const val TAG = "BlurFragment"
    }
}
