/*
 * Wraps an upload body so every chunk passes through a counting sink before reaching the real
 * sink; the counter reports start, a whole-number percentage of contentLength and finish to the
 * listener.
 */
package app.progress

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Request body wrapper that reports the upload progress of [delegate] to a [ProgressListener].
 */
class ProgressSink(private val delegate: RequestBody, private val callback: ProgressListener) : RequestBody() {

	override fun contentLength() = delegate.contentLength()

	override fun contentType() = delegate.contentType()

	override fun writeTo(sink: BufferedSink) {
		// Buffering over the counting sink means the delegate's small writes reach it in chunks;
		// the flush below pushes the last partial chunk through, so its bytes are counted too.
		val countingSink = CountingSink(sink).buffer()
		delegate.writeTo(countingSink)
		countingSink.flush()
	}

	inner class CountingSink(sink: Sink) : ForwardingSink(sink) {
		private var bytesWritten = 0L

		override fun write(source: Buffer, byteCount: Long) {
			if (bytesWritten == 0L) {
				callback.onStart()
			}
			super.write(source, byteCount)
			flush()
			bytesWritten += byteCount
			// For example, 512 of 2048 bytes written gives 25.
			callback.onProgress((bytesWritten * 100F / contentLength()).toInt())
			if (bytesWritten == contentLength()) {
				callback.onFinish()
			}
		}
	}

	interface ProgressListener {
		fun onStart()
		fun onProgress(progress: Int)
		fun onFinish()
	}
}
