/*
 * Runs as a ThreadTask: doRun on a worker finds the horizon point in the photo bitmap, and
 * doFinish then writes a horizon level into the landscape's default view. Detection looks for the
 * first non-zero ARGB pixel, scanning from the side set by the default view's rotation and
 * sampling only every tenth row or column. doFinish reads horizonPoint written by doRun, so it
 * relies on the task calling doRun first. Levels are scaled by photoData.sampleSize, taking the
 * bitmaps as downsampled copies.
 */
package app.photo.horizon

import android.graphics.Point
import app.photo.PhotoData
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import valdero.log.ValdeRoLogger

class HorizonLevelLoader(private val photoData: PhotoData) : ThreadTask() {
    private var horizonPoint: Point? = null

    /**
     * Throws IllegalStateException if landscapeInfo is null; read again by each branch.
     */
    private fun getViewRotation(): Int {
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        return landscapeInfo.getManifest().getDefaultView().getRotation()
    }

    private fun detectHorizon(): Point? {
        if (photoData.photoBitmap == null) return null

        ValdeRoLogger.logInfo(LOG_TAG, "detectHorizonLevel:")
        val bitmap = checkNotNull(photoData.photoBitmap)
        val width = bitmap.getWidth()
        val height = bitmap.getHeight()

        // Copies every pixel as an ARGB int; a pixel counts as a hit when any channel, alpha
        // included, is non-zero.
        val sourceArray = IntArray(width * height)
        bitmap.getPixels(sourceArray, 0, width, 0, 0, width, height)

        val result = Point()
        var granularityX = width / 10
        var granularityY = height / 10
        // Rotations 0 and 180 walk every row within every tenth column (width 500 gives columns 0,
        // 50, …, 450); 90 and 270 walk every tenth row.
        if (getViewRotation() / 90 % 2 == 0) {
            granularityY = 1
        } else {
            granularityX = 1
        }

        var iterations = 0
        var horizonDetected = false

        // Rotation 90: each sampled row is scanned leftward, and a hit moves leftBoundary so later
        // rows only search further right, leaving the rightmost hit.
        if (this.getViewRotation() == 90) {
            var y = 0
            var leftBoundary = 0
            while (y < height) {
                var x = width - 1
                while (leftBoundary + 1 <= x) {
                    iterations++
                    if (sourceArray[width * y + x] != 0) {
                        horizonDetected = true
                        result.y = y
                        result.x = x
                        leftBoundary = x
                        break
                    }
                    if (result.x != 0 && result.x == x) break
                    if (x == (leftBoundary + 1)) break
                    x--
                }
                y += granularityY
            }
        } else if (this.getViewRotation() == 180) {
            var bottomBoundary = height
            var x = 0
            while (x < width) {
                var y = 0
                while (y < bottomBoundary) {
                    iterations++
                    if (sourceArray[width * y + x] != 0) {
                        horizonDetected = true
                        result.y = y
                        result.x = x
                        bottomBoundary = y
                        break
                    }
                    if (result.y != 0 && result.y == y) break
                    if (y + 1 >= bottomBoundary) break
                    y++
                }
                x += granularityX
            }
        } else if (this.getViewRotation() == 270) {
            var rightBoundary = width
            var y = 0
            while (y < height) {
                var x = 0
                while (x < rightBoundary) {
                    iterations++
                    if (sourceArray[width * y + x] != 0) {
                        horizonDetected = true
                        result.y = y
                        result.x = x
                        rightBoundary = x
                        break
                    }
                    if (result.x != 0 && result.x == x) break
                    if (x + 1 >= rightBoundary) break
                    x++
                }
                y += granularityY
            }
        } else {
            // Other rotations: columns are scanned upward from the bottom and each hit raises the
            // floor, leaving the lowest hit; row 0 is never examined.
            var bottomBoundaryDelta = 0
            var x = 0
            while (x < width) {
                var y = height - 1
                while (bottomBoundaryDelta + 1 <= y) {
                    iterations++
                    if (sourceArray[width * y + x] != 0) {
                        horizonDetected = true
                        result.y = y
                        result.x = x
                        bottomBoundaryDelta = y
                        break
                    }
                    if (result.y != 0 && result.y == y) break
                    if (y == (bottomBoundaryDelta + 1)) break
                    y--
                }
                x += granularityX
            }
        }

        // Compares the pixels examined with a full scan of width × height.
        ValdeRoLogger.logInfo(LOG_TAG, "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d", horizonDetected, iterations, width * height)
        if (!horizonDetected) return null

        return result
    }

    override fun doFinish(e: TaskEvent) {
        val horizonPoint = this.horizonPoint
        // With no hit, a level is set only if none exists, as half the mask height times
        // sampleSize, directly on the current manifest without copy or apply.
        if (horizonPoint == null) {
            val landscapeInfo = checkNotNull(photoData.landscapeInfo)
            val defaultView = landscapeInfo.getManifest().getDefaultView()
            if (!defaultView.isHorizonLevelSet()) {
                val bitmap = checkNotNull(photoData.maskBitmap)
                defaultView.setHorizonLevel((bitmap.getHeight() / 2) * photoData.sampleSize)
            }
        } else {
            val landscapeInfo = checkNotNull(photoData.landscapeInfo)
            val manifest = landscapeInfo.getManifest().copy()
            val view = manifest.getDefaultView()
            // Rotation 0 keeps this value: hit y = 120 with sampleSize 4 gives 480; other
            // rotations overwrite it.
            view.setHorizonLevel(horizonPoint.y * photoData.sampleSize)

            val skyBitmap = checkNotNull(this.photoData.maskBitmap)

            val skyWidth = skyBitmap.getWidth()
            val skyHeight = skyBitmap.getHeight()

            if (getViewRotation() == 90) {
                view.setHorizonLevel((horizonPoint.x + 1).coerceAtMost(skyWidth - 1) * photoData.sampleSize)
            } else if (getViewRotation() == 180) {
                // Measured from the mask's bottom: skyHeight 300 and hit y = 50 give (300 − 49) ×
                // sampleSize.
                view.setHorizonLevel((skyHeight - 0.coerceAtLeast(horizonPoint.y - 1)) * photoData.sampleSize)
            } else if (getViewRotation() == 270) {
                view.setHorizonLevel((skyWidth - 0.coerceAtLeast(horizonPoint.x - 1)) * photoData.sampleSize)
            }

            // The edited copy replaces the manifest and apply() commits it.
            landscapeInfo.setManifest(manifest)
            landscapeInfo.apply()
        }
    }

    public override fun doRun() {
        horizonPoint = detectHorizon()
        ValdeRoLogger.logInfo(LOG_TAG, "loadInBackground: detected=%b", horizonPoint != null)
    }

    companion object {
        private const val LOG_TAG = "HorizonLevelFromMaskLoader"
    }
}
