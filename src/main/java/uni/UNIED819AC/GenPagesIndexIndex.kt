/*
 * Builds the main page, which hosts a web view and connects native events to it through an
 * H5Bridge. The web view's URL is built once from a fixed base with app, device and window details
 * added as query parameters. Back-button, app-state, notification-click, call-state and state
 * events all go through bridge.emitEvent. The bridge's output runs as JavaScript in a web view
 * context that is created lazily and skipped while loadFailed is true. onReady registers the
 * listeners and replays a stored notification route, and onUnload removes them and destroys the
 * bridge.
 */
package uni.UNIED819AC

import io.dcloud.uniapp.extapi.`$off` as uni__off
import io.dcloud.uniapp.extapi.`$on` as uni__on
import io.dcloud.uniapp.extapi.createWebViewContext as uni_createWebViewContext
import io.dcloud.uniapp.extapi.getAppBaseInfo as uni_getAppBaseInfo
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.getWindowInfo as uni_getWindowInfo
import io.dcloud.uniapp.extapi.removeStorageSync as uni_removeStorageSync
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.onReady
import io.dcloud.uniapp.framework.onUnload
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.unref
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.split
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoResult
import uts.sdk.modules.DCloudUniGetSystemInfo.GetWindowInfoResult
import uts.sdk.modules.DCloudUniWebView.WebviewContext

open class GenPagesIndexIndex : Page {
	constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer)
	companion object {
		var setup = fun(_: GenPagesIndexIndex): Any {
		val deviceInfo = getDeviceInfo()
		val appInfo = uni_getAppBaseInfo(null)
		val windowInfo = uni_getWindowInfo()
		// Escapes characters that would break a query parameter value ("%" first so later escapes stay intact)
		fun encodeQueryComponent(value: String): String {
			// For example, "a b&c=1" becomes "a%20b%26c%3D1", and a literal "%20" becomes "%2520".
			return value.split("%").join("%25").split(" ").join("%20").split("&").join("%26").split("=").join("%3D").split("#").join("%23").split("?").join("%3F").split("+").join("%2B")
		}
		// The base URL literal already contains "?", so "&" is chosen and the added parameters
		// extend the existing query.
		val appendSign = if ("https://app.example/crm?v=3.3".indexOf("?") > -1) {
			"&"
		} else {
			"?"
		}
		// String fields are escaped, but sdk and statusBarHeight are numbers written in base 10
		// without escaping. A missing appVersion gives an empty value and a missing
		// statusBarHeight gives 0, e.g. "&sdk=33&statusBarHeight=24".
		val webUrl = "https://app.example/crm?v=3.3" + appendSign + "__native=1" + "&appVersion=" + encodeQueryComponent(appInfo.appVersion ?: "") + "&vendor=" + encodeQueryComponent(deviceInfo.manufacturer) + "&brand=" + encodeQueryComponent(deviceInfo.brand) + "&model=" + encodeQueryComponent(deviceInfo.model) + "&sdk=" + deviceInfo.sdk.toString(10) + "&statusBarHeight=" + (windowInfo.statusBarHeight ?: 0).toString(10)
		val scanner = Scanner()
		// The context is cached in this closure variable and created on the first getWebview call
		// for the view whose vid is "h5", which matches the vid in the render function. onRetry
		// sets it back to null so a new context is made.
		var webview: WebviewContext? = null
		var getWebview = fun(): WebviewContext? {
			if (null == webview) {
				webview = uni_createWebViewContext("h5", null)
			}
				return webview
		}
		// Bridge output is dropped while loadFailed is true, so no script is sent while the error
		// component is shown.
		val bridge = H5Bridge(scanner, fun(result: String) {
			if (loadFailed.value) {
				return
			}
			getWebview()?.evalJS(result)
		})
		setEventEmitter(fun(type: String, data: String) {
			bridge.emitEvent(type, data)
		})
		val onBackButton = fun() {
			bridge.emitEvent("backbutton", "{}")
		}
		val onAppState = fun(foreground: Boolean) {
			// The JSON is built by concatenation, so true gives {"foreground":true}.
			bridge.emitEvent("appState", "{\"foreground\":" + (if (foreground) {
				"true"
			} else {
				"false"
			}) + "}")
		}
		val onNotificationClick = fun(route: String) {
			// JSON.stringify escapes the route, so quotes in it cannot break the payload.
			bridge.emitEvent("notificationClick", JSON.stringify(_uO("route" to route)))
		}
		val onLoaded = fun() {
			// The loading indicator and web view context are set up only when loading has not
			// failed, but the listeners below are registered either way.
			if (!loadFailed.value) {
				loadHelper.loading("加载中...")
				getWebview()
			}
			uni__on("app-back", onBackButton)
			uni__on("app-state", onAppState)
			uni__on("notification-click", onNotificationClick)
			// A route stored under notificationRoute is removed before it is replayed, so each
			// stored value is delivered at most once. A null or empty value is skipped.
			val cachedRoute = uni_getStorageSync("notificationRoute")
			if (null != cachedRoute && ("" + cachedRoute.toString_number_nullable(10)) != "") {
				uni_removeStorageSync("notificationRoute")
				onNotificationClick("" + cachedRoute.toString_number_nullable(10))
			}
			startCallStateListener(fun(detail: UTSJSONObject) {
				val raw = JSON.stringify(detail)
				// A missing state defaults to 0. Because of that, an update without a state is
				// also forwarded as callEnded after callState.
				updateOverlayCallState((detail.getNumber("state") ?: 0).toInt(), detail.getString("phone") ?: "", detail.getString("direction") ?: "")
				bridge.emitEvent("callState", raw)
				if (numberEquals(detail.getNumber("state") ?: 0, 0)) {
					bridge.emitEvent("callEnded", raw)
				}
			})
			startStateEvents(fun(type: String, data: String) {
				bridge.emitEvent(type, data)
			})
		}
		onReady(onLoaded)
		onUnload(fun() {
			// These calls undo what onLoaded registers. uni__off gets the same function references
			// that were passed to uni__on.
			stopCallStateListener()
			stopStateEvents()
			uni__off("app-back", onBackButton)
			uni__off("app-state", onAppState)
			uni__off("notification-click", onNotificationClick)
			resetLoadState()
			bridge.destroy()
		})
		val onMessage = fun(ev: UTSArray<UTSJSONObject>) {
			bridge.handleMessage(ev)
		}
		val onLoad = fun() {
			setupLoaded(bridge, appInfo, deviceInfo, windowInfo)
		}
		val onError = fun(source: UTSJSONObject) {
			// The loading indicator is hidden first. The failure URL prefers fullUrl and falls
			// back to url when fullUrl is empty.
			loadHelper.loaded(0)
			val errCode = source.getNumber("errCode") ?: 0
			val errMsg = source.getString("errMsg") ?: ""
			val rawUrl = source.getString("url") ?: ""
			val fullUrl = source.getString("fullUrl") ?: ""
			val src = source.getString("src") ?: ""
			console.error("web-view error: errCode=" + errCode.toString(10) + ", errMsg=" + errMsg + ", url=" + rawUrl + ", fullUrl=" + fullUrl + ", src=" + src)
			markLoadFailed(if ("" != fullUrl) {
				fullUrl
			} else {
				rawUrl
			}, webUrl)
		}
		val onRetry = fun() {
			// Clearing the cached context means the next getWebview call creates a fresh one.
			webview = null
			beginRetry()
			loadHelper.loading("重新加载中...")
		}
		val onTerminate = fun() {
			// Unlike onRetry, this keeps the existing context and reloads it.
			beginReload()
			loadHelper.loading("重新加载中...")
			getWebview()?.reload()
		}
			// The two branches use keys 0 and 1, so switching between the web view and the error
			// view replaces the component rather than reusing it.
			return fun(): Any? {
				return _cE("view", _uM("class" to "page"), _uA(
					if (isTrue(!unref(loadFailed))) {
						_cV(unref(GenPagesIndexComponentsH5ViewClass), _uM("key" to 0, "class" to "h5", "vid" to "h5", "src" to webUrl, "onMessage" to onMessage, "onLoad" to onLoad, "onError" to onError, "onTerminate" to onTerminate))
					} else {
						_cV(unref(GenPagesIndexComponentsLoadErrorClass), _uM("key" to 1, "onRetry" to onRetry))
					}
				))
			}
		}
		private fun setupLoaded(
    bridge: H5Bridge,
    appInfo: GetAppBaseInfoResult,
    deviceInfo: DeviceInfo,
    windowInfo: GetWindowInfoResult,
) {
    // The loading indicator is hidden before the acceptLoaded check, so it closes even when this
    // load event is ignored. Otherwise the environment is pushed first, then a snapshot of the
    // current call state.
    loadHelper.loaded(0);
    if (!acceptLoaded()) {
        return;
    }
    bridge.pushEnv(appInfo.appVersion ?: "", deviceInfo.manufacturer, deviceInfo.brand, deviceInfo.model, deviceInfo.sdk, windowInfo.statusBarHeight ?: 0);
    bridge.emitEvent("callState", JSON.stringify(getCallStateDetail()));
}
		// Normalized from styles0 once, on first access.
		val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
			_nCS(_uA(styles0))
		}
		val styles0: Map<String, Map<String, Map<String, Any>>>
			get() {
				// Both "page" and "h5" grow to fill the free space along the main axis.
				return _uM("page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "backgroundColor" to "#f5f6f8")), "h5" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "width" to "100%")))
			}
		// The page declares no props, emits, injections or child components.
		var inheritAttrs = true
		var inject: Map<String, Map<String, Any>> = _uM()
		var emits: Map<String, Any> = _uM()
		var props = _nP(_uM())
		var propsNeedCastKeys = _uA<String>()
		var components: Map<String, CreateVueComponent> = _uM()
	}
}
