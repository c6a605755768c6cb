/*
 * Loads a landscape's photo and mask bitmaps on a worker thread from one of three sources: a
 * content URI read as a zip stream, an asset folder, or a local path that is either a zip file or
 * a directory. doRun runs the steps in order: loadSource picks the zip or the directory,
 * computeSampleSize reads only the photo's bounds to choose a downsampling factor, then readPhoto
 * and readMask decode with that factor. An OutOfMemoryError makes doRun retry with a doubled
 * factor. openInputStream is the one lookup every reader uses, and for local sources it depends on
 * the zipFile or landscapeDir that loadSource set. Errors end the task through
 * errorFinishThreadSafe, and the results are exposed through photoBitmap and maskBitmap.
 */
package app.eraser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.config2.AppContextHolder
import app.bitmap.BitmapUtils
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import app.alarms.DeviceUtils
import app.i18n.Localization
import app.util.IndexUtil
import app.util.MathUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.task2.ThreadTask
import app.io.StreamUtils
import threads.ThreadUtils
import app.device2.Assertions
import app.device2.DisplayUtils
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

class LoadFileLandscapeTask(private val viewInfo: LandscapeViewInfo) : ThreadTask() {
  /**
   * At most one of landscapeDir and zipFile is set by loadSource, and only for local sources;
   * openInputStream reads from zipFile when it is non-null and otherwise from landscapeDir.
   */
  private var landscapeDir: File? = null
  private var zipFile: ZipFile? = null
  var photoBitmap: Bitmap? = null
    private set
  var maskBitmap: Bitmap? = null
    private set
  /**
   * Passed as inSampleSize to the photo decode; it is set once by computeSampleSize and doubled by
   * doRun after each OutOfMemoryError.
   */
  private var sampleSize: Int = 1

  init {
    Signal<Any>()
  }

  /**
   * Content and asset sources need no setup here because openInputStream reads them directly; a
   * local path that is a regular file is opened as a zip, and any other path is kept as a
   * directory.
   */
  private fun loadSource() {
    try {
      if (!isContentSource() && !isAssetsSource()) {
        val path = checkNotNull(getLandscape().localPath)
        val file = File(path)
        if (file.isFile) {
          if (!file.exists()) {
            errorFinishThreadSafe(RsError("error", "file NOT found $path"))
            return
          }
          zipFile = ZipFile(file.absolutePath)
        } else {
          landscapeDir = file
        }
      }
    } catch (e: FileNotFoundException) {
      errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
    } catch (e: IOException) {
      errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
    }
  }

  private fun getLandscape(): LandscapeInfo {
    return viewInfo.landscapeInfo
  }

  private fun isAssetsSource(): Boolean {
    return LandscapeInfo.isAssetsUrl(getLandscape().id)
  }

  private fun isContentSource(): Boolean {
    return LandscapeInfo.isContentUrl(getLandscape().id)
  }

  /**
   * Decodes with inJustDecodeBounds, so only the size is read and no pixel memory is allocated; it
   * always probes "photo.jpg", even when readPhoto later uses an id-prefixed name.
   */
  private fun computeSampleSize() {
    sampleSize = 1
    var inputStream: InputStream? = null
    try {
      inputStream = openInputStream("photo.jpg")
      if (inputStream == null) {
        errorFinishThreadSafe(RsError("error", "Can't open photo.jpg"))
        return
      }

      val opt = BitmapFactory.Options()
      opt.inJustDecodeBounds = true
      BitmapFactory.decodeStream(inputStream, null, opt)
      // The stream is closed right after the bounds pass because readPhoto opens its own stream.
      IoUtils.closeSilently(inputStream)

      val screenWidth = DeviceInfo.getWidth()
      val screenHeight = DeviceInfo.getHeight()
      val densityDpi = IndexUtil.max(screenWidth, screenHeight)
      // The sample size is floor(photo width / larger screen side). For example, 4000/1920 gives
      // 2; if the photo is narrower than the screen the result is raised to 1.
      sampleSize = Assertions.checkPositive(maxOf(1, MathUtils.toInt(floor((opt.outWidth.toFloat() / densityDpi).toDouble()).toFloat())))
    } catch (e: IOException) {
      IoUtils.closeSilently(inputStream)
      errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
      return
    } catch (e: IllegalArgumentException) {
      errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
      return
    }

    Log2.debug("LoadFileLandscapeTask", "loadSampleSize: $sampleSize")
  }

  /**
   * For a content source the URI is read as a zip stream and scanned entry by entry; the
   * ZipInputStream is returned positioned at the matching entry, so reading it yields only that
   * entry's bytes, and when no entry matches the stream is closed and null is returned. An asset
   * is opened at localPath plus "/" plus fileName. A local source returns null when the entry or
   * file is missing.
   */
  private fun openInputStream(fileName: String): InputStream? {
    val context: Context = AppContext.Companion.getInstance().getContext()

    when {
      isContentSource() -> {
        val url = getLandscape().id
        val content = context.contentResolver.openInputStream(Uri.parse(url))!!
        val zis = ZipInputStream(content)
        do {
          val ze = zis.getNextEntry()
          if (ze == null) {
            zis.close()
            break
          } else if (ze.name == fileName) {
            return zis
          }
        } while (true)
      }
      isAssetsSource() -> {
        val path = viewInfo.landscapeInfo.localPath + "/" + fileName
        return AppContextHolder.instance.getContext().getAssets().open(path)
      }
      else -> {
        if (zipFile == null) {
          val file = File(landscapeDir, fileName)
          if (!file.exists()) return null
          return FileInputStream(file)
        }
        val entry = zipFile!!.getEntry(fileName) ?: return null
        return zipFile!!.getInputStream(entry)
      }
    }
    return null
  }

  /**
   * The name is "<id>_photo.jpg" when the view has an id, else "photo.jpg". The whole stream is
   * read into memory so that the EXIF rotation and the decode both use the same bytes without
   * reopening. An undecodable file is deleted and turned into an IOException, and an
   * OutOfMemoryError is rethrown so doRun can retry.
   */
  private fun readPhoto(): Bitmap? {
    val opt = BitmapFactory.Options()
    opt.inSampleSize = sampleSize
    opt.inMutable = true
    var photo: Bitmap? = null
    try {
      var name = "photo.jpg"
      if (viewInfo.id != null) {
        name = viewInfo.id + "_photo.jpg"
      }
      val stream = openInputStream(name) ?: throw IOException("Error opening stream for $name")
      val data = StreamUtils.readBytes(stream)
      stream.close()
      val rotation = ExifUtils.getRotation(data.inputStream())
      photo = BitmapFactory.decodeByteArray(data, 0, data.size, opt)
      if (photo == null) {
        removeBrokenFile(name)
        throw IOException("Can't load photo")
      }
      return BitmapUtils.rotate(photo, rotation)
    } catch (e: IllegalArgumentException) {
      e.printStackTrace()
      return null
    } catch (e: OutOfMemoryError) {
      photo?.recycle()
      throw e
    }
  }

  /**
   * Acts only when no zip file is open; it deletes the named file under landscapeDir if it exists.
   */
  private fun removeBrokenFile(name: String) {
    if (zipFile != null) return
    val file = File(landscapeDir, name)
    if (file.exists()) {
      file.delete()
    }
  }

  /**
   * Close errors are ignored; doRun calls this on each exit from its load loop.
   */
  private fun closeZipFile() {
    try {
      zipFile?.close()
    } catch (e: IOException) {
    }
  }

  /**
   * Rewinds to the mark set in readMask; if reset throws, the stream is closed and the file is
   * reopened by name, which can give null.
   */
  private fun resetStream(stream: InputStream, fileName: String): InputStream? {
    try {
      stream.reset()
      return stream
    } catch (e: IOException) {
      IoUtils.closeSilently(stream)
      return openInputStream(fileName)
    }
  }

  /**
   * Runs loadSource, computeSampleSize, then the photo-and-mask loop; each failure path inside the
   * loop closes the zip before finishing with an error.
   */
  override fun doRun() {
    Log2.debug("LoadFileLandscapeTask", "doRun")
    ThreadUtils.sleep(5000L)
    loadSource()

    computeSampleSize()
    // Each OutOfMemoryError doubles the sample size; once it is above 16 the loop stops and the
    // task finishes with an error.
    while (sampleSize <= 16) {
      try {
        photoBitmap = readPhoto()
        Assertions.assertNotNull(photoBitmap, "Can't load bitmap")
        if (photoBitmap == null) {
          Log2.error("Can't load bitmap")
          closeZipFile()
          errorFinishThreadSafe(RsError("error", "Can't load landscape"))
          return
        }
        // Recycles a mask left from an earlier attempt before reading it again.
        maskBitmap?.recycle()
        // Orientation 0 means the mask is only scaled, not rotated.
        maskBitmap = readMask(checkNotNull(photoBitmap), 0)

        if (photoBitmap == null) {
          throw RuntimeException("myPictureBitmap is null")
        }
        break
      } catch (e: IOException) {
        closeZipFile()
        errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
        return
      } catch (e: OutOfMemoryError) {
        // For example, a starting sample size of 3 is retried as 6 and then 12, and then 24 ends
        // the loop with the error below.
        photoBitmap?.recycle()
        photoBitmap = null
        sampleSize *= 2
      }
    }
    closeZipFile()
    if (sampleSize > 16) {
      errorFinishThreadSafe(RsError("error", "Can't load landscape"))
      return
    }

    // On cancellation both bitmaps are recycled and cleared, so the caller gets no result.
    if (this.isCancelled()) {
      photoBitmap?.recycle()
      photoBitmap = null
      maskBitmap?.recycle()
      maskBitmap = null
    }

  }

  /**
   * Rounds log2(value) down or up and returns that power of two. For example, 5 gives 4 when ceil
   * is false and 8 when it is true; a value of 0 or less gives 1.
   */
  fun powerOfTwoSampleSize(value: Int, ceil: Boolean): Int {
    if (value <= 0) return 1
    val logValue = ln(value.toDouble()) / ln(2.0)
    val power = (if (ceil) kotlin.math.ceil(logValue) else floor(logValue)).toInt()
    return 2.0.pow(power.toDouble()).toInt()
  }

  /**
   * Reads the mask's size, then picks a decode mode. A mask smaller than the photo in either
   * dimension is decoded at full size and scaled up by photo width / mask width, for example 800
   * against 1000 gives 1.25. Otherwise it is downsampled by the power of two at or below the width
   * ratio, for example 4000 against 1000 gives an inSampleSize of 4.
   */
  fun readMask(photo: Bitmap, orientation: Int): Bitmap? {
    var maskBitmap: Bitmap? = null
    var inputStream: InputStream? = null
    var scalableBitmap: Bitmap? = null
    try {
      var name = "mask.png"
      if (viewInfo.id != null) {
        name = viewInfo.id + "_mask.png"
      }
      // A FileNotFoundException returns null with no error, whereas a null stream becomes an
      // IOException below.
      inputStream = try {
        openInputStream(name)
      } catch (e: FileNotFoundException) {
        IoUtils.closeSilently(inputStream)
        return null
      }

      if (inputStream == null) {
        throw IOException("Error opening stream for $name")
      }

      val opt = BitmapFactory.Options()
      opt.inJustDecodeBounds = true
      // Wrapped so that mark and reset work; the mark limit is the byte count that available()
      // reports.
      if (!inputStream.markSupported()) {
        inputStream = BufferedInputStream(inputStream)
      }
      inputStream.mark(inputStream.available())
      BitmapFactory.decodeStream(inputStream, null, opt)
      val imageWidth = opt.outWidth
      val imageHeight = opt.outHeight

      // checkNotNull throws if reopening the file gives null.
      inputStream = checkNotNull(resetStream(inputStream, name))

      val opt2 = BitmapFactory.Options()
      val shouldScale: Boolean
      if (imageHeight < photo.height || imageWidth < photo.width) {
        opt2.inSampleSize = 1
        shouldScale = true
      } else {
        val heightScale = imageWidth.toFloat() / photo.width.toFloat()
        opt2.inSampleSize = powerOfTwoSampleSize(MathUtils.toInt(heightScale), false)
        shouldScale = false
      }

      // Rewound again before the pixel decode.
      inputStream = resetStream(inputStream, name)
      val bitmap = BitmapFactory.decodeStream(inputStream, null, opt2)
      maskBitmap = bitmap
      // An undecodable mask is deleted, reported, and ends the task with an error, and null is
      // returned.
      if (bitmap == null) {
        removeBrokenFile(name)
        val arg = "BitmapFactory.decodeStream() produced null, inputStream=$inputStream, opt=$opt2, landscape.url=${getLandscape().id}"
        Log2.report("mask_decode_error", "url=${getLandscape().id}")
        errorFinishThreadSafe(RsError("error", Localization.translate("Landscape load error"), arg))
        IoUtils.closeSilently(inputStream)
        return null
      }
      var scaleValue = 1f
      if (shouldScale) {
        scalableBitmap = bitmap
        scaleValue = photo.width.toFloat() / imageWidth.toFloat()
      }
      // The decoded bitmap is kept as it is when there is no rotation and no upscale; otherwise a
      // rotate-then-scale copy replaces it and the source is recycled.
      if (orientation == 0 && !(scaleValue > 1)) {
        maskBitmap = bitmap
      } else {
        try {
          scalableBitmap = bitmap
          val matrix = Matrix()
          matrix.setRotate(orientation.toFloat())
          matrix.postScale(scaleValue, scaleValue)
          val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
          bitmap.recycle()
          maskBitmap = scaledBitmap
        } catch (e: NullPointerException) {
          // The NPE is reported and rethrown as OutOfMemoryError, so doRun retries with a larger sample size.
          val availableMemory = DeviceUtils.getAvailableMemory()
          val screenSize = DisplayUtils.getScreenSize(AppContext.Companion.getInstance().getContext())
          val screenWidthLocal = screenSize[0]
          val screenHeightLocal = screenSize[1]
          val s2 = String.format("mySampleSize: %d", sampleSize)
          val s3 = String.format("photo: w=%d, h=%d", photo.width, photo.height)
          val s4 = String.format("mask: w=%d, h=%d", bitmap.width, bitmap.height)
          val s5 = String.format("orientation: %d", orientation)
          Log2.report("NPE in readMask 2", "available memory: " + availableMemory
            + ";display: w=" + screenWidthLocal
            + "h=" + screenHeightLocal
            + ";" + s2 + ";" + s3 + ";" + s4 + ";" + s5 + ";")
          throw OutOfMemoryError("NPE in read mask")
        }
      }
      return maskBitmap
    } catch (e: OutOfMemoryError) {
      scalableBitmap?.recycle()
      IoUtils.closeSilently(inputStream)
      throw e
    } catch (e: IllegalArgumentException) {
      errorFinishThreadSafe(RsError("error", Localization.translate("Landscape load error"), e.message))
      return maskBitmap
    } finally {
      IoUtils.closeSilently(inputStream)
    }
  }
}
