// Stand-in for the app runtime's uni APIs (io.dcloud.uniapp.extapi) that this app calls.
package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.framework.pages
import io.dcloud.uniapp.vue.callFn
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoResult
import uts.sdk.modules.DCloudUniGetSystemInfo.GetWindowInfoResult
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadTask
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadTask
import uts.sdk.modules.DCloudUniShowLoading.ShowLoadingOptions
import uts.sdk.modules.DCloudUniWebView.webViews

private val bus = Map<String, UTSArray<Any>>()

fun `$on`(event: String, callback: Any) { bus.getOrPut(event) { UTSArray() }.push(callback) }
fun `$off`(event: String, callback: Any) { bus[event]?.remove(callback) }
fun `$emit`(event: String, vararg args: Any?) { bus[event]?.toList()?.forEach { callFn(it, *args) } }

fun createWebViewContext(id: String, component: Any?) = webViews[id]

private fun context() = UTSAndroid.getAppContext()!!

fun getAppBaseInfo(options: Any?) = GetAppBaseInfoResult(context().packageManager.getPackageInfo(context().packageName, 0).versionName)

fun getWindowInfo(): GetWindowInfoResult {
	val res = context().resources
	val id = res.getIdentifier("status_bar_height", "dimen", "android")
	return GetWindowInfoResult(if (id > 0) res.getDimensionPixelSize(id) / res.displayMetrics.density else 0)
}

// Storage keeps each value as JSON text in SharedPreferences; a missing key reads as ""
private fun storage() = context().getSharedPreferences("uni-storage", 0)
fun getStorageSync(key: String): Any? = storage().getString(key, null)?.let { JSON.parse(it) } ?: ""
fun setStorageSync(key: String, data: Any?) = storage().edit().putString(key, JSON.stringify(data)).apply()
fun removeStorageSync(key: String) = storage().edit().remove(key).apply()

var loadingTitle: String? = null
/**
 * This stub only records the title, and hideLoading clears it; the real uni.showLoading shows a
 * loading box on screen.
 */
fun showLoading(options: ShowLoadingOptions) { loadingTitle = options.title }
fun hideLoading() { loadingTitle = null }

// Finishes the activity and unloads the pages
fun exit(options: Any?) {
	UTSAndroid.getUniActivity()?.finish()
	pages.forEach { it.fire("unload") }
	pages.clear()
}

fun uploadFile(options: UploadFileOptions) = UploadTask(options).start()
fun downloadFile(options: DownloadFileOptions) = DownloadTask(options).start()
