/*
 * Loads a texture and a display-object tree as two child tasks, and once both succeed combines
 * them into spriteTree. doInit cancels instead when the renderer is mid-render. On failure,
 * doFinish disposes the texture if its task was created.
 */
package rs.lib.mp.pixi

import app.device.FilePath
import app.data.ControllerTask
import rs.lib.mp.fb.DobTreeTaskFactory
import rs.lib.mp.fb.MpFbDisplayObject
import rs.lib.task2.TaskEvent

/**
 * Creates a SpriteTree from the texture at "<path>.png" and the display object tree at "<path>.bin"
 */
class SpriteTreeDiskLoadTask(renderer: AbstractRenderer, private val path: String, private val filterMode: Int) : BaseRenderTask(renderer) {

	lateinit var dobTreeTask: ControllerTask

	private lateinit var textureLoadTask: BaseTextureTask

	init {
		name = "SpriteTreeDiskLoadTask(), path=" + path
	}

	override fun doFinish(event: TaskEvent) {
		super.doFinish(event)
		if (!isStarted) return
		if (!isSuccess) {
			// This check is needed because doInit may cancel before textureLoadTask is assigned.
			if (this::textureLoadTask.isInitialized) {
				this.textureLoadTask.texture.dispose() // free the loaded texture
			}
			return
		}
		// Reached only on success. The tree task's controller must be a MpFbDisplayObject, or the
		// cast throws.
		val fbDob = dobTreeTask.controller as MpFbDisplayObject
		val texture = textureLoadTask.texture
		texture.name = path
		val spriteTree =
			SpriteTree(texture, fbDob)
		this.spriteTree = spriteTree
	}

	/**
	 * Both child tasks are added here, so doFinish can rely on them only if this ran past the
	 * rendering check.
	 */
	override fun doInit() {
		if (renderer.rendering) {
			cancel()
			return
		}
		val path = FilePath(this.path + ".png")
		val textureTask =
			TextureFactory.createFromLocator(renderer, path)
		textureTask.setFilter(filterMode)
		add(textureTask)
		this.textureLoadTask = textureTask
		dobTreeTask =
			DobTreeTaskFactory.create(FilePath(this.path + ".bin"), "FbDisplayObject")
		add(dobTreeTask)
	}

	override fun toString(): String {
		return super.toString() + ", path=" + path
	}

}
