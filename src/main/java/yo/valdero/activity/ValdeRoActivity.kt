package yo.valdero.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.config2.Log2
import app.editor.EditorTool
import app.editor.ToolOption
import app.editor.fromId
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import data.ValdeRoDataHolder
import java.util.function.Consumer
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import app.eraser.BasePhotoFragment
import app.eraser.ParamsHolder
import app.eraser.SkyBrushFragment
import eraser.EraserViewModel
import fragments.FragmentLauncher
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.valdero.ui.view.ProgressView

/**
 * The photo landscape editor (sky eraser): opened with a photo uri (new landscape) or, with action
 * [ACTION_OPEN_LANDSCAPE], a saved landscape. Hosts the editor steps (rotate, sky choice, sky
 * eraser, edge, horizon level, crop, properties), switching them as [EraserViewModel] asks. Params the steps
 * put (for example "param_landscape_updated") go back to the caller as result extras.
 */
class ValdeRoActivity : AppCompatActivity(R.layout.valdero_activity), ParamsHolder, ValdeRoDataHolder {
    @JvmField
    var analyticsEnabled = true

    val shouldLogEvents: Boolean
        get() = analyticsEnabled

    val trackAnalytics: Boolean
        get() = analyticsEnabled

    private lateinit var viewModel: EraserViewModel
    private lateinit var progressView: ProgressView
    private val resultExtras = Bundle()

    /** The landscape the result names: the photo until a landscape is saved, then its file. */
    private var resultUri: Uri? = null

    private val screenListener = EventListener<EditorTool> { value ->
        val tool = value ?: return@EventListener
        showScreen(tool)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressView = findViewById(R.id.valdero_progress)
        viewModel = ViewModelProviders.of(this).get(EraserViewModel::class.java)
        val params = Bundle(intent.extras ?: Bundle())
        intent.data?.let { params.putParcelable(EXTRA_URI, it) }
        params.putBoolean(EXTRA_OPEN_LANDSCAPE, ACTION_OPEN_LANDSCAPE == intent.action)
        viewModel.setParams(params)
        if (viewModel.landscape == null) {
            viewModel.landscape = savedInstanceState?.getParcelable("extra_photo_data") ?: createPhotoData(params)
        }
        viewModel.backAction = { goBack() }
        resultUri = intent.data
        viewModel.screenEvent.add(screenListener)
        // A step opened first is on the back stack (showScreen): going back from it ends the editor.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container) == null) finish()
        }
        if (savedInstanceState == null) {
            if (ACTION_OPEN_LANDSCAPE == intent.action) {
                // the step the caller names (EditorTool.label), else the preview
                val screen = intent.getStringExtra("EXTRA_SCREEN")
                if (screen != null) showScreen(fromId(screen)) else FragmentLauncher.showPreview(supportFragmentManager, false, true)
            } else {
                viewModel.navigateToRotate()
            }
        }
    }

    override fun onDestroy() {
        viewModel.screenEvent.remove(screenListener)
        super.onDestroy()
    }

    /**
     * Looked up, not the field: the steps a turned editor restores ask for it inside
     * super.onCreate, where the layout given to the constructor is set but the field is not yet.
     */
    fun getProgressView(): ProgressView = findViewById(R.id.valdero_progress)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.onSaveInstanceState(outState, false)
    }

    override fun getPhotoData(): PhotoData? = viewModel.landscape

    /**
     * A photo already loaded (bitmaps present) is handed back at once when [cache] allows; otherwise
     * the view model loads it and the callback gets it on the main thread; a failed load shows the error.
     */
    override fun loadPhotoData(flavor: Int, cache: Boolean, callback: Consumer<PhotoData>) {
        val current = viewModel.landscape
        if (cache && current != null && current.maskBitmap != null && !current.isRecycled()) {
            callback.accept(current)
            return
        }
        // a failed load (the file is no picture) ends the wait with the editor's error
        viewModel.loadListener = { data ->
            if (data != null) callback.accept(data) else {
                progressView.visibility = View.GONE
                viewModel.onPhotoLoadError()
            }
        }
        // a load already running (the editor was turned meanwhile) answers the latest request
        if (viewModel.isPhotoLoading) return
        viewModel.startPhotoLoad(flavor, false)
    }

    /** A saved landscape (open action) or a new unsaved one for the photo at the intent uri. */
    private fun createPhotoData(params: Bundle): PhotoData? {
        val uri = intent.data ?: return null
        if (params.getBoolean(EXTRA_OPEN_LANDSCAPE)) {
            val info = LandscapeInfoCollection.get(uri.toString()) ?: return null
            val data = PhotoData()
            data.landscapeInfo = info
            data.isEdited = true
            // the user's own landscape: its name and description are the user's to edit (properties step)
            data.isPlaceholder = true
            if (info.isContentUri()) data.setDocumentUri(uri)
            return data
        }
        val info = LandscapeInfo("#temp")
        val manifest = LandscapeManifest()
        manifest.type = LandscapeInfo.TYPE_PICTURE
        manifest.defaultView.outlineBlurRequired = true
        info.manifest = manifest
        val data = PhotoData(info, uri)
        data.setDocumentUri(uri)
        data.isFromGallery = !params.getBoolean("extra_is_camera_photo", false)
        return data
    }

    /** A flag the editor steps or the caller's intent set; the steps' own values come first. */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        if (resultExtras.containsKey(key)) return resultExtras.getBoolean(key)
        return intent.extras?.getBoolean(key, defaultValue) ?: defaultValue
    }

    /** A step saved the landscape ("param_landscape_updated"): the editor ends with it as its result. */
    override fun putParam(key: String, value: Boolean) {
        resultExtras.putBoolean(key, value)
        val saved = key == "param_landscape_updated" && value
        if (saved) nameSavedLandscape()
        setResult(RESULT_OK, Intent().putExtras(resultExtras).setData(resultUri))
        if (saved) finish()
    }

    /**
     * The result names the saved landscape's file (a new or renamed landscape is put into the
     * landscape collection under that id), so the caller can list and choose it. The file is where
     * FileStorageSaver writes it: the landscape's name in the landscapes folder.
     */
    private fun nameSavedLandscape() {
        val info = viewModel.landscape?.landscapeInfo
        val path = info?.localPath?.let { PhotoLandscapeHelper(this).landscapeFile(PhotoLandscapeHelper.getLandscapeFileName(info), 1).absolutePath }
        if (info != null && path != null) {
            val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(path)
            if (LandscapeInfoCollection.get(id) == null) {
                val saved = LandscapeInfo(id)
                saved.manifest = info.manifest
                saved.localPath = path
                LandscapeInfoCollection.put(saved)
            }
            resultUri = Uri.parse(id)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.sky_eraser_fragment_container)
        if (fragment is BasePhotoFragment && fragment.handleBackPress()) return
        viewModel.onBackPressed()
    }

    private fun goBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun showScreen(tool: EditorTool) {
        Log2.log("ValdeRoActivity", "showScreen: $tool")
        val fm = supportFragmentManager
        val first = fm.fragments.isEmpty()
        when (tool) {
            EditorTool.ROTATE -> FragmentLauncher.showRotatePreview(fm, first, !first, false)
            EditorTool.ERASER_CHOICE -> FragmentLauncher.showOverlay(fm, !first)
            EditorTool.SKY_EDITOR -> fm.beginTransaction().replace(R.id.sky_eraser_fragment_container, SkyBrushFragment()).addToBackStack(null).commit()
            EditorTool.OUTLINE -> FragmentLauncher.showBlurPreview(fm, first, !first, false, false)
            EditorTool.HORIZON_LEVEL -> FragmentLauncher.showHorizonLevelPreview(fm, false)
            EditorTool.CROP -> FragmentLauncher.showCropPreview(fm, first, !first, true)
            EditorTool.PROPERTIES -> FragmentLauncher.showLevelPreview(fm, false)
            else -> FragmentLauncher.showPreview(fm, !first, first)
        }
    }

    companion object {
        const val ACTION_OPEN_LANDSCAPE = "ACTION_OPEN_LANDSCAPE.yo.valdero.activity"
        const val EXTRA_URI = "extra_uri"
        const val EXTRA_OPEN_LANDSCAPE = "extra_open_landscape"

        /**
         * The editor's result for the caller: the landscape id (its uri) as text, enabled when the
         * landscape was saved or changed. Null without a result intent.
         */
        @JvmStatic
        fun getResult(data: Intent?): ToolOption? {
            data ?: return null
            val result = ToolOption()
            result.text = data.data?.toString()
            result.enabled = data.getBooleanExtra("param_landscape_saved", false) ||
                data.getBooleanExtra("param_landscape_updated", false)
            return result
        }
    }
}
