/*
 * Turns page requests into JSON reply text built by string concatenation. dispatchAsync reads the
 * requestId, sends getFiles and latestAudio to a new thread through HeavyTask, and runs every
 * other action inline. attachRequestId then splices the id into the front of the reply. dispatch
 * maps each action to a function in the app's other files and wraps the result, or any thrown
 * error, in an action/success/payload object.
 */
package uni.UNIED819AC

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString
import org.json.JSONObject

// JS 字符串字面量：带引号并转义
fun jsString(s: String): String {
	return JSONObject.quote(s)
}

// 转义后放进 JSON 字符串的内容（不带引号）
fun jsonEsc(s: String): String {
	val quoted = jsString(s)
	// Drops the surrounding quotes so the text can go between quotes already written. org.json
	// also escapes / as \/, which is why paths in replies show \/.
	return quoted.substring(1, quoted.length - 1)
}

// 回应 H5 自身请求的上传/下载事件，订阅模式下也放行
fun isAlwaysEvent(name: String): Boolean {
	return name.startsWith("upload") || name.startsWith("download")
}

fun attachRequestId(result: String, requestId: String): String {
	if (requestId == "") return result
	// Assumes result starts with {, and puts the id in as the first key. Example: {"action":"x"}
	// with id r becomes {"requestId":"r","action":"x"}.
	return "{\"requestId\":\"" + jsonEsc(requestId) + "\"," + result.substring(1)
}

// getFiles/latestAudio 在工作线程执行，结果回主线程；其余立即分发
fun dispatchAsync(scanner: Scanner, action: String, item: UTSJSONObject, callback: (result: String) -> Unit) {
	val requestId = item.getString("requestId") ?: ""
	if (action == "getFiles" || action == "latestAudio") {
		Thread(HeavyTask(scanner, action, item, requestId, callback)).start()
	} else {
		callback(attachRequestId(dispatch(scanner, action, item), requestId))
	}
}

// 执行一个 action，回执 {"action","success","payload"}；失败时 payload 为错误信息
fun dispatch(scanner: Scanner, action: String, item: UTSJSONObject?): String {
	// A null item or a missing data field gives an empty object, so each getter below falls back
	// to its default.
	val d = item?.getJSON("data") ?: UTSJSONObject()
	val payload: String
	try {
		payload = when (action) {
			"getFiles" -> {
				val r = scanner.getFiles(GetFilesOption(d.getString("path") ?: "", d.getNumber("time"), d.getString("sort"), d.getNumber("count"), d.getNumber("pageSize"), d.getNumber("pageIndex")))
				"{\"list\":[" + r.list.joinToString(",") { f ->
					"{\"name\":\"" + jsonEsc(f.name) + "\",\"path\":\"" + jsonEsc(f.path) + "\",\"size\":" + f.size.toString(10) + ",\"time\":" + f.time.toString(10) + "}"
				} + "],\"total\":" + r.total.toString(10) + "}"
			}
			"latestAudio" -> {
				val r = scanner.latestAudio(d.getString("path") ?: "", d.getNumber("time"))
				"{\"file\":\"" + jsonEsc(r.file) + "\",\"count\":" + r.count.toString(10) + "}"
			}
			"makeCall" -> {
				makeCall(d.getString("phone") ?: "")
				"null"
			}
			"notify" -> {
				notify(d.getString("title") ?: "", d.getString("content") ?: "", d.getString("route") ?: "")
				"null"
			}
			"showOverlay" -> {
				showOverlay(OverlayCustomer(d.getNumber("id") ?: 0, d.getString("name") ?: "", d.getString("phone") ?: "", d.getString("status") ?: "", d.getString("place") ?: "", d.getString("remark") ?: "", d.getString("fields") ?: ""))
				"null"
			}
			"hideOverlay" -> {
				hideOverlay()
				"null"
			}
			else -> throw Exception("未知的 action：" + action)
		}
	} catch (e: Throwable) {
		// Any Throwable becomes a failure reply. When it has no message, its toString text is
		// used.
		return "{\"action\":\"" + jsonEsc(action) + "\",\"success\":false,\"payload\":\"" + jsonEsc(e.message ?: ("" + e)) + "\"}"
	}
	// payload is inserted unquoted, so each branch must produce valid JSON text, such as null for
	// actions with no result.
	return "{\"action\":\"" + jsonEsc(action) + "\",\"success\":true,\"payload\":" + payload + "}"
}
