/*
 * Shows a full-page load-failure screen with an illustration, a fixed message and a retry button,
 * and takes no props. Tapping the button emits retry with no payload, so the parent decides what
 * to reload. The class names in the render tree match keys in styles0, which styles builds once on
 * first access.
 */
package uni.UNIED819AC

import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM

open class GenPagesIndexComponentsLoadError: VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins) {}
    companion object {
        var setup = fun(props: GenPagesIndexComponentsLoadError): Any? {
            val __ins = getCurrentInstance()!!
            val handleRetry = fun(){
                __ins.emit("retry")
            }
            return fun(): Any? {
                // The outer view is a column that centers its three children. While the button is
                // pressed, hover-class applies retry-btn-active on top of retry-btn.
                return _cE("view", _uM("class" to "error-page"), _uA(
                    _cE("image", _uM("class" to "illustration", "src" to "/static/images/load-error.svg", "mode" to "aspectFit")),
                    _cE("text", _uM("class" to "error-title"), "页面加载失败，请检查网络后重试"),
                    _cE("view", _uM("class" to "retry-btn", "hover-class" to "retry-btn-active", "onClick" to handleRetry), _uA(
                        _cE("text", _uM("class" to "retry-text"), "重新加载")
                    ))
                ))
            }
        }
        /**
         * Lazy, so the style map from styles0 is assembled only once, even though styles0 rebuilds
         * it on each read.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // error-page fills the remaining height through flexGrow 1 with basis 0%, and
                // paddingBottom 80 lifts the centered content about 40 units above true center.
                // Each retry-btn corner radius of 23 is half the 46 height, which gives fully
                // rounded ends. The pressed state darkens the orange and halves the shadow's
                // offset from 8 to 4 and its blur from 20 to 10.
                return _uM("error-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "width" to "100%", "backgroundColor" to "#ffffff", "display" to "flex", "flexDirection" to "column", "alignItems" to "center", "justifyContent" to "center", "paddingBottom" to 80)), "illustration" to _pS(_uM("width" to 180, "height" to 180)), "error-title" to _pS(_uM("marginTop" to 18, "width" to "86%", "fontSize" to 14, "lineHeight" to "20px", "color" to "#889191", "textAlign" to "center")), "retry-btn" to _pS(_uM("marginTop" to 28, "width" to 220, "height" to 46, "borderTopLeftRadius" to 23, "borderTopRightRadius" to 23, "borderBottomRightRadius" to 23, "borderBottomLeftRadius" to 23, "backgroundColor" to "#ff7d00", "display" to "flex", "alignItems" to "center", "justifyContent" to "center", "boxShadow" to "0 8px 20px rgba(255, 125, 0, 0.28)")), "retry-btn-active" to _pS(_uM("backgroundColor" to "#e06d00", "boxShadow" to "0 4px 10px rgba(255, 125, 0, 0.2)")), "retry-text" to _pS(_uM("fontSize" to 16, "fontWeight" to 500, "color" to "#ffffff")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        /**
         * retry is the only declared event, and handleRetry is its only sender.
         */
        var emits = _uM<String, Any?>("retry" to null)
        var props = _nP(_uM())
        var propsNeedCastKeys = _uA<String>()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
