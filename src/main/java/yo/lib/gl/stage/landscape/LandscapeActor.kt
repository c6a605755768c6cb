/*
 * Ties a 2D actor to a landscape view. It takes the view's projector only when the view has one.
 * While on stage, it plays only when the view's context reports itself visible, re-checks that on
 * each context update, and ticks from the context's sun.
 */
package yo.lib.gl.stage.landscape

import app.landscape4.LandscapeContext
import rs.lib.gl.actor.Actor2d
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.DisplayObject
import weather.CurrentWeather
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView

open class LandscapeActor(landscapeView: LandscapeView, displayObject: DisplayObject?) : Actor2d(displayObject) {
	
	var landscapeView: LandscapeView = landscapeView
		protected set
	private var isInsideStageAdded = false

	/**
	 * Returns early once disposed, so an update that arrives late cannot switch play back on for a
	 * disposed actor.
	 */
	private val onStagePlayChange = object: EventListener<DeltaEvent> {
		override fun onEvent(event: DeltaEvent?) {
			if (isDisposed()) return
			handleStagePlayChange()
		}
		
	}
	
	init{
		projector = if (landscapeView.hasProjector) landscapeView.projector else null
	}
	
	private fun handleStagePlayChange() {
		isPlay = landscapeView.context.isVisible()
	}

	override fun doStageAdded() {
		super.doStageAdded()
		isPlay = context.isVisible()
		val context = this.landscapeView.context
		context.onUpdate.add(onStagePlayChange)
		ticker = context.sun
	}

	/**
	 * Play is cleared, the listener removed and the ticker dropped before the superclass handles
	 * removal, which mirrors doStageAdded in reverse.
	 */
	override fun doStageRemoved() {
		val landscapeView: LandscapePart = this.landscapeView
		isPlay = false
		landscapeView.context.onUpdate.remove(onStagePlayChange)
		ticker = null
		super.doStageRemoved()
	}
	
	val context: LandscapeContext
		get() {
			return landscapeView.context
		}
	
	val landscapeVectorScale: Float
		get() {
			return landscapeView.vectorScale
		}
	
	open val weather: CurrentWeather
		get() {
			return landscapeView.context.weather
		}
	
}
