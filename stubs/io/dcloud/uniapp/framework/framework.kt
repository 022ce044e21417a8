// Stand-in for the app runtime's host (io.dcloud.uniapp.framework): the app object, page routes, page and app hooks,
// and the host activity that hands itself to UTSAndroid and drives the app hooks.
package io.dcloud.uniapp.framework

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uniapp.extapi.loadingTitle
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.mount
import io.dcloud.uniapp.vue.printTree
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

open class UniAppImpl

open class Page(__ins: ComponentInternalInstance, __renderer: String?) : VueComponent(__ins)

val pageRoutes = Map<String, CreateVueComponent>()
val pages = UTSArray<ComponentInternalInstance>()
var appInstance: ComponentInternalInstance? = null

fun getAppVm() = appInstance?.proxy

// Mounts the app component, runs its launch hooks and opens the first route on a new page stack
fun createApp(app: UniAppImpl, component: CreateVueComponent) {
	pages.clear()
	val ins = mount(component, Map())
	appInstance = ins
	ins.fire("launch")
	val page = mount(pageRoutes.values.first(), Map())
	pages.push(page)
	page.fire("ready")
}

private fun hook(name: String, hook: () -> Unit) {
	getCurrentInstance()!!.hooks.getOrPut(name) { UTSArray() }.push(hook)
}

fun onReady(hook: () -> Unit) = hook("ready", hook)
fun onUnload(hook: () -> Unit) = hook("unload", hook)
fun onLaunch(hook: () -> Unit) = hook("launch", hook)
fun onAppShow(hook: () -> Unit) = hook("show", hook)
fun onAppHide(hook: () -> Unit) = hook("hide", hook)
fun onLastPageBackPress(hook: () -> Unit) = hook("back", hook)

// What the screen shows: the pages' trees and the loading indicator
fun screen() = pages.joinToString("") { printTree(it) } + (if (loadingTitle != null) "[loading] " + loadingTitle + "\n" else "")

open class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.activity = this
	}

	override fun onResume() {
		super.onResume()
		appInstance?.fire("show")
	}

	override fun onPause() {
		super.onPause()
		appInstance?.fire("hide")
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
	}

	@Deprecated("the host's back key")
	override fun onBackPressed() {
		appInstance?.fire("back")
	}
}
