package app.storage

import app.data.ControllerTask
import app.device.ResourceLocator
import app.evrolio.FbObjectLoadTask

/**
 * Tasks that load a flatbuffers resource and convert it with the converter registered for
 * typeId (see ConverterRegistry); the result is the task's controller.
 */
object ControllerFactory {

    @JvmStatic
    fun create(locator: ResourceLocator, typeId: String): ControllerTask = FbObjectLoadTask(locator, typeId)
}
