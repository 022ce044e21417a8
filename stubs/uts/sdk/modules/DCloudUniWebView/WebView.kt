// Stand-in for the runtime's web-view element: it records what is evaluated in it, and the host fires its events.
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.vue.callFn
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

// Every script evaluated in a web-view, in order; a reload stands as location.reload()
val evaluated = UTSArray<String>()
val webViews = Map<String, WebviewContext>()

class WebviewContext {
	var props = Map<String, Any?>()
	fun evalJS(js: String) = evaluated.push(js)
	fun reload() = evaluated.push("location.reload()")
	fun fire(event: String, detail: Any? = null) = callFn(props["on" + event], detail)
}

class WebViewStyles(val progress: Any?)
class UniWebViewMessageEventDetail(val data: UTSArray<UTSJSONObject>)
class UniWebViewMessageEvent(val detail: UniWebViewMessageEventDetail)
class UniWebViewLoadEvent
class UniWebViewErrorEventDetail(val errSubject: String, val errCode: Number, val errMsg: String, val url: String, val fullUrl: String, val src: String)
class UniWebViewErrorEvent(val detail: UniWebViewErrorEventDetail)
