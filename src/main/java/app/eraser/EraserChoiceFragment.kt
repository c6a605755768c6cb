package app.eraser

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.config2.Analytics
import app.config2.ErrorReporter
import app.config2.ExceptionFormatter
import app.device.DeviceInfo
import core.Logger
import app.editor.EditorTool
import app.i18n.Localization
import app.photo.PhotoData
import app.util.view.layoutInflater
import app.util.view.setVisibleOrGone
import app.util.view.setVisibleOrInvisible
import java.io.IOException
import sky.inference.SkyInferenceLogger
import sky.inference.ObroRioInferenceTask
import sky.mask.MaskData
import valdero.log.ValdeRoLogger
import yo.app.R

/**
 * Screen that lets the user choose between automatic sky detection on the server and cutting the
 * sky by hand. A looping tutorial video plays next to a still image and is sized to match it. The
 * chosen variant decides what both the Next button and the forward menu item do.
 */
class EraserChoiceFragment : BasePhotoFragment("EraserChoiceFragment") {

    /**
     * Error dialog currently on screen, kept so onDestroyView can dismiss it; null when none is
     * shown.
     */
    private var dialog: AlertDialog? = null
    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    private var player: MediaPlayer? = null
    /**
     * Set to true in onStop and back to false when the surface texture becomes available. While it
     * is true, startVideo sets no data source and skips preparing, and neither onVideoPrepared nor
     * the posted start block begins playback.
     */
    private var suspended = false

    /**
     * configureVariantView fills radioButtons and variantViews in the same order, so index 0 is
     * the automatic variant and index 1 the manual one. setupVariants clears both lists whenever
     * it rebuilds the views.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()

    /**
     * Held on the fragment rather than the view, so when the view is recreated setupVariants
     * clicks the same variant again; it defaults to 0, the automatic variant.
     */
    private var selectedIndex = 0

    private fun setVariantTexts(view: View, text: String, detailsText: String) {
        view.findViewById<TextView>(R.id.duration).text = text
        view.findViewById<TextView>(R.id.summary).text = detailsText
    }

    /**
     * Joins the two translated phrases with " - ", which gives "Sky - New landscape" in English.
     */
    override fun getTitle(): String = "${Localization.translate("Sky")} - ${Localization.translate("New landscape")}"

    /**
     * Any exception from release is swallowed, so onStop still goes on to set suspended.
     */
    private fun releasePlayer() {
        try {
            player?.release()
        }
        catch (_: Exception) {
        }
    }

    /**
     * onStop calls reset before release, and any exception here is swallowed the same way.
     */
    private fun resetPlayer() {
        try {
            player?.reset()
        }
        catch (_: Exception) {
        }
    }

    /**
     * handler runs on Retry and proceedWithoutMaskHandler on the second button, and each click
     * dismisses the dialog before calling its action.
     */
    private fun showErrorDialog(
        handler: () -> Unit,
        proceedWithoutMaskHandler: () -> Unit,
    ) {
        val activity = activity ?: return

        val builder = AlertDialog.Builder(activity)
        val view = layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        (view.findViewById(R.id.text) as TextView).text = Localization.translate("Error")
        val button = view.findViewById<Button>(R.id.first_button)
        button.text = Localization.translate("Retry")
        val secondButton = view.findViewById<Button>(R.id.second_button)
        secondButton.text = Localization.translate("Cut the sky yourself")
        builder.setView(view)
        // The empty cancel listener means that back or an outside tap just closes the dialog, runs
        // neither action and leaves the user on this screen.
        builder.setOnCancelListener {
        }
        val alertDialog = builder.create()
        button.setOnClickListener {
            alertDialog.dismiss()
            handler.invoke()
        }
        secondButton.setOnClickListener {
            alertDialog.dismiss()
            proceedWithoutMaskHandler.invoke()
        }
        // Stored before show so onDestroyView can dismiss it if the view goes away while the
        // dialog is open.
        dialog = alertDialog
        alertDialog.show()
    }

    /**
     * Sizes the texture view to the rectangle the still image takes when its drawable is fitted
     * centered into the ImageView. For a 1000x500 drawable in a 400x400 view, CENTER picks the
     * scale min(0.4, 0.8) = 0.4, which gives a 400x200 surface. imageBefore must already have a
     * drawable.
     */
    private fun updateSurfaceLayout() {
        val drawable = imageBefore.drawable
        val sourceWidth = drawable.intrinsicWidth
        val sourceHeight = drawable.intrinsicHeight
        val sourceRect = RectF()
        val destRect = RectF()
        // Kotlin's indexed set maps to RectF.set(left, top, right, bottom), so both rectangles are
        // (0, 0, width, height).
        sourceRect[0f, 0f, sourceWidth.toFloat()] = sourceHeight.toFloat()
        destRect[0f, 0f, imageBefore.width.toFloat()] = imageBefore.height.toFloat()
        val matrix = Matrix()
        matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.CENTER)
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        val layoutParams = surfaceView.layoutParams
        // Only the two scale entries are read; the centering offset in the matrix is not applied
        // to the surface.
        layoutParams.height = (sourceHeight * matrixValues[Matrix.MSCALE_Y]).toInt()
        layoutParams.width = (sourceWidth * matrixValues[Matrix.MSCALE_X]).toInt()
        imageBefore.addOnLayoutChangeListener(layoutChangeListener)
        // The new size and the start of playback are posted to the handler, so they run later
        // rather than inside the prepared callback. The suspended check there keeps a clip that
        // was prepared just before onStop from starting.
        handler.post {
            surfaceView.layoutParams = layoutParams
            val player = this.player ?: return@post
            if (!suspended && !player.isPlaying) {
                player.isLooping = true
                player.start()
            }
        }
    }

    /**
     * Creates a new MediaPlayer that renders into the texture view's surface, loads the tutorial
     * clip from assets and prepares it asynchronously. Playback begins later, in onVideoPrepared.
     * This runs each time the surface texture becomes available.
     */
    private fun startVideo() {
        val player = MediaPlayer()
        surfaceView.surfaceTexture
        val surfaceTexture = surfaceView.surfaceTexture
        player.setSurface(Surface(surfaceTexture))
        player.setOnPreparedListener { onVideoPrepared() }
        // A null result comes from a missing context or assets. An IOException, such as a missing
        // asset, releases the player and leaves the screen without video.
        val descriptor = try {
            context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (e: IOException) {
            Logger.log(ExceptionFormatter.format(e))
            player.release()
            this.player = null
            return
        }
        // The new player is released and this.player keeps its earlier value.
        if (descriptor == null) {
            player.release()
            return
        }
        // When suspended, no data source is set and preparing is skipped below, so the stored
        // player never fires its prepared listener.
        try {
            if (!suspended) {
                player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
        } catch (e: IOException) {
            Logger.log(ExceptionFormatter.format(e))
            player.release()
            this.player = null
            return
        } finally {
            runCatching { descriptor.close() }
        }
        if (!suspended) {
            // Exceptions from prepareAsync are logged and reported, but the player is still stored
            // so onStop can release it.
            try {
                player.prepareAsync()
            } catch (e: Exception) {
                Logger.logException(e)
                ErrorReporter.report(e)
            }
        }
        // Stored last, so onStop only sees players that got past loading the asset.
        this.player = player
    }

    /**
     * Prepared listener for the tutorial player. It does nothing if the screen stopped in the
     * meantime; otherwise it resizes the surface and starts looping playback through
     * updateSurfaceLayout.
     */
    private fun onVideoPrepared() {
        if (suspended) {
            return
        }
        updateSurfaceLayout()
    }

    /**
     * While server detection runs, back cancels it and hides the progress view. If progress was
     * visible, the press is consumed and the user stays here. Otherwise, a landscape that has a
     * source photo is reverted before the normal back handling.
     */
    override fun handleBackPress(): Boolean {
        if (viewModel.isServerSkyInferenceRunning) {
            val wasDetecting = isProgressVisible()
            cancelPendingRequests()
            SkyInferenceLogger.logError("userPressedBack")
            if (wasDetecting) {
                return true
            }
        }
        val photoData = viewModel.landscape
        if (photoData?.sourcePhoto != null) {
            viewModel.revertToPreviousLandscape()
        }
        return super.handleBackPress()
    }

    /**
     * After the base class applies the landscape, the view model frees what it kept for saving.
     */
    override fun onLandscapeApplied() {
        super.onLandscapeApplied()
        viewModel.releaseAfterSave()
    }

    private val layoutChangeListener = View.OnLayoutChangeListener { _,
                                                                     _, _, _, _,
                                                                     _, _, _, _ ->
    }

    /**
     * True in portrait or on any tablet. It decides whether the image and video block is shown,
     * both when the view is created and after a configuration change.
     */
    private val isWideLayout get() = isPortrait || DeviceInfo.isTablet

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.findViewById<View>(R.id.images)?.let {
            setVisibleOrGone(it, isWideLayout)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    /**
     * Adapts the layout to orientation. In portrait the Skip link sits under the content and the
     * prompt wraps to five lines at a fixed width; in landscape the link moves to the left and the
     * prompt is one full-width line. Next spans the full width only on portrait phones. Video
     * playback is also tied to the surface texture's lifecycle here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val result = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup
        if (valdeRoActivity.shouldLogEvents) {
            Analytics.logEvent("dse_erase_choice", emptyMap<String, String>())
        }
        imageBefore = result.findViewById(R.id.image_before)
        surfaceView = result.findViewById(R.id.surface_view)
        setVisibleOrGone(result.findViewById(R.id.images), isWideLayout)
        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Each new surface clears suspended and starts a new player, which is how the video
            // comes back after onStop released the old one.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                suspended = false
                startVideo()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Returning true lets the texture view release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        val link = result.findViewById<TextView>(R.id.link)
        val linkText = Localization.translate("Skip")
        val linkSpannable = SpannableString(linkText)
        // Underlines the whole translated text. Both links share this spannable, and both go to
        // the manual editor with the no-sky manifest.
        linkSpannable.setSpan(UnderlineSpan(), 0, linkSpannable.length, 0)
        link.text = linkSpannable
        link.setOnClickListener {
            prepareManualEditor()
        }
        setVisibleOrGone(link, isPortrait)
        if (!isPortrait) {
            val leftLink = result.findViewById<TextView>(R.id.left_link)
            leftLink.text = linkSpannable
            leftLink.setOnClickListener {
                prepareManualEditor()
            }
            setVisibleOrGone(leftLink, true)
        }

        val prompt = result.findViewById<TextView>(R.id.label_prompt)
        val promptText = Localization.translate("Make the sky reflect the weather - cut the sky out")
        prompt.text = promptText
        prompt.maxLines = if (isPortrait) 5 else 1
        val lpParams = prompt.layoutParams
        lpParams.width = if (isPortrait) resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width) else ViewGroup.LayoutParams.MATCH_PARENT
        prompt.layoutParams = lpParams
        // Makes onCreateOptionsMenu add the forward item, which acts like the Next button.
        setHasOptionsMenu(true)
        val button = result.findViewById<Button>(R.id.button)
        button.text = Localization.translate("Next")
        button.setOnClickListener {
            onVariantConfirmed()
        }
        val buttonLpParams = button.layoutParams
        buttonLpParams.width = if (!isPortrait || DeviceInfo.isTablet) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        button.layoutParams = buttonLpParams
        val toolbar = result.findViewById<Toolbar>(R.id.toolbar)
        return result
    }

    /**
     * Hides the progress view and asks the view model to cancel any server sky inference; used by
     * back handling and onDestroy.
     */
    private fun cancelPendingRequests() {
        hideProgressView()
        viewModel.cancelServerSkyInference()
    }

    /**
     * Any running detection is cancelled before the view model is told the screen is being left.
     */
    override fun onDestroy() {
        cancelPendingRequests()
        viewModel.leaveScreen(EditorTool.ROTATE)
        super.onDestroy()
    }

    override fun onDestroyView() {
        dialog?.let {
            it.dismiss()
            dialog = null
        }

        super.onDestroyView()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            onVariantConfirmed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts only when a player exists. It removes the layout listener added in updateSurfaceLayout,
     * resets and releases the player, and sets suspended to block any pending start. The field
     * keeps pointing at the released player until the next surface creates a new one.
     */
    override fun onStop() {
        player?.let {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)
            resetPlayer()
            releasePlayer()
            suspended = true
        }
        super.onStop()
    }

    override fun shouldCacheResults(): Boolean {
        return false
    }

    /**
     * Runs after onCreateView, so view is non-null here. That lets variantDetailsView be read both
     * here and in the onVariantSelected call that setupVariants triggers.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        variantDetailsView.text =
            "${Localization.translate("Your photo will be sent to YoWindow server to detect the sky.")} ${
                Localization.translate("The photo will NOT be kept on the server.")
            }"
        setupVariants(view)
    }

    /**
     * Configure radio buttons and variant views
     */
    private fun setupVariants(view: View) {
        // Rebuilds both variants from scratch, automatic at index 0 and manual at index 1. Only
        // the automatic one gets the larger title and smaller summary text. The final performClick
        // goes through the click listener set in configureVariantView: it selects the variant at
        // selectedIndex, checks its radio button and updates the details visibility.
        val container = view.findViewById<ViewGroup>(R.id.variants)
        container.removeAllViews()
        variantViews.clear()
        radioButtons.clear()
        var child = container.layoutInflater().inflate(R.layout.erasure_variant_layout_with_radio, container, false)
        setVariantTexts(
            child,
            Localization.translate("Automatically"),
            Localization.translate("May not be accurate")
        )
        configureVariantView(child)
        container.addView(child)
        child = container.layoutInflater().inflate(R.layout.erasure_variant_layout_with_radio, container, false)
        configureVariantView(child)
        setVariantTexts(
            child,
            Localization.translate("Manually"),
            Localization.translate("Cut the sky yourself")
        )
        container.addView(child)
        child = container.getChildAt(0)
        highlightVariantText(child)
        child = container.getChildAt(selectedIndex)
        child.performClick()
    }

    private fun highlightVariantText(v: View) {
        // Both sizes are pixel values from dimension resources and are applied with
        // COMPLEX_UNIT_PX, so they are not scaled a second time.
        val highLightedDurationTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val dimmedDurationTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)
        val durationText = v.findViewById<TextView>(R.id.duration)
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, highLightedDurationTextSize.toFloat())
        val descriptionText = v.findViewById<TextView>(R.id.summary)
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimmedDurationTextSize.toFloat())
    }

    /**
     * Configure variant view
     */
    private fun configureVariantView(view: View) {
        // Portrait phones stretch each variant to full width, while tablets and landscape wrap
        // content.
        val layoutParams = view.layoutParams
        layoutParams.width = if (isPortrait && !DeviceInfo.isTablet) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = layoutParams
        val radioContainer = view.findViewById<ViewGroup>(R.id.radio_container)
        // Only direct children of radio_container are searched, and the first RadioButton found is
        // used. A variant without one still gets a click listener but adds no entry to
        // radioButtons.
        val radioButton = (0 until radioContainer.childCount).map { radioContainer.getChildAt(it) }.find { it is RadioButton }
        if (radioButton != null) {
            check(radioButton is RadioButton)
            // Clicking a radio button checks it, unchecks the others, reports its index and marks
            // the matching variant view selected. For example, tapping the manual radio gives
            // index 1, so selectedIndex becomes 1 and the details text is hidden.
            radioButton.setOnClickListener {
                radioButtons.forEachIndexed { index, button ->
                    val checked = (button == radioButton)
                    button.isChecked = checked
                    if (checked) {
                        onVariantSelected(index)
                    }
                }
                variantViews.forEach { it.isSelected = (it == view) }
            }
            radioButtons.add(radioButton)
        }
        // A click anywhere else on the variant does the same, but starts from the view list. The
        // local selectedIndex shadows the field only to pick which radio to check;
        // onVariantSelected is what updates the field.
        view.setOnClickListener {
            var selectedIndex = 0
            variantViews.forEachIndexed { index, variant ->
                val selected = (variant == view)
                variant.isSelected = selected
                if (selected) {
                    selectedIndex = index
                    onVariantSelected(index)
                }
            }
            radioButtons.forEachIndexed { index, button ->
                button.isChecked = selectedIndex == index
            }
        }
        variantViews.add(view)
    }

    private fun onVariantSelected(index: Int) {
        selectedIndex = index
        // Details are shown only for the automatic variant
        variantDetailsView.setVisibleOrInvisible(selectedIndex == 0)
    }

    private fun onVariantConfirmed() {
        // Reads the choice from the selected view, not from selectedIndex. If no view is selected,
        // indexOfFirst returns -1 and the manual eraser runs, the same as for index 1.
        val index = variantViews.indexOfFirst { it.isSelected }
        if (index == 0) {
            detectSkyOnServer()
        } else {
            useManualEraser()
        }
    }

    /**
     * Looked up on every access, and throws IllegalStateException when the fragment has no view.
     */
    private val variantDetailsView get() = checkNotNull(view).findViewById<TextView>(R.id.details)

    companion object {
        // Known codes get fixed messages. Any other code is shown after the translated word for
        // error, so "timeout" becomes "Error: timeout" in English.
        private fun errorMessageFor(errorCode: String): String {
            return when (errorCode) {
                "sky_not_found" -> Localization.translate("Sky not found")
                "unknown_error" -> {
                    val error = Localization.translate("Error")
                    val reason = Localization.translate("Unknown")
                    "$error: $reason"
                }
                else -> {
                    val error = Localization.translate("Error")
                    "$error: $errorCode"
                }
            }
        }
    }

    private fun applyNoSkyManifest(photoData: PhotoData) {
        // Edits a copy of the manifest for work without sky. If no horizon level is set yet, it is
        // placed halfway down the mask, scaled by sampleSize: a mask height of 600 with sampleSize
        // 2 gives 600. The copy is then renamed, the sky and auto-mask flags are cleared, blur is
        // reset, and the copy replaces the stored manifest. landscapeInfo and maskBitmap must be
        // non-null.
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.getManifest().copy()
        val view = manifest.getDefaultView()
        val size = checkNotNull(photoData.maskBitmap)
        if (!view.isHorizonLevelSet()) {
            view.setHorizonLevel(size.height / 2 * photoData.sampleSize)
        }
        photoData.recyclePhotoBitmap()
        manifest.setName("landscape")
        view.setWantSky(false)
        view.setWasSkyAutoMasked(false)
        view.resetMaskBlur()
        landscapeInfo.setManifest(manifest)
    }

    private fun prepareManualEditor() {
        // Used by Skip and whenever the server reports sky_not_found; it goes to cropping rather
        // than to the eraser.
        val photoData = photoData
        applyNoSkyManifest(photoData)
        viewModel.navigateToCrop()
    }

    private fun onDetectionFinished(task: ObroRioInferenceTask) {
        // Finish callback for both full detection and mask reprocessing. A missing result mask
        // counts as failure, whatever else the task holds.
        hideProgressView()
        val maskBytes = task.resultMask
        if (maskBytes == null) {
            handleDetectionError(task)
        } else {
            viewModel.onForwardClick(EditorTool.ERASER_CHOICE)
        }
    }

    private fun handleDetectionError(task: ObroRioInferenceTask) {
        // An error with a code only shows a toast. sky_not_found also moves on to the manual
        // editor, while other codes leave the user here to choose again. An error without a code
        // opens the retry dialog.
        val errorCode = task.error?.code
        if (errorCode != null) {
            Toast.makeText(activity, errorMessageFor(errorCode), Toast.LENGTH_LONG).show()
            val isSkyNotFoundError = "sky_not_found" == errorCode
            if (isSkyNotFoundError) {
                prepareManualEditor()
            }
            return
        }
        var retryAction: () -> Unit = { detectSkyOnServer() }
        var proceedWithoutMaskAction: () -> Unit = { useManualEraser() }
        val maskErrorId = task.error?.id
        // After a mask download error, Retry reprocesses the task's stored mask parameters instead
        // of running detection again. If those parameters exist, the second button first requests
        // inference with them and then opens the manual eraser. Without them, the default actions
        // stay in place: full detection and the manual eraser.
        if ("maskDownloadError" == maskErrorId) {
            retryAction = {
                val mask = task.resultMaskInfo?.taskParams
                if (mask != null) processMask(mask)
            }
            val retryData = task.resultMaskInfo?.taskParams
            if (retryData != null) {
                proceedWithoutMaskAction = {
                    viewModel.requestSkyInferenceWithParams(retryData)
                    useManualEraser()
                }
            }
        }
        showErrorDialog(retryAction, proceedWithoutMaskAction)
    }

    private fun processMask(mask: MaskData) {
        // Shows progress and sends the new task's finish back through onDetectionFinished, so a
        // failure here can open the error dialog again.
        showProgressView()
        val task = viewModel.requestSkyInferenceWithParams(mask)
        task.onFinishSignal.add { onDetectionFinished(task) }
    }

    private fun useManualEraser() {
        // Any running server detection is cancelled first. The manifest copy then wants sky but is
        // marked as not auto-masked, so the eraser starts without an automatic mask.
        if (viewModel.isServerSkyInferenceRunning) {
            viewModel.cancelServerSkyInference()
        }
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.getManifest().copy()
        val view = manifest.getDefaultView()
        view.setWasSkyAutoMasked(false)
        view.setWantSky(true)
        photoData.recyclePhotoBitmap()
        view.resetMaskBlur()
        landscapeInfo.setManifest(manifest)
        viewModel.onForwardClick(EditorTool.ERASER_CHOICE)
    }

    private fun detectSkyOnServer() {
        // Skips the request when a photo bitmap exists and the manifest already records an
        // automatic mask. Goes straight to the manual editor when the view model still holds a
        // sky_not_found error. Otherwise progress stays visible until the task's finish signal
        // calls onDetectionFinished.
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        if (photoData.photoBitmap != null && landscapeInfo.getDefaultView().manifest.getWasSkyAutoMasked()) {
            ValdeRoLogger.logMessage(logTag, "performServerSideObroRioDetection: using existing mask")
            viewModel.onForwardClick(EditorTool.ERASER_CHOICE)
            return
        }

        val error = viewModel.error
        if (error != null && "sky_not_found" == error.code) {
            error.code?.let {
                Toast.makeText(activity, errorMessageFor(it), Toast.LENGTH_LONG).show()
            }
            prepareManualEditor()
            return
        }
        ValdeRoLogger.logMessage(logTag, "performServerSideObroRioDetection")
        showProgressView()
        val task = viewModel.requestServerSkyInference()
        task.onFinishSignal.add { onDetectionFinished(task) }
    }
}
