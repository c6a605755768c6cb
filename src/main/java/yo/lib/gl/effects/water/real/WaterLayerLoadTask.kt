/*
 * Downloads the water effect's assets and hands them to a WaterLayer. doInit queues a single
 * ThreadedTask whose builder runs under Dispatcher.threadController: it marks the anim and normal
 * archives as used, then builds a group of two ZipDownloadTask archives and three
 * AppdataFileDownloadTask images. Once the normal archive succeeds, its ripple texture is loaded
 * on the layer's main thread without waiting for the other downloads. doFinish loads the wave
 * animation from the anim archive only if the whole group succeeded, and calls afterPreload either
 * way.
 */
package yo.lib.gl.effects.water.real

import rs.lib.file.ZipDownloadTask
import rs.lib.mp.event.Event
import rs.lib.task2.Task2
import rs.lib.task2.TaskBuilder
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.task2.ThreadedTask
import app.config2.Dispatcher
import yo.lib.model.appdata.AppdataFileDownloadTask
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository

class WaterLayerLoadTask(val waterLayer: WaterLayer): TaskGroup() {
    private val serverDirUrl = "http://appdata.example/water"
    private val dirPath = "appdata/water"
    /**
     * Both are assigned only when the ThreadedTask builds its group, so onNormalTaskFinish and
     * doFinish depend on that build having run first.
     */
    private lateinit var normalTask: ZipDownloadTask
    private lateinit var animTask: ZipDownloadTask

    private fun markFileUsage() {
        checkNotNull(Dispatcher.threadController).checkThread()
        val expirationAge = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS
        val appDataRepository = YoRepository.appDataRepository
        appDataRepository.markFileUsage("water/anim_0", expirationAge)
        appDataRepository.markFileUsage("water/normal_0", expirationAge)
    }

    override fun doInit() {
        add(ThreadedTask(Dispatcher.threadController, object : TaskBuilder  {
            override fun build(): Task2 {
                markFileUsage()

                val mainThreadTask = TaskGroup()
                mainThreadTask.setName("WaterLayerLoadTask.c")
                normalTask = ZipDownloadTask("normal", 0, serverDirUrl, dirPath)
                normalTask.onFinishCallbackFun = ::onNormalTaskFinish
                mainThreadTask.add(normalTask)
                animTask = ZipDownloadTask("anim", 0, serverDirUrl, dirPath)
                mainThreadTask.add(animTask)

                mainThreadTask.add(AppdataFileDownloadTask("water/foam_0.jpg", AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS))
                mainThreadTask.add(AppdataFileDownloadTask("water/noise_0.jpg", AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS))
                mainThreadTask.add(AppdataFileDownloadTask("water/ice_0.jpg", AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS))

                return mainThreadTask
            }
        }))
    }

    /**
     * This is normalTask's finish callback. A failed download is ignored, and the texture path
     * joins the archive's target directory with the file name from waterLayer.config.normals.
     */
    internal fun onNormalTaskFinish(event: Event) {
        if (!normalTask.isSuccess()) return
        waterLayer.threadController.runOnMain {
            waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, normalTask.targetDir.absolutePath + "/" + waterLayer.config.normals)
        }
    }

    override fun doStart() {
        super.doStart()
        waterLayer.threadController.runOnMain { waterLayer.landscapeView.landscape.contentLoadTaskStart(this) }
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess()) {
            val dataDir = animTask.targetDir.absolutePath
            waterLayer.loadGeoWavesAnimationData(dataDir)
        }
        waterLayer.afterPreload()
        super.doFinish(e)
    }
}
