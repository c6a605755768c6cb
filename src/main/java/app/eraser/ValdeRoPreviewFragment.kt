/*
 * Drives a photo editing screen that shows a still preview image over a GL landscape view, in one
 * of four modes held in the mode field and read when the view is built. On view creation a
 * TaskGroup starts with a preload task and a bitmap task. The GL surface callback picks a
 * location, builds the moment model and adds the texture load to that group, while onPreviewReady
 * completes the bitmap task. When the group finishes, the stage and LandscapeHost are built on the
 * GL thread and the horizon is pushed to the landscape. Horizon, crop and blur edits flow back
 * into the landscape manifest, and a destroyed flag stops late callbacks after onDestroyView.
 */
package app.eraser

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Task2
import app.core.HostController
import app.datetime.TimeUtils
import app.editor.EditorTool
import app.horizon.HorizonLevelLoadTask
import app.i18n.Localization
import app.landscape4.LandscapeContext
import app.location.LocationController
import app.moment.MomentModel
import app.photo.PhotoData
import core.AppContext
import app.device.DeviceInfo
import app.obrorio.ObroRioGlView
import app.splash.SplashAnimator
import rs.lib.thread.AndroidThreadController
import app.thumbnail.ThumbnailRenderer
import app.util.view.consumeSystemWindowInsets2
import app.util.view.isVisible
import app.util.view.runAfterLayout
import app.util.view.setVisibleOrGone
import app.util.view.systemGestureInsets
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.CallbackTask
import rs.lib.task2.Task
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import valdero.log.ValdeRoLogger
import yo.app.R
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.utils.BlurUtil
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Subclasses supply the tag and may override onCropSuspend and onAfterPhotoLoaded; the class also
 * listens to horizon level drags from the PreviewPhotoView.
 */
abstract class ValdeRoPreviewFragment protected constructor(tag: String) : BasePhotoFragment(tag),
	PreviewPhotoView.HorizonLevelListener {
	
	/**
	 * The mode selects the guide section, the buttons, the title, the options menu and which
	 * branch onPhotoDataLoaded takes, so it must be set before onViewCreated runs.
	 */
	enum class Mode {
		/**
		 * Image in preview mode
		 */
		MODE_PREVIEW,
		/**
		 * User adjusts horizon level
		 */
		MODE_HORIZON_LEVEL,
		/**
		 * User is cropping image
		 */
		MODE_CROP,
		/**
		 * User is editing outline
		 */
		MODE_BLUR
	}
	
	/**
	 * Radius and scale handed to BlurUtil.blurWithSampling when the mask is softened in
	 * composePreview.
	 */
	class BlurParams(var radius: Float, var scale: Float)
	
	var mode: Mode = Mode.MODE_PREVIEW
	
	/**
	 * Top level container which contains GL view and image view
	 */
	private var containerView: View? = null
	/**
	 * Shows the still photo; its photoToView matrix maps photo pixels to view pixels for the
	 * horizon and GL layout.
	 */
	private lateinit var previewView: PreviewPhotoView
	
	/**
	 * Created in initViews and added under main_content; onDestroyView checks isInitialized
	 * because the view may be destroyed before that.
	 */
	private lateinit var glView: ObroRioGlView
	
	/**
	 * Becomes true at the end of initStage, after the landscape host exists; swipes and splash
	 * hiding wait on it.
	 */
	private var stageReady = false
	/**
	 * Replaced in onPreviewReady, which recycles the previous bitmap when a different one arrives.
	 */
	private var previewBitmap: Bitmap? = null
	
	/**
	 * Used to make swipe time shift
	 */
	private var pixelsPerHour = 0f
	/**
	 * Set in initStage before updateHorizonOnStage runs, so updateSkyHorizon only reaches the
	 * landscape once the host exists; initViews resets it.
	 */
	private var stageLoaded = false
	/**
	 * Zero means none; onCreateOptionsMenu inflates this resource when it is positive, ahead of
	 * the crop and empty menus.
	 */
	private var menuResId: Int = 0
	
	/**
	 * Finishes only after the preload task, the bitmap task and the texture load added in
	 * initMomentModel are all done.
	 */
	private var loadingTasks: TaskGroup? = null
	private var location: LocationController? = null
	private var momentModel: MomentModel? = null
	private var preloadTask: CallbackTask? = null
	private var bitmapLoadTask: CallbackTask? = null
	private var gestureDetector: GestureDetector? = null
	/**
	 * Checked by the asynchronous callbacks so that work arriving after onDestroyView is dropped.
	 */
	private var destroyed = false
	
	/**
	 * Next button gives user to next editor step
	 */
	private var nextButton: Button? = null
	
	/**
	 * Set when the user accepted exiting on back press
	 */
	private var exitAccepted = false
	private var blurUtil: BlurUtil? = null
	private var cropController: CropController? = null
	private var blurParams: BlurParams? = null
	
	/**
	 * Overlay view used as splash screen
	 */
	private lateinit var splashView: View
	
	/**
	 * Set by acceptEdit before saving; onLandscapeApplied reads it in crop mode.
	 */
	private var accepted = false

	/**
	 * True while HorizonLevelLoadTask computes a level, so onGlPreloadFinish leaves the splash to
	 * that task's finish handler.
	 */
	private var horizonLevelPending = false
	private val settings = HostController.getInstance().getModel().getLocationManager()
	private var horizonLevelTask: rs.lib.task2.Task2? = null
	private var landscapeContext: LandscapeContext? = null
	protected lateinit var landscapeHost: LandscapeHost
	/**
	 * Hour of day used by swipes; kept in the range 0 to 24 after every scroll step.
	 */
	private var localHour = -1f
	/**
	 * Reused two-element buffer for mapping one point through the preview matrix in
	 * getHorizonPixel.
	 */
	private val pointBuffer = FloatArray(2)

	/**
	 * Gives the landscape host the full stage size; skipped while the stage width is still zero,
	 * before the first resize.
	 */
	private fun updateBounds() {
		val stage = glView.renderer.stage ?: return
		if (stage.width!= 0) {
			landscapeHost.setBounds(0.0f, 0.0f, stage.width.toFloat(), stage.height.toFloat())
		}
	}

	/**
	 * First step of loading: once the GL surface exists, a location controller is made and a
	 * location is selected on the main thread, and its callback goes on to initMomentModel.
	 */
	private val surfaceCreatedListener = object : EventListener<Event> {
		override fun onEvent(event: Event) {
			ValdeRoLogger.logInfo(logTag, "onEvent: onSurfaceCreated")
			// The fragment may have been destroyed between surface creation and this event.
			if (destroyed) return
			location = LocationController(settings, "valdeRoPreview")
			AppContext.getInstance().getMainThreadController().invokeLater {
				if (destroyed) return@invokeLater
				location!!.selectLocationWithCallback("2640729", object : Task2 {
					override fun run() {
						if (destroyed) return
						initMomentModel()
					}
				})
			}
		}
	}
	
	/**
	 * Called when the whole loading group finishes; the stage work is posted to the GL thread
	 * because the renderer's stage belongs to it.
	 */
	private val taskFinishListener = object : rs.lib.task2.Task2.FinishCallback {
		override fun onFinish(event: TaskEvent) {
			if (destroyed) return
			glView.renderer.threadController.post {
				onGlPreloadFinish()
				// set horizon level
				updateSkyHorizon()
			}
		}
	}
	
	/**
	 * Invoked on stage resize
	 */
	private val resizeListener: (e: Any?) -> Unit = {
		updateBounds()
	}
	
	/**
	 * Called on the GL thread when the loading tasks have finished
	 */
	private fun onGlPreloadFinish() {
		// Builds the stage, then decides whether the splash can go now.
		ValdeRoLogger.logInfo(logTag, "glOnPreloadFinish")
		initStage()
		// Reads as preview or crop, or else a ready bitmap with no pending horizon load; in
		// horizon mode with a load still running, loadHorizonLevel hides the splash itself when it
		// finishes.
		if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || previewBitmap != null && !horizonLevelPending) {
			AppContext.getInstance().getMainThreadController().post {
				hideProgress()
				// Outside crop mode a missing preview bitmap at this point is reported to the view
				// model as a load error instead of revealing the screen.
				if (previewBitmap == null && mode != Mode.MODE_CROP) {
					if (isDetached) return@post
					viewModel.onPhotoLoadError()
				} else {
					hideSplash()
				}
			}
		}
	}
	
	/**
	 * Passes container touches to the gesture detector; returns false while no detector has been
	 * created.
	 */
	private val touchListener = View.OnTouchListener { v, event ->
		gestureDetector?.onTouchEvent(event) ?: false
	}
	
	private val gestureListener : GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
		
		// Returning true from onDown is needed for GestureDetector to go on and report scrolls.
		override fun onDown(e: MotionEvent): Boolean {
			return true
		}
		
		// A horizontal swipe shifts the landscape time: with a 1200 px wide bitmap pixelsPerHour
		// is 50, so dragging 100 px to the right (distanceX -100) adds 2 hours.
		override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
			// Before the stage is ready pixelsPerHour and the landscape host may not be set yet.
			if (!stageReady) return true
			hideToast()
			val dt = -distanceX / pixelsPerHour
			localHour += dt
			// Cycle time
			val h = 24f
			// Wraps into 0 to 24 even for negatives: -1 becomes ((-1 % 24) + 24) % 24 = 23.
			localHour = ((localHour % h) + h) % h
			// Moment and sky changes run on the landscape thread; only the resulting tint is sent
			// back to the UI thread.
			landscapeHost.threadController.post {
				val context = landscapeHost.context
				val moment = context.momentModel
				// Hours are turned into milliseconds from the start of day, for example 6.5 hours
				// gives 23,400,000 ms.
				context.moment.setLocalTime(context.moment.getDayStart() + (localHour * 3600000f).toLong())
				moment.cancelValidation()
				context.resume()
				// The sky tint is applied to the still photo as a LightingColorFilter multiplier,
				// so the preview darkens and brightens with the landscape.
				val brightness = context.skyColorModel.getTintColor()
				activity?.runOnUiThread {
					val filter = LightingColorFilter(brightness, 0)
					previewView.setColorFilter(filter)
				}
			}
			return true
		}
	}
	
	/**
	 * Builds the moment model from the selected location, queues the core texture load into the
	 * loading group, and then completes the preload task on the main thread.
	 */
	private fun initMomentModel() {
		val momentModel = MomentModel(location!!, "Preview moment model")
		
		this.momentModel = momentModel
		// In horizon level mode the time is set to the start of daylight today, so the sky is lit
		// while the level is adjusted.
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			val day = momentModel.day
			// The daylight start is in hours and is turned into milliseconds; when sunRiseSet is
			// null the method returns here, before the texture load is queued and before the
			// preload task is marked done.
			val dayBeginTime = day.sunRiseSet?.let { (day.getDaylightInterval().getStart() * 3600000.0).toLong() } ?: return
			val now = TimeUtils.getLocalNow(momentModel.moment.timeZone)
			val dayStart = TimeUtils.getDayStart(now)
			momentModel.moment.setLocalTime(dayBeginTime + dayStart)
			momentModel.moment.notifyChanged()
		}
		
		val texturesRepo = CoreGlView.getInstance().coreTexturesRepo
		val renderer = glView.renderer
		val createTextures = texturesRepo.load(renderer)
		// Adding to the running group makes the group also wait for the textures before its finish
		// callback fires.
		loadingTasks?.add(createTextures)
		val pool = AppContext.getInstance().getMainThreadController()
		pool.invokeLater { preloadTask?.done() }
	}
	
	/**
	 * Flushes pending crop changes first, so isLandscapeUpdated and the save both see the final
	 * crop.
	 */
	private fun acceptEdit() {
		cropController?.finishPendingChanges()
		if (isLandscapeUpdated()) {
			onCropSuspend()
		}
		
		accepted = true
		// The accepted flag is set before saving because onLandscapeApplied reads it afterwards.
		saveOrRequestPermission(false)
	}
	
	protected open fun onCropSuspend() {
	}
	
	/**
	 * Moves to the next editor step for the current mode; in preview mode nothing is forwarded.
	 */
	private fun goForward() {
		if (isLandscapeUpdated()) {
			onCropSuspend()
		}
		when (mode) {
			Mode.MODE_PREVIEW -> {
			}
			Mode.MODE_HORIZON_LEVEL -> {
				viewModel.onForwardClick(EditorTool.HORIZON_LEVEL)
			}
			Mode.MODE_CROP -> {
				cropController?.finishPendingChanges()
				viewModel.onForwardClick(EditorTool.CROP)
			}
			Mode.MODE_BLUR -> {
				viewModel.onForwardClick(EditorTool.OUTLINE)
			}
		}
	}

	/**
	 * Starts HorizonLevelLoadTask for the current photo; only one may run, which check enforces.
	 */
	private fun loadHorizonLevel() {
		ValdeRoLogger.logMessage(logTag, "loadHorizonLevel:")
		check(horizonLevelTask == null)
		showProgressView()
		val photoData = checkNotNull(dataHolder.photoData)
		val task = HorizonLevelLoadTask(photoData)
		task.onFinishSignal.addOnce {
			ValdeRoLogger.logMessage(logTag, "onHorizonLevelLoaded:")
			horizonLevelTask = null
			val defaultView = landscapeInfo.manifest.defaultView
			// The manifest level is in full-resolution pixels, so it is divided by sampleSize to
			// match the preview, for example 1200 with sampleSize 4 gives 300.
			val relativeHorizonLevel = defaultView.horizonLevel.toFloat() / this@ValdeRoPreviewFragment.photoData!!.sampleSize
			previewView.horizonLevel = relativeHorizonLevel
			updateSkyHorizon()
			horizonLevelPending = false
			// If the stage finished first, onGlPreloadFinish left the splash up because of
			// horizonLevelPending, so it is hidden here.
			if (stageReady) {
				hideProgress()
				hideSplash()
			}
		}
		horizonLevelTask = task
		task.start()
	}

	/**
	 * Apply horizon level to landscape manifest
	 * @param commit apply the manifest changes to the landscape
	 */
	private fun applyHorizonLevel(commit: Boolean) {
		// Works on a copy of the manifest and assigns it back, so the stored manifest is replaced
		// in one step; in debug builds the copy is compared with the original through toString.
		val photoData = photoData ?: return
		val manifest = landscapeInfo.manifest.copy()
		if (DebugFlags.isDebug) {
			if (landscapeInfo.manifest.toString() != manifest.toString()) {
				throw IllegalStateException("manifests mismatch")
			}
		}

		val defaultView = manifest.defaultView
		// The preview level is scaled back to full resolution, for example 300 with sampleSize 4
		// gives 1200.
		defaultView.horizonLevel = (previewView.horizonLevel * photoData.sampleSize).toInt()
		landscapeInfo.manifest = manifest
		// Without commit only the manifest object is replaced; apply is called only when commit is
		// true.
		if (commit) {
			landscapeInfo.apply()
		}
	}

	/**
	 * Runs on the landscape thread: writes the level into a copied manifest, applies it and lays
	 * the landscape out again.
	 */
	private fun setLandscapeHorizon(landscape: Landscape, horizonLevel: Int) {
		val info = landscape.info
		if (info != null) {
			val manifest = info.manifest.copy()
			manifest.defaultView.horizonLevel = horizonLevel
			info.manifest = manifest
			info.apply()
		}
		landscape.layout()
	}
	
	/**
	 * Calls before initStage are only logged, since the landscape host does not exist yet.
	 */
	private fun updateSkyHorizon() {
		if (stageLoaded) {
			updateHorizonOnStage()
		} else {
			ValdeRoLogger.logInfo(logTag, "updateSkyHorizon: stage NOT loaded yet")
		}
	}

	/**
	 * The horizon is made relative to the GL view by subtracting its vertical offset; a negative
	 * result, including the -1 from getHorizonPixel, leaves the landscape unchanged.
	 */
	private fun updateHorizonOnStage() {
		val pixelHorizon = getHorizonPixel()
		val h1 = pixelHorizon - glView.translationY.toInt()
		if (h1 < 0) return
		val landscape = landscapeHost.landscape
		// Posts to the landscape thread when called from another thread, such as the UI thread
		// during a drag.
		if (!landscapeHost.threadController.isCurrentThread()) {
			landscapeHost.threadController.post { setLandscapeHorizon(landscape, h1) }
		} else {
			setLandscapeHorizon(landscape, h1)
		}
	}

	/**
	 * In preview mode maps the horizonLevel argument, or the bitmap height when it is absent, from
	 * photo to view pixels; in horizon mode uses the drag thumb position; other modes return -1.
	 */
	private fun getHorizonPixel(): Int {
		val y: Float
		if (mode == Mode.MODE_PREVIEW) {
			pointBuffer[0] = 0f
			val bitmap = previewBitmap ?: throw IllegalStateException("Required value was null.")
			pointBuffer[1] = requireArguments().getInt("horizonLevel", bitmap.height).toFloat()
			previewView.photoToView.mapPoints(pointBuffer)
			y = pointBuffer[1]
		} else if (mode == Mode.MODE_HORIZON_LEVEL) {
			y = previewView.getThumbVerticalPosition()
		} else {
			return -1
		}
		return y.toInt()
	}

	private fun acceptOrContinue() {
		val a = photoData ?: return
		if (mode == Mode.MODE_CROP) {
			acceptEdit()
			return
		}
		val info = a.landscapeInfo ?: throw IllegalStateException("Required value was null.")
		val applied = info.manifest.defaultView
		if (a.hasSource() && applied.wantSky) {
			goForward()
		} else {
			acceptEdit()
		}
	}
	
	/**
	 * Move the guide section above the photo if there is room for it.
	 */
	private fun updatePreviewLayout() {
		// Measured with unspecified specs; with photoRect.top 300, guide height 120 and margin 16,
		// 152 fits under 300, so the guide is moved down by 148.
		val photoRect = previewView.photoRect
		getGuideSection().measure(0, 0)
		val guideHeight = getGuideSection().measuredHeight.toFloat()
		
		val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
		if (guideHeight + margin * 2 < photoRect.top) {
			getGuideSection().translationY = photoRect.top - guideHeight - margin * 2
		} else {
			getGuideSection().translationY = 0f
		}
	}
	
	/**
	 * Keep the horizon below the guide section
	 */
	private fun updateMaxHorizon() {
		// With the numbers above the threshold is 148 + 16 + 120 = 284, so the horizon thumb
		// cannot go above the guide section.
		val guideHeight = getGuideSection().measuredHeight
		val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
		previewView.setMaxHorizonThreshold((getGuideSection().translationY + margin + guideHeight).toInt())
	}

	private fun getCropContainer() = requireView().findViewById<View>(R.id.crop_view_container) as ViewGroup
	
	/**
	 * Horizon level and blur modes use guide_section; preview and crop use preview_guide_section.
	 */
	private fun getGuideSection(): ViewGroup {
		val v = requireView()
		return when (mode) {
			ValdeRoPreviewFragment.Mode.MODE_HORIZON_LEVEL -> {
				v.findViewById<View>(R.id.guide_section) as ViewGroup
			}
			ValdeRoPreviewFragment.Mode.MODE_PREVIEW -> {
				v.findViewById<View>(R.id.preview_guide_section) as ViewGroup
			}
			ValdeRoPreviewFragment.Mode.MODE_CROP -> {
				v.findViewById<View>(R.id.preview_guide_section) as ViewGroup
			}
			else -> {
				v.findViewById<View>(R.id.guide_section) as ViewGroup
			}
		}
	}
	
	/**
	 * Posted to the main thread because initStage calls it from the GL thread.
	 */
	private fun showSwipeHint() {
		val pool = AppContext.getInstance().getMainThreadController()
		pool.invokeLater {
			val container = getGuideSection()
			showHint(container, Localization.translate("Swipe the screen to see weather changes over time"))
		}
	}
	
	/**
	 * Check if bottom action button can be placed on right panel.
	 * Right panel should be big enough.
	 */
	private fun canFitButton(): Boolean {
		// Only portrait photos leave a side panel; a photo whose height is not greater than its
		// width returns false.
		val photo = previewView.photo ?: return false
		if (photo.height <= photo.width) return false
		
		val ctx = view ?: return false
		val contentSection = ctx.findViewById<View>(R.id.content_section) ?: return false
		val button = contentSection.findViewById<View>(R.id.button) ?: return false
		
		button.measure(0, 0) // force measure
		val buttonWidth = button.measuredWidth
		val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
		
		// Photo width once scaled to the content height: content 1600 by 1000 and a 3000 by 4000
		// photo give 750, leaving 850 for the button plus two margins.
		val photoWidth = (contentSection.height.toFloat() / photo.height * photo.width).toInt()
		// check if there is enough free space on right panel (width - photoWidth)
		return contentSection.width - photoWidth >= buttonWidth + margin
	}
	
	/**
	 * Must run on the GL thread after the moment model exists: builds the landscape context and
	 * host, adds the host to the stage and follows stage resizes.
	 */
	private fun initStage() {
		val stage = glView.renderer.stage ?: throw IllegalStateException("Required value was null.")
		val landscapeContext = LandscapeContext(glView.renderer, momentModel!!, null)
		this.landscapeContext = landscapeContext
		landscapeHost = LandscapeHost(landscapeContext)
		stage.addChild(landscapeHost)

		updateBounds()
		stage.onResize.add(resizeListener)

		stageLoaded = true
		if (mode == Mode.MODE_PREVIEW) {
			showSwipeHint()
		}
		// stageLoaded is already true, so the host gets the horizon before swipes are allowed
		// through stageReady.
		updateHorizonOnStage()
		stageReady = true
	}
	
	/**
	 * Only horizon level mode uses these buttons: both copies are hidden, then the top one is
	 * shown on a landscape tablet with room beside the photo, and the bottom one in every other
	 * case.
	 */
	private fun updateActionButton() {
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
			val view = requireView()
			val topButton = view.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
			setVisibleOrGone(topButton, false)
			
			val bottomButton = view.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
			setVisibleOrGone(bottomButton, false)
			
			val button: Button = if (!isLandscape || !DeviceInfo.isTablet || !canFitButton()) {
				bottomButton
			} else {
				topButton
			}
			
			setVisibleOrGone(button, true)
			button.setOnClickListener { if (photoData != null) acceptOrContinue() }
			val a = photoData
			val info = a!!.landscapeInfo ?: throw IllegalStateException("Required value was null.")
			val applied = info.manifest.defaultView
			// Next and the forward menu when the photo has a source and wants sky, otherwise Done
			// and the accept menu; menuResId is read later by onCreateOptionsMenu.
			if (a.hasSource() && applied.wantSky) {
				button.text = Localization.translate("Next")
				menuResId = R.menu.sky_eraser_forward
			} else {
				button.text = Localization.translate("Done")
				menuResId = R.menu.sky_eraser_accept
			}
		}
	}
	
	/**
	 * Show the action button in the footer on tablets in portrait,
	 * in the right panel otherwise.
	 */
	private fun updateBlurButtons() {
		// Picks between the footer button and the blur panel's right button, and shows only one of
		// them.
		val isTabletPortrait = isPortrait() && DeviceInfo.isTablet
		val view = view ?: return
		val container = view.findViewById<View>(R.id.blur_container)
		val footerButton = view.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
		val button = container.findViewById<Button>(R.id.right_button)
		setVisibleOrGone(footerButton, isTabletPortrait)
		setVisibleOrGone(button, !isTabletPortrait)
		
		val fullButton = if (isTabletPortrait) footerButton as Button else button
		fullButton.text = if (photoData!!.hasSource()) Localization.translate("Next") else Localization.translate("Done")
		fullButton.setOnClickListener { acceptOrContinue() }
	}
	
	override fun getTitle(): String = when (mode) {
			Mode.MODE_PREVIEW -> Localization.translate("Preview")
			Mode.MODE_HORIZON_LEVEL -> Localization.translate("Horizon Level")
			Mode.MODE_CROP -> Localization.translate("Pan and Crop")
			// In blur mode the title depends on whether the photo data has a source.
			Mode.MODE_BLUR -> if (photoData!!.hasSource()) Localization.translate("Sky edge") else Localization.translate("Edit Landscape")
		}
	
	private fun hideSplash() {
		if (!splashView.isVisible) return
		SplashAnimator.hide(splashView)
	}

	@SuppressLint("ClickableViewAccessibility")
	private fun initViews(view: View) {
		// Set to true on stage creation
		stageLoaded = false
		// Sets up the GL view, the loading group and the touch handling; it runs from
		// onViewCreated before the mode-specific layouts are inflated.
		splashView = view.findViewById(R.id.splash)
		ValdeRoLogger.logInfo(logTag, "init: mode=$mode")
		
		val context = context
		val applicationContext = context?.applicationContext
		val loadingTasks = TaskGroup()
		glView = ObroRioGlView(applicationContext)
		glView.surfaceCreated.addListener(surfaceCreatedListener)
		val mainContent = view.findViewById<ViewGroup>(R.id.main_content)
		if (mode == Mode.MODE_CROP) {
			// Crop mode insets the content by 5 mm on three sides and keeps room at the bottom for
			// the button plus two margins.
			val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, view.context.resources.displayMetrics).toInt()
			val params = mainContent.layoutParams as FrameLayout.LayoutParams
			params.leftMargin = margin
			params.rightMargin = margin
			params.topMargin = margin
			params.bottomMargin = resources.getDimensionPixelSize(R.dimen.blue_button_heght) + resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
			mainContent.layoutParams = params
		}
		mainContent.addView(glView)
		val preloadTask = CallbackTask()
		loadingTasks.add(preloadTask)
		this.preloadTask = preloadTask
		containerView = view.findViewById(R.id.container)
		previewView = view.findViewById(R.id.preview_view)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			containerView?.setOnApplyWindowInsetsListener { v, insets ->
				previewView.setInsets(insets.systemGestureInsets())
				insets.consumeSystemWindowInsets2()
			}
		}
		// The bitmap task is created and started before the cached preview is used below, so
		// onPreviewReady can mark it done.
		val task = CallbackTask()
		bitmapLoadTask = task
		task.setName("bitmapLoadTask")
		loadingTasks.add(task)
		task.start()
		if (mode == Mode.MODE_PREVIEW) {
			previewBitmap?.let { onPreviewReady(it) }
		}
		// Swipes are handled in preview and blur modes; the card's bottom margin is cleared there.
		if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
			gestureDetector = GestureDetector(applicationContext, gestureListener)
			containerView?.setOnTouchListener(touchListener)
			val cardView = view.findViewById<ViewGroup>(R.id.card_view)
			val layoutParams = cardView.layoutParams
			if (layoutParams is ViewGroup.MarginLayoutParams) {
				layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0)
				cardView.layoutParams = layoutParams
			}
		}
		// Stored before the group starts, so initMomentModel can later add the texture load to it.
		this.loadingTasks = loadingTasks
		loadingTasks.onFinishCallback = this.taskFinishListener
		loadingTasks.start()
		updateActionButton()
	}
	
	/**
	 * Fit the GL view to the photo rectangle of the preview view
	 */
	private fun updateCropLayout() {
		// Sizes the GL view to the photo as drawn: a view of 1080 by 1920 showing the photo at 810
		// by 1080 is narrower, so the GL view is 810 by 1080 and shifted right by 135.
		if (previewView.width == 0) return // image not laid out yet
		val photo = previewView.photo ?: return
		val r = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
		
		previewView.photoToView.mapRect(r)
		
		val layoutParams = glView.layoutParams
		val rootView = view ?: return
		val contentView = rootView.findViewById<ViewGroup>(R.id.main_content)
		
		contentView.setBackgroundColor(Color.BLACK)
		
		layoutParams.height = rootView.height
		layoutParams.width = rootView.width
		
		glView.translationY = 0f
		glView.translationX = 0f
		
		val imageLayoutParams = previewView.layoutParams
		if (imageLayoutParams is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
			layoutParams.leftMargin = imageLayoutParams.leftMargin
			layoutParams.rightMargin = imageLayoutParams.rightMargin
		}
		
		if (r.width() < previewView.width) {
			layoutParams.height = r.height().toInt()
			layoutParams.width = r.width().toInt()
			glView.translationX = (previewView.width - r.width().toInt()) / 2f
			glView.translationY = 0f
		} else {
			glView.translationX = 0f
			layoutParams.width = r.width().toInt()
			layoutParams.height = r.height().toInt()
			glView.translationY = (previewView.height - r.height().toInt()) / 2f
		}
		
		glView.layoutParams = layoutParams
		
		// In horizon mode the photo position decides where the horizon and the guide section go,
		// so both are recomputed after each layout change.
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			updateSkyHorizon()
			updatePreviewLayout()
			updateMaxHorizon()
		}
	}
	
	/**
	 * Takes a new preview (null keeps the current one), sets the swipe scale and completes the
	 * bitmap task in the loading group.
	 */
	fun onPreviewReady(bitmap: Bitmap?) {
		ValdeRoLogger.logInfo(logTag, "onPreviewReady")
		// The old bitmap is kept only when a different non-null bitmap replaces it, and it is
		// recycled after the view has the new one.
		val oldPreviewBitmap = if (bitmap != null && previewBitmap != null && previewBitmap != bitmap) previewBitmap else null
		// delay action button update until photoView is measured
		previewView.runAfterLayout {
			// avoid if activity destroyed
			if (activity != null) {
				updateActionButton()
			}
		}
		previewView.previewChanged = { updateCropLayout() }
		if (bitmap != null) {
			previewBitmap = bitmap
			previewView.setPhoto(bitmap)
		}
		
		previewBitmap?.let {
			// A full-width swipe covers 24 hours.
			pixelsPerHour = it.width / 24f
		}
		
		val task = bitmapLoadTask
		if (task != null && !task.isFinished()) {
			task.done()
		}

		oldPreviewBitmap?.recycle()
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			previewView.setHorizonLevelListener(this)
			val a_ = photoData!!
			val defaultView = landscapeInfo.manifest.defaultView
			val isHorizonLevelSet = defaultView.isHorizonLevelSet()
			var horizonLevel = defaultView.horizonLevel.toFloat() / a_.sampleSize
			// Without a saved level the starting guess is half the mask bitmap's height, and the
			// real value comes from loadHorizonLevel.
			if (!isHorizonLevelSet) {
				val maskBitmap = a_.maskBitmap ?: throw IllegalStateException("Required value was null.")
				horizonLevel = (maskBitmap.height / 2).toFloat()
				previewView.isHorizonLevelChanged = true
			}
			previewView.horizonLevel = horizonLevel
			if (!isHorizonLevelSet) {
				horizonLevelPending = true
				loadHorizonLevel()
			}
			if (stageReady) {
				hideProgress()
				hideSplash()
			}
		}
	}

	fun setPreviewBitmap(bitmap: Bitmap?) {
		previewBitmap = bitmap
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}
	
	/**
	 * The menu is rebuilt each time: menuResId when set, otherwise the crop controller's menu in
	 * crop mode, otherwise an empty menu.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		menu.clear()
		if (menuResId > 0) {
			inflater.inflate(menuResId, menu)
		} else if (mode == Mode.MODE_CROP) {
			cropController?.let {
				val menuResId = it.getMenuResId()
				if (menuResId > 0) {
					inflater.inflate(menuResId, menu)
				}
			}
		} else {
			inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val v = inflater.inflate(R.layout.preview_layout, container, false)
		// Cleared here so a recreated view accepts callbacks again after an earlier onDestroyView.
		destroyed = false
		return v
	}
	
	/**
	 * Tears down in order: the horizon task and its listeners, crop and blur helpers, then the GL
	 * view, its thread, the landscape host and the location objects.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		// Its finish listeners are removed before cancelling so the handler does not touch views
		// being destroyed.
		horizonLevelTask?.let {
			it.onFinishSignal.removeAll()
			it.cancel()
			horizonLevelTask = null
		}
		previewView.previewChanged = null
		destroyed = true
		blurUtil?.dispose()
		// it is possible that cropController is not created
		cropController?.onDestroyView()
		// glView may not have been created
		if (!::glView.isInitialized) return
		val p = glView.parent as ViewGroup
		p.removeView(glView)
		// The GL controller stops (dropping its queued tasks) before the landscape that lived on its
		// thread is released below, from this thread.
		val glThread = glView.renderer.threadController
		if (glThread is AndroidThreadController) glThread.stop(true) else glThread.dispose()
		if (::landscapeHost.isInitialized) {
			landscapeHost.let { host ->
				if (stageReady) {
					glView.renderer.stage?.onResize?.remove(resizeListener)
				}
				host.dispose()
			}
		}
		momentModel?.dispose()
		location?.dispose()
		glView.dispose()
		stageReady = false
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.forward) {
			goForward()
		} else if (item.itemId == R.id.accept) {
			acceptEdit()
		} else {
			return false
		}
		return true
	}
	
	override fun onStart() {
		super.onStart()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			previewView.requestApplyInsets()
		}
	}
	
	/**
	 * In horizon mode the level is committed to the landscape whenever the screen stops, not only
	 * on accept.
	 */
	override fun onStop() {
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			// save horizon level if needed
			if (photoData != null) {
				applyHorizonLevel(true)
				val defaultView = landscapeInfo.manifest.defaultView
				ValdeRoLogger.logInfo(logTag, "onStop: level=%d", defaultView.horizonLevel)
			}
		}
		super.onStop()
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews(view)
		val inflater = layoutInflater
		if (mode == Mode.MODE_BLUR) {
			// Blur and crop layouts go into the crop container after initViews; crop mode also
			// creates its controller, not ready yet, and wires the Done button.
			inflater.inflate(R.layout.blur_configuration_layout, getCropContainer(), true)
			updateBlurButtons()
		} else if (mode == Mode.MODE_CROP) {
			if (valdeRoActivity.trackAnalytics) {
				Analytics.instance.logEvent("dse_crop", null)
			}
			inflater.inflate(R.layout.cut_frame_fragment, getCropContainer(), true)
			val cropController = CropController(this)
			cropController.setReady(false)
			cropController.attach(getCropContainer())
			this.cropController = cropController
			val button = getCropContainer().findViewById<Button>(R.id.button)
			nextButton = button
			button?.setOnClickListener { if (photoData != null) acceptOrContinue() }
		}
		showProgress()
		blurUtil = BlurUtil(requireActivity())
	}
	
	/**
	 * The base class gets the first chance; then blur and crop edits are saved, and a changed
	 * horizon level is saved only for photos without a source.
	 */
	override fun handleBackPress(): Boolean {
		if (super.handleBackPress()) return true
		if (mode == Mode.MODE_BLUR && isSaveOnExit && isLandscapeUpdated()) {
			onCropSuspend()
			saveOrRequestPermission(true)
			return true
		}
		if (mode == Mode.MODE_CROP && isSaveOnExit) {
			cropController?.finishPendingChanges()
			if (isLandscapeUpdated()) {
				onCropSuspend()
				saveOrRequestPermission(true)
				return true
			}
		}
		val a = photoData
		if (a != null && !a.hasSource()) {
			if (previewView.isHorizonLevelChanged && isSaveOnExit) {
				exitAccepted = true
				saveOrRequestPermission(true)
				return true
			}
		}
		return false
	}

	/**
	 * In crop mode the controller's change state decides; with no controller it counts as
	 * unchanged.
	 */
	override fun isLandscapeUpdated(): Boolean {
		return if (mode == Mode.MODE_CROP) {
			cropController?.isChanged() ?: false
		} else {
			super.isLandscapeUpdated()
		}
	}

	/**
	 * A drag applies the level to the manifest, committed only when the listener says so, and then
	 * updates the landscape.
	 */
	override fun onHorizonLevelChanged(level: Float, commit: Boolean) {
		applyHorizonLevel(commit)
		updateSkyHorizon()
	}

	override fun onLandscapeApplied() {
		if (mode == Mode.MODE_CROP) {
			if (isFinishOnExit || accepted) {
				viewModel.runBackAction()
			} else {
				viewModel.runBackAction()
			}
		} else if (exitAccepted) {
			viewModel.runBackAction()
		} else {
			viewModel.runBackAction()
		}
		super.onLandscapeApplied()
	}

	/**
	 * Builds the blur settings, then fills the screen for the current mode and refreshes the
	 * options menu.
	 */
	override fun onPhotoDataLoaded(photoData: PhotoData) {
		super.onPhotoDataLoaded(photoData)

		ValdeRoLogger.logInfo(logTag, "onPhotoDataLoaded")
		val a = photoData
		val info = a.landscapeInfo ?: throw IllegalStateException("Required value was null.")
		val manifest = info.manifest
		val maskBlurRadius = info.defaultView.manifest.maskBlurRadius
		val maskBitmap = a.maskBitmap ?: throw IllegalStateException("Required value was null.")
		// A NaN radius means no blur; otherwise a radius of 0.5 becomes 0.5 × 24 + 1 = 13.
		if (!java.lang.Float.isNaN(maskBlurRadius)) {
			blurParams = BlurParams(maskBlurRadius * 24f + 1f, info.defaultView.manifest.maskBlurScale)
		}
		if (mode == Mode.MODE_HORIZON_LEVEL) {
			val photoBitmap = a.photoBitmap ?: throw IllegalStateException("Required value was null.")
			// PhotoData keeps the photo in maskBitmap and the mask in photoBitmap, so the photo is
			// passed first and the mask second, as composePreview takes them.
			val previewBitmap = composePreview(maskBitmap, photoBitmap, blurParams)
			onPreviewReady(previewBitmap)
			showHint(getGuideSection(), Localization.translate("Set horizon level"))
			updatePreviewLayout()
			updateMaxHorizon()
		} else if (mode == Mode.MODE_BLUR) {
			if (a.hasSource()) {
				nextButton?.text = Localization.translate("Next")
				menuResId = R.menu.sky_eraser_forward
			} else {
				nextButton?.text = Localization.translate("Done")
				menuResId = R.menu.sky_eraser_accept
			}
		} else if (mode == Mode.MODE_PREVIEW && isEditingPhoto()) {
			val photoBitmap = a.photoBitmap
			if (previewBitmap == null && photoBitmap != null) {
				val localHour = PreviewUtils.localHour(info)
				val previewBitmap = ThumbnailRenderer.render(localHour, maskBitmap, photoBitmap)
				onPreviewReady(previewBitmap)
			}
		} else if (mode == Mode.MODE_CROP) {
			// Crop mode builds from the mask when no preview exists yet, or always when the view
			// does not want sky, in which case the GL view is made invisible.
			var fromMask = previewBitmap == null && a.maskBitmap != null && a.photoBitmap != null
			if (!manifest.defaultView.wantSky && a.maskBitmap != null) {
				fromMask = true
			}
			if (fromMask) {
				glView.visibility = if (manifest.defaultView.wantSky) View.VISIBLE else View.INVISIBLE
				pixelsPerHour = getCropContainer().width / 24f
				// Passing null keeps the current preview while still completing the bitmap task.
				onPreviewReady(null)
				var previewBitmap: Bitmap? = a.maskBitmap
				val photoBitmap = a.photoBitmap
				if (photoBitmap != null) {
					previewBitmap = composePreview(maskBitmap, photoBitmap, blurParams)
				}
				cropController?.let { controller ->
					controller.setPhoto(a, previewBitmap)
					controller.setEnabled(true)
					controller.setVisible(true)
				}
				nextButton?.text = Localization.translate("Done")
				previewView.inCropMode = true
			}
		}
		// edit menu changes according to mode
		activity?.invalidateOptionsMenu()
		onAfterPhotoLoaded()
	}

	protected open fun onAfterPhotoLoaded() {}
	
	/**
	 * Preview mode needs photo data only while a photo is being edited; other modes defer to the
	 * base class.
	 */
	override fun requiresPhotoData(): Boolean {
		return if (mode != Mode.MODE_PREVIEW) {
			super.requiresPhotoData()
		} else {
			isEditingPhoto()
		}
	}
	
	/**
	 * Results are cached when no photo data is loaded yet, otherwise only when the default view
	 * wants sky.
	 */
	override fun shouldCacheResults(): Boolean {
		val a = photoData ?: return true
		val info = a.landscapeInfo ?: throw IllegalStateException("Required value was null.")
		return info.manifest.defaultView.wantSky
	}
	
	/**
	 * The action button is updated after the next layout, so canFitButton sees the new sizes.
	 */
	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		previewView.runAfterLayout { updateActionButton() }
		if (mode == Mode.MODE_CROP) {
			cropController?.onConfigurationChanged(newConfig)
		} else if (mode == Mode.MODE_BLUR) {
			updateBlurButtons()
		}
	}
	
	/**
	 * Blurs the second bitmap when blur settings exist, renders a thumbnail at the current local
	 * hour (hour 0 in crop mode), and recycles the blurred copy once it differs from the input.
	 */
	protected fun composePreview(photo: Bitmap, mask: Bitmap, blurParams: BlurParams?): Bitmap {
		val blurUtil = blurUtil ?: throw IllegalStateException("Required value was null.")
		var t = mask
		if (blurParams != null) {
			val blurred = blurUtil.blurWithSampling(mask, blurParams.radius, blurParams.scale)
			if (blurred != null) {
				t = blurred
			}
		}
		
		val moment = if (mode == Mode.MODE_CROP) 0 else PreviewUtils.localHour(landscapeInfo)
		val preview = ThumbnailRenderer.render(moment, photo, t)
		if (t != mask) t.recycle()
		return preview
	}

	/**
	 * Frees the preview bitmap, clears the photo from the view and drops the crop controller.
	 */
	override fun releaseResources() {
		previewBitmap?.recycle()
		previewBitmap = null
		previewView.clearPhoto()
		cropController?.release()
		cropController = null
	}
	
	companion object {
		
	}
}
