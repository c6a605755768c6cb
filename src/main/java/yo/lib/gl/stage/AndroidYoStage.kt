/*
 * Android GL stage that gives CoreGlView a texture font manager and a UiManager, owns lazily
 * created weather UI helpers, and sends Android key events first to onKey listeners and then to
 * focus handling.
 */
package yo.lib.gl.stage

import android.view.KeyEvent
import events.EventSource
import app.host2.WidgetHost
import app.gradient.KeyInputEvent
import render.GlRenderer
import rs.lib.gl.ui.UiFocusManager
import rs.lib.gl.ui.UiManager
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.Stage
import app.font.TextureFontManager
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.gl.ui.weather.WeatherUi
import yo.lib.mp.gl.core.CoreGlView

class AndroidYoStage(renderer: AbstractRenderer) : CoreGlView(renderer) {
    val weatherUi by lazy { WeatherUi() }
    val weatherIconPicker by lazy { WeatherIconPicker() }

    override fun doCreateFontManager(): EventSource {
        return TextureFontManager((renderer as GlRenderer))
    }

    override fun doCreateUiManager(): WidgetHost = UiManager(this)

    override fun doDispose() {
        // Reading the lazy properties here creates them if they were never used, so both are
        // disposed in every case.
        weatherUi.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    /**
     * The event is wrapped with its repeat count. A listener that consumes it ends handling with
     * true. Otherwise the focus manager decides, and the cast requires it to be a UiFocusManager.
     */
    fun onKeyEvent(event: KeyEvent, repeatCount: Long): Boolean {
        val e = KeyInputEvent(event, repeatCount)
        onKey.dispatch(e)
        if (e.consumed) return true
        val uiManager = uiManager
        return (uiManager.focusManager as UiFocusManager).handleKeyEvent(e)
    }

    companion object {
        @JvmStatic
        val threadInstance: AndroidYoStage
            get() = Stage.getThreadInstance() as AndroidYoStage
    }
}
