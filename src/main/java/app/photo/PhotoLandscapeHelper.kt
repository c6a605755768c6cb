/*
 * Loads landscape photos and their masks into bitmaps sized to fit the screen, a mask or a fixed
 * size, and the free heap, and prepares camera, gallery and zip storage for them.
 * createCameraIntent and handleActivityResult share cameraPhotoUri, so a capture result can be
 * turned into a PhotoResult on the same instance. loadPhotoOrLandscape picks one of three sources:
 * a picked document, a source landscape, or a stored zip holding mask.png and photo.jpg. Every
 * photo read from any of them goes through readPhoto, which reads the whole image into memory,
 * works out rotation from the media store and EXIF, and chooses a power-of-two sample size after
 * probing the heap. The strictSize and memoryFactor settings change that sizing and are read on
 * each readPhoto call, while the other members compute storage folders, unique .yla names and the
 * size and CRC of a zip entry blob.
 */
package app.photo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils

import app.config.AppName
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.alarms.DeviceUtils
import app.file.FileUtils
import app.i18n.Localization
import valdero.log.ValdeRoLogger
import app.device2.Assertions
import app.device2.DisplayUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import photoresult.PhotoResult

import rs.lib.mp.pixi.Point2

import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.utils.ExifUtils
import yo.lib.utils.InputStreamHelper
import yo.lib.utils.IoUtils
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.DeviceBitmapStreamProvider
import yo.lib.utils.stream.LandscapeZipBitmapStreamProvider
import yo.lib.utils.stream.ZipEntryFileStreamProvider
import yo.valdero.mp.core.NotEnoughMemoryException

class PhotoLandscapeHelper(private val context: Context) {

    /**
     * When non-null and the photo is not being edited, readPhoto decodes toward this width and
     * height instead of the screen size, and a failed memory probe then throws
     * NotEnoughMemoryException instead of retrying with a larger sample size.
     */
    private var strictSize: Point2? = null
    /**
     * Set by createCameraIntent to the file the camera app is asked to write, and read by
     * applyCapturedPhoto, so a capture result only carries a uri on an instance that made that
     * call.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Multiplier on the raw ARGB byte count in estimateMemoryMb, so the probe asks for several
     * photo-sized buffers rather than one; setMemoryFactor changes it.
     */
    private var memoryFactor = 7

    /** Checks if enough memory can be allocated by JVM or throws exception */
    private fun testMemoryAllocation(sizeByte: Long) {
        // Allocating the array is the probe itself: if the heap can't supply that many bytes, an
        // OutOfMemoryError reaches readPhoto, which catches it; the gc request afterwards lets the
        // probe array be reclaimed before the real decode.
        val banana = ByteArray(sizeByte.toInt())
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.")
        Runtime.getRuntime().gc()
    }

    /**
     * Decodes one entry of an open ZipFile, turning a null decode result into an IOException
     * naming the entry; the entry stream is closed either way, while the ZipFile stays open for
     * the caller.
     */
    @Throws(IOException::class)
    private fun decodeZipEntry(entry: ZipEntry, zip: ZipFile): Bitmap {
        var input: InputStream? = null
        try {
            input = zip.getInputStream(entry)
            val bitmap = BitmapFactory.decodeStream(input)
            if (bitmap == null) {
                throw IOException("Problem decoding stream for " + entry.name)
            }
            return bitmap

        } finally {
            if (input != null) {
                IoUtils.closeSilently(input)
            }
        }
    }


    /**
     * Adds the media store orientation of the document uri to the requested rotation and wraps at
     * 360, e.g. 270 requested plus 180 stored gives 90; a null uri contributes 0.
     */
    private fun computeRotation(result: PhotoData, rotation: Int): Int {
        val uri = result.documentUri
        return (rotation + getExifOrientation(uri)) % 360
    }

    /**
     * Integer math, truncated at each division: a 2000 x 1000 image at the default factor 7 is
     * 2,000,000 x 4 x 7 = 56,000,000 bytes, which comes out as 53 MB.
     */
    private fun estimateMemoryMb(width: Int, height: Int): Int {
        return width * height * 4 * this.memoryFactor / 1024 / 1024
    }

    /**
     * Adds a 20 percent reserve rounded up, so 10 MB needs 12 MB available and 12 MB needs 15 MB
     * (12 + ceil(2.4)); the available figure from DeviceUtils is rounded to a whole MB before
     * comparing.
     */
    private fun hasMemoryFor(mb: Long): Boolean {
        val reserveMb = Math.round(Math.ceil((mb * 0.2f).toDouble())).toLong()
        val requiredMb = mb + reserveMb
        val availMb = Math.round(DeviceUtils.getAvailableMemoryMb()).toLong()
        return availMb >= requiredMb
    }

    /**
     * A null intent counts as a camera result too, so handleActivityResult uses cameraPhotoUri
     * instead of intent data in that case.
     */
    private fun isImageCaptureResult(intent: Intent?): Boolean {
        return intent == null || "android.media.action.IMAGE_CAPTURE" == intent.action
    }

    private fun hasSameSize(a: Bitmap, b: Bitmap): Boolean {
        return a.width == b.width && a.height == b.height
    }

    /**
     * Decides PNG first by the content resolver MIME type containing "png" in any case, then by
     * the last path segment ending in ".png"; a null documentUri fails at checkNotNull.
     */
    private fun isPngSource(photoData: PhotoData): Boolean {
        val uri = checkNotNull(photoData.documentUri)

        val type = this.context.contentResolver.getType(uri)
        if (type != null && type.lowercase().contains("png")) {
            return true
        }

        if (photoData.documentUri == null) {
            return false
        }
        val segment = uri.lastPathSegment ?: return false
        return segment.lowercase().endsWith(".png")
    }

    /**
     * For a PNG source the decoded image goes into maskBitmap, and a mask built from its
     * transparency replaces whatever is in photoBitmap; the landscape manifest's horizon level is
     * updated as well.
     */
    private fun loadDataFromPngSource(result: PhotoData) {

        try {
            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...")

            val uri = checkNotNull(result.documentUri)
            val photoBitmap = readPhoto(result, DeviceBitmapStreamProvider(context, uri), 0)
            result.maskBitmap = photoBitmap

            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection")

            // The mutable copy only supplies a bitmap of the photo's size and config; setPixels
            // overwrites all of its pixels at the end.
            val maskBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val pixelCount: Int = photoBitmap.height * photoBitmap.width
            val pixels = IntArray(pixelCount)
            val mask = IntArray(pixelCount)
            photoBitmap.getPixels(pixels, 0, photoBitmap.width, 0, 0, photoBitmap.width, photoBitmap.height)
            // Transparent pixels form the mask; the lowest row holding one becomes the horizon level
            var horizonLevel = -1
            // The pixelCount check keeps the do-while from reading index 0 of an empty array for a
            // zero-size bitmap.
            if (pixelCount > 0) {
                var i = 0
                do {
                    val k = i++
                    if (Color.alpha(pixels[k]) < 255) {
                        // The mask gets -65536 for a non-opaque pixel and 0 for an opaque one; the
                        // row is k / width, so with width 100 pixel 250 lies on row 2.
                        mask[k] = -65536
                        val horizon = k / photoBitmap.width
                        horizonLevel = Math.max(horizonLevel, horizon)

                    } else {
                        mask[k] = 0
                    }

                } while (i < pixelCount)
            }

            // Runs only when at least one non-opaque pixel was found; the horizon level is set on
            // a copy of the manifest, which is then assigned back to the info.
            if (horizonLevel >= 0) {
                val info = checkNotNull(result.landscapeInfo)
                val manifest = info.manifest.copy()
                manifest.defaultView.horizonLevel = horizonLevel
                info.manifest = manifest
            }

            maskBitmap.setPixels(mask, 0, maskBitmap.width, 0, 0, maskBitmap.width, maskBitmap.height)
            result.photoBitmap = maskBitmap

        } finally {
            IoUtils.closeSilently(null)
        }
        ValdeRoLogger.logInfo("PhotoLandscapeHelper","loadDataFromPngSource: finished")
    }

    /**
     * PNGs go through mask generation; any other type is decoded as the photo alone into
     * maskBitmap with no extra rotation.
     */
    private fun loadDataFromSource(result: PhotoData) {
        val uri = checkNotNull(result.documentUri)
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", this.context.contentResolver.getType(uri))

        if (isPngSource(result)) {
            this.loadDataFromPngSource(result)
        } else {
            result.maskBitmap = readPhoto(result, DeviceBitmapStreamProvider(context, uri), 0)
        }
    }

    /**
     * Opens the photo.jpg entry of the source landscape's zip, located by parsing its id as a uri,
     * and decodes it with the rotation saved in that landscape's default view manifest.
     */
    private fun loadFromSourceLandscape(photo: PhotoData) {
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadFromSourceLandscape: source photoData=%s", photo.sourcePhoto)
        val source = photo.sourcePhoto
        val info = checkNotNull(source?.landscapeInfo)
        val uri = Uri.parse(info.id)
        val photoBitmap = readPhoto(photo, ZipEntryFileStreamProvider(this.context, uri, "photo.jpg"), info.defaultView.manifest.rotation)
        photo.maskBitmap = photoBitmap

    }

    /**
     * Uses cameraPhotoUri from the latest createCameraIntent call; it is null if that call never
     * ran on this instance.
     */
    private fun applyCapturedPhoto(result: PhotoResult) {
        result.uri = this.cameraPhotoUri
        result.isChanged = true
    }

    /**
     * Builds a temporary landscape with id "#temp" and type "picture" that asks for outline blur,
     * and attaches it to the result together with the picked uri.
     */
    private fun applyPickedUri(uri: Uri, result: PhotoResult) {
        val id = "#temp"
        val landscapeInfo = LandscapeInfo(id)
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        val defaultView = manifest.defaultView
        defaultView.outlineBlurRequired = true
        landscapeInfo.manifest = manifest
        result.isChanged = true
        result.landscapeInfo = landscapeInfo
        result.uri = uri

        // A scheme-less absolute path is turned into a file uri
        val uriPath = uri.toString()
        if (TextUtils.isEmpty(uri.scheme) && uriPath.startsWith("/")) {
            result.uri = Uri.parse("file://$uriPath")
        }
    }

    /**
     * Reads the zip as a stream, so it works for content uris that ZipFile can't open by path.
     * Every entry is walked to the end, so if the name appears twice the last decode wins, and
     * null comes back when the entry is absent or BitmapFactory can't decode it.
     */
    @Throws(IOException::class)
    private fun loadZipEntryBitmap(uri: Uri, entryName: String): Bitmap? {
        val buffer = InputStreamHelper.getInputStream(context, uri)
        val `in` = ZipInputStream(buffer)
        var bitmap: Bitmap? = null
        try {
            var entry = `in`.nextEntry
            while (entry != null) {
                if (entry.name == entryName) {
                    bitmap = BitmapFactory.decodeStream(`in`)
                }
                `in`.closeEntry()
                entry = `in`.nextEntry
            }
        } finally {
            `in`.close()
        }
        return bitmap
    }

    /**
     * Returns the decoded, rotated photo and also fills photoData.previewBytes, width, height
     * (after rotation) and sampleSize. In the editing path it may clear isShowClock and set
     * isShowWeather and isShowSky. When editing, photoData.photoBitmap must already be set,
     * because the mask's size is the target.
     */
    private fun readPhoto(photoData: PhotoData, streamProvider: BitmapStreamProvider, rotation: Int): Bitmap {
        // editing means photoData has no source photo; in that mode the target size is the mask's
        // size.
        val editing = !photoData.hasSource()
        val strictSizeEnabled = this.strictSize != null
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", rotation, editing, strictSizeEnabled, streamProvider, photoData)

        val inputStream = streamProvider.openStream()
        // The whole encoded file is held in memory and reused as preview bytes and for the bounds
        // pass, the EXIF read and the final decode, so the stream is read only once.
        val bytes = FileUtils.readBytes(inputStream)
        photoData.previewBytes = bytes
        val exifRotation = this.computeRotation(photoData, rotation)
        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, and negative
        // values mean the format wasn't recognised.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
        if (boundsOptions.outWidth < 0 || boundsOptions.outHeight < 0) {
            throw IOException("Can't decoding image")
        }

        // The target defaults to the screen size, then becomes the mask size while editing, or
        // else strictSize when it is set.
        val screen = DisplayUtils.getScreenSize(this.context)
        var destWidth = screen[0]
        var destHeight = screen[1]
        if (editing) {
            val mask = checkNotNull(photoData.photoBitmap)
            destWidth = mask.width
            destHeight = mask.height
        } else if (strictSizeEnabled) {
            val size = checkNotNull(this.strictSize)
            destWidth = size.x.toInt()
            destHeight = size.y.toInt()
        }

        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d", destWidth, destHeight)
        val sourceWidth = boundsOptions.outWidth
        val sourceHeight = boundsOptions.outHeight
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ", sourceWidth, sourceHeight)
        photoData.width = boundsOptions.outWidth
        photoData.height = boundsOptions.outHeight
        var userRotation = exifRotation
        // EXIF inside the bytes is consulted only when the media store plus the requested rotation
        // gives 0 and the uri is not http or https; a null uri also gets the EXIF read.
        if (userRotation == 0) {
            val uri = photoData.documentUri
            if (uri == null || (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true))) {
                userRotation = ExifUtils.getRotation(ByteArrayInputStream(bytes))
            }
        }

        var scaleRatio: Float
        // For 90 or 270 degrees, width and height are swapped so they describe the photo as it
        // will look after rotation, which is the shape the scale ratio and the mask comparison
        // use.
        if (userRotation % 180 != 0) {
            val temp = photoData.width
            photoData.width = photoData.height
            photoData.height = temp
        }

        // While editing, the ratio is photo width over mask width, and a ratio within 0.01 below
        // the next integer is rounded up: 1.995 becomes 2, so the floor below gives 2 rather than
        // 1.
        if (editing) {
            scaleRatio = photoData.width.toFloat() / destWidth
            val e = Math.ceil(scaleRatio.toDouble()) - scaleRatio.toDouble()
            if (e < 0.01) {
                scaleRatio = Math.ceil(scaleRatio.toDouble()).toFloat()
                ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: rounding scale factor to %f", scaleRatio)
            }
        } else {
            // Otherwise the longer photo side is fitted to the shorter target side: 4000 x 3000 on
            // a 1080 x 1920 screen gives 4000 / 1080 = 3.7.
            scaleRatio = Math.max(photoData.width, photoData.height).toFloat() / Math.min(destWidth, destHeight)
        }

        val floorScale = Math.round(Math.floor(scaleRatio.toDouble())).toInt()
        // The ratio is floored and then rounded down to a power of two, so 3.7 becomes 3 and then
        // a sample size of 2.
        var inSampleSize = calcSampleSize(floorScale, false)

        // Grow the sample size until the decoded photo and its working buffers fit in memory
        while (inSampleSize <= 16) {
            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: sample size %d", inSampleSize)
            val width = photoData.width / inSampleSize
            val height = photoData.height / inSampleSize
            // Continuing the example, sample size 2 gives 2000 x 1500, which is 80 MB at factor 7;
            // adding 16 MB of overhead means a 96 MB array is probed.
            val mbRequired = this.estimateMemoryMb(width, height)
            val mbRequiredOverhead = Math.round(Math.ceil((mbRequired * 0.2f).toDouble())).toInt()
            val requiredMbWithOverhead = (mbRequired + mbRequiredOverhead).toLong()
            // The available figure is only logged; the allocation probe is what decides.
            val availableMb = Math.round(DeviceUtils.getAvailableMemoryMb()).toLong()
            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requiredMbWithOverhead, availableMb)

            try {
                this.testMemoryAllocation(1024L * requiredMbWithOverhead * 1024L)
            } catch (error: OutOfMemoryError) {
                ValdeRoLogger.logInfo("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED")
                // Outside editing, a failed probe doubles the sample size and retries through 2,
                // 4, 8 and 16, unless strictSize is set, in which case it throws at once.
                if (!editing) {
                    if (strictSizeEnabled) {
                        ValdeRoLogger.logError("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers")
                        throw NotEnoughMemoryException("Not enough memory")
                    }
                    inSampleSize *= 2
                    continue
                }
                // While editing, the sample size is kept, since the result is compared with the
                // mask's size. The features are gated by remaining room instead: weather needs
                // three photo-sized ARGB buffers, and sky needs two plus 4 MB.
                photoData.isShowClock = false
                val cropMbRequired = (width * height * 4 / 1024 / 1024).toLong()
                val horizonWeatherSky = this.hasMemoryFor(3 * cropMbRequired)
                photoData.isShowWeather = horizonWeatherSky
                val horizon = this.hasMemoryFor(cropMbRequired * 2 + 4L)
                photoData.isShowSky = horizon
                ValdeRoLogger.logError("PhotoLandscapeHelper", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.isShowWeather, photoData.isShowSky)
            }
            // Reached after a passing probe or after the editing fallback; only the non-editing
            // retry skips it, by way of continue.
            break
        }

        // Only the doubling path can push the size past 16, to 32.
        if (inSampleSize > 16) {
            ValdeRoLogger.logError("PhotoLandscapeHelper", "readPhoto: max sample size reached!")
            throw NotEnoughMemoryException("Not enough memory")
        } else {
            val optionsOne = BitmapFactory.Options()
            optionsOne.inSampleSize = inSampleSize
            photoData.sampleSize = inSampleSize
            var photo = null as Bitmap?

            try {
                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, optionsOne)
                if (photo == null) {
                    throw IOException("Can\'t load photo")
                }

                // Rotation builds a new bitmap and recycles the unrotated one, so both exist
                // briefly.
                if (userRotation != 0) {
                    val matrix = Matrix()
                    matrix.setRotate(userRotation.toFloat())
                    val rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, false)
                    photo.recycle()
                    photo = rotatedPhoto
                }
            } catch (error: OutOfMemoryError) {
                // On OutOfMemoryError the partly built photo is recycled before rethrowing, so its
                // pixels are not held until collection; other exceptions, such as the IOException
                // above, propagate without this step.
                if (photo != null) {
                    photo.recycle()
                }
                throw error
            }

            val result = checkNotNull(photo)
            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", result.width, result.height, userRotation, photoData.sampleSize)
            val mask = photoData.photoBitmap
            // A size mismatch with the mask throws in debug builds and is only reported otherwise,
            // so the photo is still returned outside debug.
            if (mask != null && !this.hasSameSize(result, mask)) {
                ValdeRoLogger.logError("PhotoLandscapeHelper", "Photo size differs from mask")
                val e = RuntimeException("Photo size differs from mask")
                if (DebugFlags.debug) {
                    throw e
                }
                ErrorReporter.report(e)
            }

            return result
        }
    }

    /**
     * Copies the provider's stream to outputStream in 8 KB chunks and flushes it; the input is
     * closed here, but the output is left open for the caller.
     */
    @Throws(IOException::class)
    fun writePhotoBlob(outputStream: OutputStream, bitmapStreamProvider: BitmapStreamProvider) {
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "writePhotoBlob")
        var totalByteCount: Long = 0
        var input: InputStream? = null
        val buffer = ByteArray(8192)

        try {
            input = bitmapStreamProvider.openStream()
            if (input == null) {
                throw IOException("writePhotoBlob: problem openning stream")
            }

            while (true) {
                val n = input.read(buffer)
                if (n == -1) {
                    break
                }
                outputStream.write(buffer, 0, n)
                totalByteCount += n.toLong()
            }

            outputStream.flush()
            ValdeRoLogger.logInfo("PhotoLandscapeHelper", "writePhotoBlob: %d bytes written", totalByteCount)
        } finally {
            IoUtils.closeSilently(input)
        }
    }

    /**
     * Reads the blob once and sets size, compressed size and CRC-32 from the raw bytes, which
     * ZipOutputStream needs before the data of an entry written with the STORED method.
     * writePhotoBlob opens the stream anew, so when both are used for one entry the provider must
     * yield the same bytes each time or the CRC won't match.
     */
    @Throws(IOException::class)
    fun configurePhotoBlobZipEntry(bitmapStreamProvider: BitmapStreamProvider, zipEntry: ZipEntry) {
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "configurePhotoBlobZipEntry")
        val checksum = CRC32()
        var totalByteCount: Long = 0
        var stream: InputStream? = null
        val bytes = ByteArray(8192)

        try {
            stream = bitmapStreamProvider.openStream()
            if (stream == null) {
                throw IOException("configurePhotoBlobZipEntry: problem opennig stream")
            }

            while (true) {
                val bytesReadCount = stream.read(bytes)
                if (bytesReadCount == -1) {
                    break
                }

                totalByteCount += bytesReadCount.toLong()
                checksum.update(bytes, 0, bytesReadCount)
            }
        } finally {
            IoUtils.closeSilently(stream)
        }
        zipEntry.size = totalByteCount
        zipEntry.compressedSize = totalByteCount
        zipEntry.crc = checksum.getValue()
    }

    /**
     * Appends _2, _3 and so on until no .yla file of that name exists in the storage folder; with
     * Lake.yla and Lake_2.yla present, "Lake" becomes "Lake_3". The returned name has no
     * extension.
     */
    fun uniqueLandscapeName(name: String, storageType: Int): String {
        var register = 1
        var result = name
        var testFile = File(this.getLandscapeDir(storageType), withYlaExtension(name))

        while (testFile.exists()) {
            register++
            result = name + "_" + register
            testFile = File(this.getLandscapeDir(storageType), withYlaExtension(result))
        }

        return result
    }

    /**
     * Type 3 is a dot-named thumbnails folder in internal cache, 4 is an import folder in external
     * cache that falls back to internal cache, 5 is a dot-named temp folder in external cache, and
     * any other value is the app-named landscape folder on external storage. No folder is created
     * here.
     */
    fun getLandscapeDir(storageType: Int): String {
        return when (storageType) {
            3 -> {
                val cacheDir = context.cacheDir
                File(cacheDir.absolutePath, ".thumbnails").absolutePath
            }
            4 -> {
                val externalDir = context.externalCacheDir
                val cacheDir = externalDir ?: context.cacheDir
                File(cacheDir, "imported_landscapes").absolutePath
            }
            5 -> {
                val cacheDir = context.externalCacheDir
                File(cacheDir, ".landscapes_temp").absolutePath
            }
            else -> Environment.getExternalStorageDirectory()
                .toString() + File.separator + AppName.getAppName() + File.separator + "landscape"
        }
    }

    /**
     * Only joins folder and name; the file need not exist.
     */
    fun landscapeFile(fileName: String, storageType: Int): File {
        val path = this.getLandscapeDir(storageType)
        return File(path, fileName)
    }

    // Offers every camera app next to the gallery picker
    @Throws(Exception::class)
    fun createCameraIntent(): Intent {

        // Captures go to a camera folder under the app name on external storage, with a random
        // UUID file name so that successive captures don't share a file.
        val outputDir = (Environment.getExternalStorageDirectory().toString()
                + File.separator
                + AppName.getAppName()
                + "/"
                + "camera"
                + File.separator)

        val mkdirs = File(outputDir)
        mkdirs.mkdirs()
        val out = UUID.randomUUID().toString() + ".jpg"
        val outFile = File(mkdirs, out)
        // Kept on the instance for applyCapturedPhoto; each call replaces it, so only the latest
        // capture target is remembered.
        cameraPhotoUri = Uri.fromFile(outFile)
        val intents = ArrayList<Parcelable>()

        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        val pm = this.context.packageManager ?: throw Exception("Can't find package manager")
            val listCam = pm.queryIntentActivities(captureIntent, 0)

            // Builds one explicit intent per matching camera activity, each carrying the "output"
            // extra that names the file to write; entries without activityInfo are skipped.
            for (res in listCam) {
                if (res.activityInfo != null) {
                    val packageName = res.activityInfo.packageName
                    val missIntent =
                        Intent(captureIntent).setComponent(
                            ComponentName(
                                res.activityInfo.packageName,
                                res.activityInfo.name
                            )
                        ).setPackage(packageName)
                            .putExtra("output", cameraPhotoUri)
                    intents.add(missIntent)
                }
            }

        val galleryIntent = Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(galleryIntent, Localization.translate("Select source"))

        // The camera intents appear in the chooser in addition to the gallery pick intent it
        // wraps.
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intents.toTypedArray())

        return chooserIntent
    }

    /**
     * Reads the media store "orientation" column of the first row. It returns 0 for a null uri, a
     * denied or null query, an empty cursor or a missing column.
     */
    fun getExifOrientation(uri: Uri?): Int {
        if (uri == null) {
            return 0
        }

        var orientation = 0
        val cursor = queryCursor(this.context, uri)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val col = cursor.getColumnIndex("orientation")
                if (col != -1) {
                    orientation = cursor.getInt(col)
                }
            }

            cursor.close()
        }

        return orientation
    }

    /**
     * Branch order matters: a documentUri wins over sourcePhoto, and only with neither is the
     * stored landscape zip read, as a stream for content uris and through ZipFile for a local
     * path. In both zip cases mask.png goes into photoBitmap first when it is missing, because
     * readPhoto takes its target size from photoBitmap when the photo has no source.
     */
    @Throws(IOException::class)
    fun loadPhotoOrLandscape(photoData: PhotoData): PhotoData {
        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData)
        if (photoData.documentUri != null) {
            loadDataFromSource(photoData)
        } else if (photoData.sourcePhoto != null) {
            loadFromSourceLandscape(photoData)
        } else {
            var input: InputStream? = null
            var zipFile: ZipFile? = null
            try {
                val info = checkNotNull(photoData.landscapeInfo)
                val uri = Uri.parse(info.id)
                if (info.isContentUri()) {
                    if (photoData.photoBitmap == null) {
                        ValdeRoLogger.logInfo("PhotoLandscapeHelper","loadPhotoOrLandscape: reading mask ...")
                        val maskBitmap = this.loadZipEntryBitmap(uri, "mask.png")
                        photoData.photoBitmap = maskBitmap
                        if (maskBitmap == null) {
                            val text = "loadPhotoOrLandscape: problem loading mask"
                            throw IOException(text)
                        }
                        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d", maskBitmap.width, maskBitmap.height)
                    }
                    val photo = readPhoto(photoData, ZipEntryFileStreamProvider(this.context, uri, "photo.jpg"), 0)
                    photoData.maskBitmap = photo
                } else {
                    val localPath = checkNotNull(info.localPath)
                    zipFile = ZipFile(localPath)

                    if (photoData.photoBitmap == null) {
                        ValdeRoLogger.logInfo("PhotoLandscapeHelper","loadPhotoOrLandscape: reading mask ...")
                        // Declaring the type non-null makes a missing entry fail here with a
                        // NullPointerException, which the catch below handles like any other
                        // error.
                        val maskEntry: ZipEntry = zipFile.getEntry("mask.png")
                        val maskBitmap = this.decodeZipEntry(maskEntry, zipFile)
                        photoData.photoBitmap = maskBitmap
                        ValdeRoLogger.logInfo("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d", maskBitmap.width, maskBitmap.height)
                    }

                    val photoEntry: ZipEntry = zipFile.getEntry("photo.jpg")
                    input = zipFile.getInputStream(photoEntry)
                    val photo = this.readPhoto(photoData, LandscapeZipBitmapStreamProvider(photoEntry, zipFile), 0)
                    photoData.maskBitmap = photo
                }
            } catch (e: Throwable) {
                Log2.error(e)
                val mask = photoData.photoBitmap
                if (mask != null) {
                    mask.recycle()
                    photoData.photoBitmap = null
                }

                throw e
            } finally {
                IoUtils.closeSilently(input)
                zipFile?.close()
            }
        }

        return photoData
    }

    /**
     * Only resultCode -1 (Activity.RESULT_OK) with request code 100 sets isOk, and any other pair
     * returns a default PhotoResult. A capture result takes cameraPhotoUri, while a pick with no
     * data or a path ending in "yla" ends with isOk false. Any other picked uri gets a temporary
     * landscape.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): PhotoResult {
        val result = PhotoResult()
        if (resultCode == -1 && requestCode == 100) {
            result.isOk = true
            if (isImageCaptureResult(intent)) {
                this.applyCapturedPhoto(result)
            } else {
                val uri = intent?.data
                if (uri == null) {
                    result.isOk = false
                    return result
                }
                val path = checkNotNull(uri.path)
                if (path.endsWith("yla")) {
                    Assertions.verify(!DebugFlags.debug, "NOT implemented")
                    result.isOk = false
                    return result
                }
                this.applyPickedUri(uri, result)
            }
        }
        return result
    }

    /**
     * Returns a new bitmap and leaves the input for the caller to recycle; degrees are reduced
     * modulo 360 first, so 450 rotates by 90.
     */
    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRotate((degrees % 360).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Read on every readPhoto call; a larger value makes each memory probe ask for more, so a
     * larger sample size is chosen sooner.
     */
    fun setMemoryFactor(f: Int) {
        this.memoryFactor = f
    }

    /**
     * Passing null returns readPhoto to screen-sized decoding.
     */
    fun setStrictSize(strictSize: Point2?) {
        this.strictSize = strictSize
    }

    companion object {
        /**
         * Only appends ".yla"; a name that already ends in it gets a second one.
         */
        fun withYlaExtension(name: String): String {
            return "$name.yla"
        }

        @JvmStatic
        fun listYlaFiles(dir: File): List<File> {
            val files = dir.listFiles() ?: return emptyList()
            val filesNew = ArrayList<File>()
            for (file in files) {
                if (!file.isFile) {
                    continue
                }
                val path = file.name
                if (path.endsWith(".yla")) {
                    filesNew.add(file)
                }
            }
            return filesNew
        }

        /**
         * The file name comes from the manifest's name, not from the landscape id.
         */
        fun getLandscapeFileName(info: LandscapeInfo): String {
            return withYlaExtension(info.manifest.name)
        }

        /**
         * A SecurityException from the provider becomes null; any returned cursor must be closed
         * by the caller, as getExifOrientation does.
         */
        fun queryCursor(context: Context, uri: Uri): Cursor? {
            return try {
                context.contentResolver.query(uri, null, null, null, null)
            } catch (e: SecurityException) {
                null
            }
        }

        /**
         * Picks the power of two at or below the factor, or at or above it when isUpper is set: 3
         * gives 2 or 4, 8 gives 8 either way, and 0 or less gives 1.
         */
        fun calcSampleSize(downScaleFactor: Int, isUpper: Boolean): Int {
            return if (downScaleFactor <= 0) {
                1
            } else {
                val log = Math.log(downScaleFactor.toDouble())
                val log2 = Math.log(2.0)
                val d = log / log2
                val a = (if (isUpper) Math.ceil(d) else Math.floor(d)).toInt()
                Math.pow(2.0, a.toDouble()).toInt()
            }
        }
    }
}
