/*
 * Defines the root component, which relays app lifecycle changes and notification routes to the
 * page through the event bus. main registers the index page route and creates the app. A tapped
 * notification's route travels in the activity Intent's route extra, and takeNotificationRoute
 * removes it after reading, so each route is handed on at most once. At launch the route is saved
 * to storage under notificationRoute; on later shows it is emitted as notification-click.
 */
package uni.UNIED819AC

import android.os.Build
import io.dcloud.uniapp.extapi.`$emit` as uni__emit
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.framework.UniAppImpl
import io.dcloud.uniapp.framework.createApp
import io.dcloud.uniapp.framework.onAppHide
import io.dcloud.uniapp.framework.onAppShow
import io.dcloud.uniapp.framework.onLastPageBackPress
import io.dcloud.uniapp.framework.onLaunch
import io.dcloud.uniapp.framework.pageRoutes
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

open class GenApp : VueComponent {
	constructor(__ins: ComponentInternalInstance) : super(__ins) {
		// 由通知冷启动：路由先存起来，页面就绪后投递一次
		onLaunch(fun() {
			// Taking the route here clears the extra, so the onAppShow that follows launch finds
			// nothing and does not emit it a second time.
			val route = takeNotificationRoute()
			if (route != "") {
				uni_setStorageSync("notificationRoute", route)
			}
		})
		onAppShow(fun() {
			uni__emit("app-state", true)
			val route = takeNotificationRoute()
			if (route != "") {
				uni__emit("notification-click", route)
			}
		})
		onAppHide(fun() {
			uni__emit("app-state", false)
		})
		onLastPageBackPress(fun() {
			uni__emit("app-back")
		})
	}
}

// 取出并清除打开 App 的 Intent 中通知带来的路由
fun takeNotificationRoute(): String {
	// With no activity, or no route extra, the result is "".
	val intent = UTSAndroid.getUniActivity()?.intent ?: return ""
	val route = intent.getStringExtra("route") ?: ""
	// Without this removal, every later show of the same activity would deliver the route again.
	intent.removeExtra("route")
	return route
}

val GenAppClass = CreateVueComponent({ GenApp(it) })
val GenPagesIndexIndexClass = CreateVueComponent({ GenPagesIndexIndex(it, null) }, { GenPagesIndexIndex.setup(it as GenPagesIndexIndex) })
val GenPagesIndexComponentsH5ViewClass = CreateVueComponent({ GenPagesIndexComponentsH5View(it) }, { GenPagesIndexComponentsH5View.setup(it as GenPagesIndexComponentsH5View) })
val GenPagesIndexComponentsLoadErrorClass = CreateVueComponent({ GenPagesIndexComponentsLoadError(it) }, { GenPagesIndexComponentsLoadError.setup(it as GenPagesIndexComponentsLoadError) })

fun main(app: UniAppImpl) {
	pageRoutes.set("pages/index/index", GenPagesIndexIndexClass)
	createApp(app, GenAppClass)
}

open class DeviceInfo (
	@JsonNotNull
	open var manufacturer: String,
	@JsonNotNull
	open var brand: String,
	@JsonNotNull
	open var model: String,
	@JsonNotNull
	open var sdk: Number
) : UTSObject()

fun getDeviceInfo() = DeviceInfo(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.VERSION.SDK_INT)
