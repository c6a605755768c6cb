package yo.valdero.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.config2.Log2
import app.editor.EditorTool
import app.eraser.BasePhotoFragment
import app.eraser.ParamsHolder
import eraser.EraserViewModel
import fragments.FragmentLauncher
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.valdero.ui.view.ProgressView

/**
 * The photo landscape editor (sky eraser): opened with a photo uri (new landscape) or, with action
 * [ACTION_OPEN_LANDSCAPE], a saved landscape. Hosts the editor steps (rotate, sky choice, edge,
 * horizon level, crop, properties), switching them as [EraserViewModel] asks. Params the steps
 * put (for example "param_landscape_updated") go back to the caller as result extras.
 */
class ValdeRoActivity : AppCompatActivity(), ParamsHolder {
    @JvmField
    var analyticsEnabled = true

    val shouldLogEvents: Boolean
        get() = analyticsEnabled

    val trackAnalytics: Boolean
        get() = analyticsEnabled

    private lateinit var viewModel: EraserViewModel
    private lateinit var progressView: ProgressView
    private val resultExtras = Bundle()

    private val screenListener = EventListener<Any?> { value ->
        val tool = value as? EditorTool ?: return@EventListener
        showScreen(tool)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.valdero_activity)
        progressView = findViewById(R.id.valdero_progress)
        viewModel = ViewModelProviders.of(this).get(EraserViewModel::class.java)
        val params = Bundle(intent.extras ?: Bundle())
        intent.data?.let { params.putParcelable(EXTRA_URI, it) }
        params.putBoolean(EXTRA_OPEN_LANDSCAPE, ACTION_OPEN_LANDSCAPE == intent.action)
        viewModel.setParams(params)
        viewModel.backAction = { goBack() }
        viewModel.saveResultListener = { success -> if (success) putParam("param_landscape_saved", true) }
        viewModel.screenEvent.add(screenListener)
        if (savedInstanceState == null) {
            if (ACTION_OPEN_LANDSCAPE == intent.action) {
                FragmentLauncher.showPreview(supportFragmentManager, false, true)
            } else {
                viewModel.navigateToRotate()
            }
        }
    }

    override fun onDestroy() {
        viewModel.screenEvent.remove(screenListener)
        super.onDestroy()
    }

    fun getProgressView(): ProgressView = progressView

    override fun putParam(key: String, value: Boolean) {
        resultExtras.putBoolean(key, value)
        setResult(RESULT_OK, Intent().putExtras(resultExtras).setData(intent.data))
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
            EditorTool.SKY_EDITOR, EditorTool.OUTLINE -> FragmentLauncher.showBlurPreview(fm, first, !first, false, false)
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
    }
}
