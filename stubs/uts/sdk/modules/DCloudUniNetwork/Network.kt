// Stand-in for the runtime's network module: uploadFile and downloadFile over HttpURLConnection on a worker thread,
// with their callbacks on the main Looper.
package uts.sdk.modules.DCloudUniNetwork

import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Does uploadFile and downloadFile over real HttpURLConnection requests, one new thread for each
 * task. Progress and a single ending are posted to the main Looper. runningTasks counts the tasks
 * whose thread has not yet finished.
 */
class UploadFileOptions(val url: String, val filePath: String, val name: String, val header: UTSJSONObject, val timeout: Number, val success: (UploadFileSuccess) -> Unit, val fail: (UploadFileFail) -> Unit)
class UploadFileSuccess(val statusCode: Number, val data: String)
class UploadFileFail(val errMsg: String)
class OnProgressUpdateResult(val progress: Number, val totalBytesSent: Number, val totalBytesExpectedToSend: Number)
class DownloadFileOptions(val url: String, val timeout: Number, val success: (DownloadFileSuccess) -> Unit, val fail: (DownloadFileFail) -> Unit)
class DownloadFileSuccess(val statusCode: Number, val tempFilePath: String)
class DownloadFileFail(val errMsg: String)
class OnProgressDownloadResult(val progress: Number, val totalBytesWritten: Number, val totalBytesExpectedToWrite: Number)

// Tasks still running, so that a host can wait for them
val runningTasks = AtomicInteger()

abstract class NetworkTask<P>(private val url: String, private val timeout: Number, private val fail: (String) -> Unit) {
	private val main = Handler(Looper.getMainLooper())
	private var listener: ((P) -> Unit)? = null
	@Volatile private var aborted = false
	private val settled = AtomicBoolean()
	@Volatile private var connection: HttpURLConnection? = null

	fun start() = apply {
		runningTasks.incrementAndGet()
		Thread {
			try {
				val c = URL(url).openConnection() as HttpURLConnection
				connection = c
				c.connectTimeout = timeout.toInt()
				c.readTimeout = timeout.toInt()
				work(c)
			} catch (e: Exception) {
				end { fail("" + e) }
			} finally {
				runningTasks.decrementAndGet()
			}
		}.start()
	}

	protected abstract fun work(c: HttpURLConnection)

	protected fun post(block: () -> Unit) { main.post(block) }

	// Posts the task's one ending: the first of its success, its failure or an abort
	protected fun end(block: () -> Unit) {
		if (settled.compareAndSet(false, true)) post(block)
	}

	protected fun progress(result: P) = post { listener?.invoke(result) }

	// Copies in to out, reporting each step with the bytes done so far
	protected fun copy(input: InputStream, out: OutputStream, step: (Long) -> Unit) {
		val buf = ByteArray(8192)
		var done = 0L
		while (true) {
			val n = input.read(buf)
			if (aborted) throw IOException("abort")
			if (n < 0) break
			out.write(buf, 0, n)
			done += n
			step(done)
		}
	}

	fun onProgressUpdate(callback: (P) -> Unit) { listener = callback }

	// Fails at once; the connection closes on its own thread, as a blocked read holds it
	fun abort() {
		aborted = true
		end { fail("abort") }
		Thread { connection?.disconnect() }.start()
	}
}

private fun percent(done: Long, total: Long) = if (total > 0) done * 100 / total else 0

class UploadTask(private val options: UploadFileOptions) : NetworkTask<OnProgressUpdateResult>(options.url, options.timeout, { options.fail(UploadFileFail(it)) }) {
	override fun work(c: HttpURLConnection) {
		val file = File(options.filePath)
		val boundary = "----upload" + System.nanoTime()
		val head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + options.name + "\"; filename=\"" + file.name +
			"\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray()
		val tail = ("\r\n--" + boundary + "--\r\n").toByteArray()
		val total = head.size + file.length() + tail.size
		c.requestMethod = "POST"
		c.doOutput = true
		c.setFixedLengthStreamingMode(total)
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)
		options.header.forEach { k, v -> c.setRequestProperty(k, "" + v) }
		c.outputStream.use { out ->
			out.write(head)
			file.inputStream().use { copy(it, out) { done -> progress(OnProgressUpdateResult(percent(head.size + done, total), head.size + done, total)) } }
			out.write(tail)
		}
		progress(OnProgressUpdateResult(100, total, total))
		val status = c.responseCode
		val text = (c.errorStream ?: c.inputStream).bufferedReader().readText()
		end { options.success(UploadFileSuccess(status, text)) }
	}
}

class DownloadTask(private val options: DownloadFileOptions) : NetworkTask<OnProgressDownloadResult>(options.url, options.timeout, { options.fail(DownloadFileFail(it)) }) {
	override fun work(c: HttpURLConnection) {
		val status = c.responseCode
		val total = c.contentLengthLong
		val file = File.createTempFile("download", null, UTSAndroid.getAppContext()!!.cacheDir)
		c.inputStream.use { input -> file.outputStream().use { copy(input, it) { done -> progress(OnProgressDownloadResult(percent(done, total), done, total)) } } }
		end { options.success(DownloadFileSuccess(status, file.path)) }
	}
}
