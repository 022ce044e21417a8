/*
 * Wraps the platform web-view element in a component that takes a required vid and src and passes
 * them through as the element's id and src. It also re-emits the element's events to the parent.
 * setup builds four event handlers and one style object once, then returns a render closure that
 * reads the current prop values on every render. Load and terminate are forwarded without data and
 * message forwards only its payload. Error is logged before a reduced detail object is emitted.
 */
package uni.UNIED819AC

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.resolveComponent
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.WebViewStyles

open class GenPagesIndexComponentsH5View: VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins) {}
    // Props are read from and written to the component's $props map
    open var vid: String by `$props`
    open var src: String by `$props`
    companion object {
        var setup = fun(props: GenPagesIndexComponentsH5View): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesIndexComponentsH5View
            val onMessage = fun(e: UniWebViewMessageEvent){
                // Only e.detail.data reaches the parent, not the whole event.
                __ins.emit("message", e.detail.data)
            }
            val onLoad = fun(e: UniWebViewLoadEvent){
                __ins.emit("load")
            }
            val onError = fun(e: UniWebViewErrorEvent){
                val detail = e.detail
                // errSubject appears only in this log line; the object emitted below leaves it
                // out.
                console.error("web-view error: errSubject=" + detail.errSubject + ", errCode=" + detail.errCode.toString(10) + ", errMsg=" + detail.errMsg + ", url=" + detail.url + ", fullUrl=" + detail.fullUrl + ", src=" + detail.src)
                __ins.emit("error", _uO("errCode" to detail.errCode, "errMsg" to detail.errMsg, "url" to detail.url, "fullUrl" to detail.fullUrl, "src" to detail.src))
            }
            val onTerminate = fun(){
                __ins.emit("terminate")
            }
            // Built once per component instance, so every render passes the same styles object to
            // the element.
            val webViewStyles = WebViewStyles(false)
            return fun(): Any? {
                // The element's didterminate event is bound here and surfaced to the parent as
                // terminate. id and src are read from _ctx each time the closure runs, so prop
                // changes reach the element.
                return _cV(resolveComponent("web-view"), _uM("id" to _ctx.vid, "src" to _ctx.src, "webview-styles" to webViewStyles, "onMessage" to onMessage, "onLoad" to onLoad, "onError" to onError, "onDidterminate" to onTerminate), null, 8, _uA(
                    "id",
                    "src"
                ))
            }
        }
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA())
        }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits = _uM<String, Any?>("message" to null, "load" to null, "error" to null, "terminate" to null)
        /**
         * Both props are required strings and neither declares a default value.
         */
        var props = _nP(_uM("vid" to _uM("type" to "String", "required" to true), "src" to _uM("type" to "String", "required" to true)))
        var propsNeedCastKeys = _uA<String>()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
