/*
 * Relays messages between a WebView page and native code. handleMessage reads only the first
 * object of each incoming list and routes it by action. subscribe/unsubscribe edit an event
 * filter, quit exits the app, and requestPermission asks the system. upload and download start or
 * abort network tasks, and any other action goes to dispatchAsync with the shared scanner. Replies
 * are sent by evaluating window.__onCall(...) and pushed events by window.__nativeEvent(...), both
 * through the owner-supplied evalJs. Upload and download handles sit in two maps keyed by the
 * page's id until completion, failure, abort or destroy removes them.
 */
package uni.UNIED819AC

import io.dcloud.uniapp.extapi.downloadFile
import io.dcloud.uniapp.extapi.exit
import io.dcloud.uniapp.extapi.uploadFile
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

import uts.sdk.modules.DCloudUniNetwork.DownloadFileFail
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.DownloadTask
import uts.sdk.modules.DCloudUniNetwork.OnProgressDownloadResult
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadTask

// WebView 与原生之间的消息中继：事件推送、调用分发、权限请求、上传/下载任务管理。
class H5Bridge(
	private val scanner: Scanner,
	private val evalJs: (String) -> Unit
) {
	/**
	 * Starts false, so every event passes until the first subscribe; nothing in this class sets it
	 * back to false.
	 */
	private var subscribeMode: Boolean = false
	/**
	 * Keyed by the id the page sends in data.id; an empty or missing id is stored under the empty
	 * string.
	 */
	private val uploadTasks = Map<String, UploadTask>()
	private val downloadTasks = Map<String, DownloadTask>()
	private val subscriptions = Set<String>()

	// 推送原生事件到 H5。subscribeMode 关闭时全部放行；
	// subscribeMode=true 后只有 subscriptions 命中的事件或常驻事件才送达，其它一律丢弃
	fun emitEvent(name: String, payloadJson: String) {
		if (subscribeMode == false || subscriptions.has(name) == true || isAlwaysEvent(name) == true) {
			// The && guard makes this a no-op when the page has not defined the hook; payloadJson
			// is spliced in raw, so callers must pass a valid JS literal.
			evalJs("window.__nativeEvent && window.__nativeEvent(" + jsString(name) + "," + payloadJson + ")")
		}
	}

	// 把移动端上下文注入 WebView（window.__APP_ENV）。
	fun pushEnv(
		appVersion: String,
		vendor: String,
		brand: String,
		model: String,
		sdk: Number,
		statusBarHeight: Number
	) {
		// Each call assigns a fresh object, replacing every field; numbers are written in base 10
		// and strings go through jsString.
		evalJs("window.__APP_ENV={version:" + jsString(appVersion) + ",vendor:" + jsString(vendor) + ",brand:" + jsString(brand) + ",model:" + jsString(model) + ",sdk:" + sdk.toString(10) + ",statusBarHeight:" + statusBarHeight.toString(10) + "};")
	}

	/**
	 * An empty list or a missing or empty action returns with no reply at all; items after index 0
	 * are ignored.
	 */
	fun handleMessage(list: UTSArray<UTSJSONObject>) {
		if (numberEquals(list.length, 0)) return
		val item = list[0]
		val action = item.getString("action") ?: ""
		if (action == "") return
		if (action == "subscribe" || action == "unsubscribe") {
			handleSubscribe(action, item)
			return
		}
		// quit：直接调 exit 退出整个 App
		if (action == "quit") {
			exit(null)
			return
		}
		if (action == "requestPermission") {
			handlePermissionRequest(item)
			return
		}
		// A reply with success true and payload "started" only means the task was launched or the
		// abort was issued; the outcome arrives later as events.
		if (action == "upload" || action == "uploadAbort" || action == "download" || action == "downloadAbort") {
			var err = ""
			try {
				handleAsyncAction(action, item)
			} catch (e: Throwable) {
				// A throw produces both an error event and a failed reply; abort actions report
				// under uploadError or downloadError too.
				err = "" + e
				// 异常转成 error 事件送 H5，不静默吞掉
				val d = item.getJSON("data")
				val taskId = if (d != null) ((d.getString("id")) ?: "") else ""
				val errName = if (action == "upload" || action == "uploadAbort") "uploadError" else "downloadError"
				emitEvent(errName, "{\"id\":\"" + jsonEsc(taskId) + "\",\"message\":\"" + jsonEsc("" + e) + "\"}")
			}
			val r = item.getString("requestId") ?: ""
			val reply = "{" +
				(if (r != "") "\"requestId\":\"" + jsonEsc(r) + "\"," else "") +
				"\"action\":\"" + jsonEsc(action) + "\",\"success\":" + (if (err == "") "true,\"payload\":\"started\"" else "false,\"payload\":\"" + jsonEsc(err) + "\"") + "}"
			evalJs("window.__onCall && window.__onCall(" + reply + ")")
			return
		}
		// result is inserted unquoted into the JS call, so it must already be a JSON or JS
		// literal.
		dispatchAsync(scanner, action, item, { result: String ->
			evalJs("window.__onCall && window.__onCall(" + result + ")")
			// 拨号成功额外广播一条 callAttempt；用 indexOf 判定成功，不解析 JSON
			if (action == "makeCall" && result.indexOf("\"success\":true") > -1) {
				emitEvent("callAttempt", "{\"at\":" + Date.now().toString(10) + "}")
			}
		})
	}

	// 订阅/退订：维护 H5 关注的原生事件集合，并回执当前订阅数
	private fun handleSubscribe(action: String, item: UTSJSONObject) {
		val d = item.getJSON("data")
		// 逐项转成字符串收集事件名
		val list = UTSArray<String>()
		val arr = if (d != null) d.getArray("events") else null
		if (arr != null) {
			var i: Number = 0
			while (i < arr.length) {
				val v = arr[i]
				if (v != null) {
					// Non-null elements of any type are stringified and nulls are skipped; a
					// missing or non-array events field yields an empty list.
					list.push("" + v.toString(10))
				}
				i++
			}
		}
		if (action == "subscribe") {
			// Subscribing with an empty list still turns filtering on, which leaves only
			// always-events flowing.
			subscribeMode = true
			var j: Number = 0
			while (j < list.length) {
				subscriptions.add(list[j])
				j++
			}
		} else {
			var j: Number = 0
			while (j < list.length) {
				subscriptions.delete(list[j])
				j++
			}
		}
		val r = item.getString("requestId") ?: ""
		// count is the set size after the update; subscribing ["a","b","a"] from empty reports 2,
		// because the set keeps one copy of each name.
		val reply = "{" + (if (r != "") "\"requestId\":\"" + jsonEsc(r) + "\"," else "") +
			"\"action\":\"" + action + "\",\"success\":true,\"payload\":{\"count\":" + subscriptions.size + "},\"protocol\":2}"
		evalJs("window.__onCall && window.__onCall(" + reply + ")")
	}

	// 向系统申请 H5 传来的权限，结果经 replyPermission 回执
	private fun handlePermissionRequest(item: UTSJSONObject) {
		val d = item.getJSON("data")
		val r = item.getString("requestId") ?: ""
		val list = UTSArray<String>()
		val arr = if (d != null) d.getArray("permissions") else null
		if (arr != null) {
			var i: Number = 0
			while (i < arr.length) {
				val v = arr[i]
				if (v != null) {
					list.push("" + v.toString(10))
				}
				i++
			}
		}
		val activity = UTSAndroid.getUniActivity()
		// Without an activity no system prompt appears and the page gets a failure reply carrying
		// the message.
		if (activity == null) {
			replyPermission(r, false, false, "Activity 未就绪")
			return
		}
		try {
			// 成功回调给出是否全部授权，失败回调给出是否被永久拒绝；requestId 由闭包捕获
			UTSAndroid.requestSystemPermission(
				activity,
				list,
				{ allRight: Boolean, _: UTSArray<String> ->
					replyPermission(r, allRight, false, "")
				},
				{ doNotAskAgain: Boolean, _: UTSArray<String> ->
					replyPermission(r, false, doNotAskAgain, "")
				}
			)
		} catch (e: Throwable) {
			// Only a synchronous throw from the request lands here; normal outcomes reply later
			// through the two callbacks.
			replyPermission(r, false, false, "" + e)
		}
	}

	// 回执权限请求：errMsg 为空时成功并带 allRight/doNotAskAgain，否则失败并带错误信息
	private fun replyPermission(requestId: String, allRight: Boolean, doNotAskAgain: Boolean, errMsg: String) {
		// The trailing comma lets tail start directly with "action"; for example, requestId "7"
		// granted gives
		// {"requestId":"7","action":"requestPermission","success":true,"payload":{"allRight":true,"doNotAskAgain":false}}.
		val head = "{" + (if (requestId != "") "\"requestId\":\"" + jsonEsc(requestId) + "\"," else "")
		val payload = if (errMsg == "") {
			"{\"allRight\":" + (if (allRight) "true" else "false") + ",\"doNotAskAgain\":" + (if (doNotAskAgain) "true" else "false") + "}"
		} else {
			"\"" + jsonEsc(errMsg) + "\""
		}
		val tail = "\"action\":\"requestPermission\",\"success\":" + (if (errMsg == "") "true" else "false") + ",\"payload\":" + payload + "}"
		evalJs("window.__onCall && window.__onCall(" + head + tail + ")")
	}

	// 异步 action：上传/下载返回 task 句柄，进度/完成/失败以事件推送给 H5。
	// 句柄存入 uploadTasks/downloadTasks，供 uploadAbort/downloadAbort 取消。
	private fun handleAsyncAction(action: String, item: UTSJSONObject) {
		val d = item.getJSON("data")
		val id = if (d != null) ((d.getString("id")) ?: "") else ""
		if (action == "uploadAbort") {
			// Unknown ids fall through to a harmless delete; the reply is still success true.
			val t = uploadTasks[id]
			if (t != null) t.abort()
			uploadTasks.delete(id)
			return
		}
		if (action == "downloadAbort") {
			val t = downloadTasks[id]
			if (t != null) t.abort()
			downloadTasks.delete(id)
			return
		}
		if (action == "upload") {
			val url = if (d != null) ((d.getString("url")) ?: "") else ""
			val filePath = if (d != null) ((d.getString("filePath")) ?: "") else ""
			// data.key becomes the multipart field name, defaulting to "file" when absent.
			val fileKey = if (d != null) ((d.getString("key")) ?: "file") else "file"
			val headers = if (d != null) (d.getJSON("headers") ?: UTSJSONObject()) else UTSJSONObject()
			// The timeout is 300000 ms (five minutes); if the cast fails, the throw reaches
			// handleMessage's catch and becomes an uploadError event plus a failed reply.
			val task = uploadFile(UploadFileOptions(
				url = url,
				filePath = filePath,
				name = fileKey,
				header = headers,
				timeout = 300000,
				success = { res: UploadFileSuccess ->
					val s = "{\"id\":\"" + jsonEsc(id) + "\",\"status\":" + res.statusCode.toString(10) + ",\"responseText\":\"" + jsonEsc(res.data) + "\"}"
					emitEvent("uploadComplete", s)
					uploadTasks.delete(id)
				},
				fail = { res: UploadFileFail ->
					val s = "{\"id\":\"" + jsonEsc(id) + "\",\"message\":\"" + jsonEsc(res.errMsg) + "\"}"
					emitEvent("uploadError", s)
					uploadTasks.delete(id)
				}
			)) as UploadTask
			// Reusing an id overwrites the stored handle, after which the earlier task can no
			// longer be aborted by id.
			uploadTasks.set(id, task)
			// 进度节流：距上次推送满 250ms 或进度到 100 才推送一条
			var lastTs: Number = 0
			// lastTs is local to this branch, so each task throttles on its own; it starts at 0,
			// so the first update always passes.
			task.onProgressUpdate { res: OnProgressUpdateResult ->
				val now = Date.now()
				// Example: an update sent at t=1000, one at t=1100 with 40% dropped, t=1260 sent,
				// and 100% at t=1300 sent regardless of the gap.
				if (now - lastTs < 250 && res.progress < 100) return@onProgressUpdate
				lastTs = now
				val s = "{\"id\":\"" + jsonEsc(id) + "\",\"loaded\":" + res.totalBytesSent.toString(10) + ",\"total\":" + res.totalBytesExpectedToSend.toString(10) + ",\"percent\":" + res.progress.toString(10) + "}"
				emitEvent("uploadProgress", s)
			}
			return
		}
		if (action == "download") {
			val url = if (d != null) ((d.getString("url")) ?: "") else ""
			// Download sends only the URL, with no headers, and times out after 600000 ms (ten
			// minutes).
			val task = downloadFile(DownloadFileOptions(
				url = url,
				timeout = 600000,
				success = { res: DownloadFileSuccess ->
					val s = "{\"id\":\"" + jsonEsc(id) + "\",\"status\":" + res.statusCode.toString(10) + ",\"filename\":\"" + jsonEsc(res.tempFilePath) + "\"}"
					emitEvent("downloadComplete", s)
					downloadTasks.delete(id)
				},
				fail = { res: DownloadFileFail ->
					val s = "{\"id\":\"" + jsonEsc(id) + "\",\"message\":\"" + jsonEsc(res.errMsg) + "\"}"
					emitEvent("downloadError", s)
					downloadTasks.delete(id)
				}
			)) as DownloadTask
			downloadTasks.set(id, task)
			var lastTs: Number = 0
			task.onProgressUpdate { res: OnProgressDownloadResult ->
				val now = Date.now()
				if (now - lastTs < 250 && res.progress < 100) return@onProgressUpdate
				lastTs = now
				val s = "{\"id\":\"" + jsonEsc(id) + "\",\"loaded\":" + res.totalBytesWritten.toString(10) + ",\"total\":" + res.totalBytesExpectedToWrite.toString(10) + ",\"percent\":" + res.progress.toString(10) + "}"
				emitEvent("downloadProgress", s)
			}
			return
		}
	}

	// 销毁时中止所有未完成的上传/下载任务
	fun destroy() {
		uploadTasks.forEach { task: UploadTask ->
			task.abort()
		}
		// Handles are cleared after aborting, so any later complete or error callback's delete
		// finds nothing.
		uploadTasks.clear()
		downloadTasks.forEach { task: DownloadTask ->
			task.abort()
		}
		downloadTasks.clear()
	}
}
