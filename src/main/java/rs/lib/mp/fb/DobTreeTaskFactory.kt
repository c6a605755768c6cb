package rs.lib.mp.fb

import app.data.ControllerTask
import app.data.ConverterRegistry
import app.device.ResourceLocator
import app.storage.ControllerFactory
import java.nio.ByteBuffer

/**
 * Tasks that load a display-object tree (a sprite tree's ".bin") into an [MpFbDisplayObject].
 */
object DobTreeTaskFactory {
    const val TYPE_ID = "FbDisplayObject"

    init {
        ConverterRegistry.register(TYPE_ID) { MpFbDisplayObject.parse(it as ByteBuffer) }
    }

    @JvmStatic
    fun create(locator: ResourceLocator, typeId: String): ControllerTask = ControllerFactory.create(locator, typeId)
}
