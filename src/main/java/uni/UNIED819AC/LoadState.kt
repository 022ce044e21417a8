/*
 * Holds the page-load failure flag and the loading indicator helpers. markLoadFailed sets the
 * reactive flag only when the page itself fails. acceptLoaded then rejects late load reports, and
 * the three reset entry points all clear the flag.
 */
package uni.UNIED819AC

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.extapi.hideLoading as uni_hideLoading
import io.dcloud.uniapp.extapi.showLoading as uni_showLoading
import io.dcloud.uniapp.vue.ref
import io.dcloud.uts.numberEquals
import uts.sdk.modules.DCloudUniShowLoading.ShowLoadingOptions

// 页面加载失败时为 true，首页改为渲染错误页
val loadFailed = ref(false)

object loadHelper {
	fun loading(title: String) {
		uni_showLoading(ShowLoadingOptions(title = title))
	}

	// delay 毫秒后关闭加载提示，0 为立即关闭
	fun loaded(delay: Number) {
		if (numberEquals(delay, 0)) {
			uni_hideLoading()
		} else {
			// A nonzero delay hides the indicator later on the main thread; toLong truncates a
			// fractional delay.
			Handler(Looper.getMainLooper()).postDelayed({ uni_hideLoading() }, delay.toLong())
		}
	}
}

// 失败后 WebView 仍可能回报 load，此时不再接受
fun acceptLoaded(): Boolean = !loadFailed.value

// 只有页面本身（或未给出 URL）的失败才切到错误页，子资源失败不影响
fun markLoadFailed(failedUrl: String, pageUrl: String) {
	if (failedUrl == "" || failedUrl == pageUrl) {
		loadFailed.value = true
	}
}

// 重试、WebView 渲染进程结束后的重载、页面卸载都从头开始加载
fun beginRetry() {
	loadFailed.value = false
}

fun beginReload() = beginRetry()

fun resetLoadState() = beginRetry()
