/*
 * Stateless file helpers for streams, directory trees, text and JSON loading, and image checks.
 * copyFiles drives copyRecursive, which descends directories and copies each regular file with
 * copyFile's channel transfer. Helpers signal failure differently: some return false or null, some
 * report through ErrorReporter or Log2, and some let exceptions reach the caller.
 */
package app.file

import android.content.Context
import android.net.Uri
import app.config2.AppContextHolder
import app.config2.ErrorReporter
import app.config2.Log2
import app.json.JsonConverter
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel
import java.util.Locale

object FileUtils {

    @JvmStatic
    fun copyStream(src: InputStream, dst: OutputStream) {
        // Copies until read returns -1, then flushes; neither stream is closed, so the caller
        // keeps ownership of both.
        val buffer = ByteArray(4096)
        var read: Int
        while (true) {
            read = src.read(buffer)
            if (read == -1) break
            dst.write(buffer, 0, read)
        }
        dst.flush()
    }

    // A missing source or a failed copy aborts with false; a failed mkdirs only skips the entry and marks the result
    @JvmStatic
    fun copyFiles(srcDir: File, dstDir: File, relativePaths: Array<String>) : Boolean {
        var ok = true
        relativePaths.forEach {
            // Each relative path is resolved under both roots, so "a/b.txt" copies srcDir/a/b.txt
            // to dstDir/a/b.txt, creating dstDir/a if it is missing.
            val srcFile = File(srcDir.absolutePath, it)
            val dstFile = File(dstDir.absolutePath, it)
            if (srcFile.exists()) {
                try {
                    val dstDir = dstFile.parentFile ?: error("Required value was null.")
                    if (!dstDir.exists()) {
                        val dirOk = dstDir.mkdirs()
                        ok = ok && dirOk
                        if (!dirOk) return@forEach
                    }

                    // A failed copy returns at once; entries already copied stay in place.
                    if (!copyRecursive(srcFile, dstFile)) return false
                }
                catch (e: Exception) {
                    // Exceptions, including IOException from copyFile's transfer, mark the result
                    // false, but the loop goes on with the next entry.
                    ok = false
                    ErrorReporter.report(e)
                }
            }
            else {
                return false
            }
        }

        return ok
    }


    private fun copyRecursive(source: File, target: File) : Boolean {
        if (source.isDirectory) {
            // mkdirs returns false when the directory already exists, so an existing directory
            // target is accepted as is.
            if (!target.mkdirs() && !target.isDirectory) {
                Log2.info("mkdirs failed, dir=$target");
                return false;
            }
            val files = source.listFiles()
            if (files != null) {
                // Children are copied depth first, and the first failure stops the whole tree; a
                // null listing counts as an empty directory.
                for (i in 0..files.size - 1) {
                    val childSourceFile = files[i]
                    val childTargetFile = File(target, files[i].name)
                    if (!copyRecursive(childSourceFile, childTargetFile)) return  false
                }
            }
        } else {
            // copyFile yields null only when a stream cannot be opened, which becomes false here.
            return (copyFile(source, target) != null)
        }

        return true
    }

    @JvmStatic
    fun deleteRecursive(directory: File): Boolean {
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                // Child delete results are ignored; only the last delete decides the result, so a
                // leftover child or a missing path gives false.
                for (i in 0..files.size - 1) {
                    if (files[i].isDirectory) {
                        deleteRecursive(files[i])
                    } else {
                        files[i].delete()
                    }
                }
            }
        }

        return directory.delete()
    }

    @JvmStatic
    fun isImageUri(uri: Uri?): Boolean {
        // The last segment is lowercased first, so "IMG.JPG" matches; a null uri or segment gives
        // false.
        return if (uri == null) false else uri.lastPathSegment?.lowercase(Locale.ROOT)?.let{
            it.endsWith(".png") || it.endsWith(".jpg")
        } ?: false
    }

    @JvmStatic
    fun isImageUrl(url: String): Boolean {
        // Case-sensitive and suffix-only, so "a.JPG" and "a.png?x=1" both give false.
        return url.endsWith(".png") || url.endsWith(".jpg")
    }

    @JvmStatic
    fun isImageMimeType(mimeType: String?): Boolean {
        return mimeType != null &&
                (mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png")) || mimeType == "image/*")

    }

    @JvmStatic
    fun isAbsoluteUrl(text: String?): Boolean {
        return text != null && text.contains("://")
    }
    /** Read json data from asset directory
     *
     * @param path name of json file
     * @return jsonObject
     */
    @JvmStatic
    fun readJsonAsset(path: String): JsonObject {
        val inputStream = AppContextHolder.context.assets.open(path)
        // The asset is read to its end. The stream is closed after parsing, also when reading or
        // parsing throws.
        val jsonObject = try {
            val json = inputStream.readBytes().toString(Charsets.UTF_8)
            JsonUtils.parse(json)
        } finally {
            try {
                inputStream.close()
            }
            catch (e: IOException) {
                ErrorReporter.report(e)
            }
        }

        return JsonConverter.toJsonObject(jsonObject)
    }

    @JvmStatic
    fun readBytes(inputStream: InputStream): ByteArray {
        // Reads in 1024-byte chunks to the end of the stream; the stream is left open.
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)

        var len : Int
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

    fun copyFile(source: File?, dst: File): File? {
        val targetFile = File(dst.path)
        val inChannel: FileChannel
        val outChannel: FileChannel
        try {
            inChannel = FileInputStream(source!!).channel
            outChannel = try {
                FileOutputStream(targetFile).channel
            } catch (e: FileNotFoundException) {
                // The input channel is already open here, so it is closed before rethrowing to the
                // outer handler, which logs and returns null.
                inChannel.close()
                throw e
            }
        } catch (e: FileNotFoundException) {
            Log2.error(e)
            return null
        }
        try {
            // Both channels are closed even when the transfer throws, and that IOException reaches
            // the caller.
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inChannel.close()
            outChannel.close()
        }
        return targetFile
    }

    fun createCacheTempFile(context: Context, fileName: String, extension: String): File? {
        // Files go in a camera subfolder of the cache directory; the mkdirs result is not checked.
        val outputDir = File(context.cacheDir, "camera")
        if (!outputDir.exists()) outputDir.mkdirs()

        return try {
            // fileName is the prefix and needs at least three characters, else createTempFile
            // throws IllegalArgumentException, which is not caught here.
            File.createTempFile(fileName, extension, outputDir)
        } catch (e: IOException) {
            Log2.error(e)
            null
        }
    }

    fun readFileText(file: File): String? {
        // A missing file throws FileNotFoundException here; readText closes the stream.
        val inputStream = FileInputStream(file)
        return readText(inputStream)
    }

    fun readText(inputStream: InputStream): String? {

        val result = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            reader.use {
                var line: String? = null
                while (reader.readLine().also { line = it } != null) {
                    // Line breaks are dropped: lines "a" and "b" read back as "ab".
                    result.append(line)
                }
            }
        } catch (e: UnsupportedEncodingException) {
            ErrorReporter.report(e)
            return null
        } catch (e: IOException) {
            ErrorReporter.report(e)
            return null
        } catch (e: Exception) {
            ErrorReporter.report(e)
            return null
        }
        val s = result.toString()
        // An empty stream also yields null, so callers cannot tell it apart from a read failure.
        return if (s != "") s else null
    }

    fun writeText(out: OutputStream, text: String) {
        // The writer is flushed but not closed, so out stays open for the caller.
        val pw = PrintWriter(out)
        pw.write(text)
        pw.flush()
    }

    fun saveStream(inputStream: InputStream, dir: File?, name: String?): Boolean {
        val file = File(dir, name)
        if (file.exists()) file.delete()

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            val buf = ByteArray(1024)
            var len: Int
            while (inputStream.read(buf, 0, buf.size).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fos.flush()
        } catch (e: IOException) {
            // Write failures give false; the finally still closes the output, and the input stream
            // is never closed here.
            return false
        }
        finally {
            try {
                fos?.close()
            } catch (e: IOException) {
            }
        }

        return true
    }
}
