/*
 * Exposes the app's root view model by casting getAppVm() to GenApp, both as a method and as a
 * property.
 */
package uni.UNIED819AC

import io.dcloud.uniapp.framework.UniAppImpl
import io.dcloud.uniapp.framework.getAppVm

open class GenUniApp : UniAppImpl() {
    open fun getVm(): GenApp {
        return getAppVm() as GenApp
    }
    open val `$vm`: GenApp
        get() {
            return getAppVm() as GenApp
        }
}
