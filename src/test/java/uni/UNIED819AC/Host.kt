/*
 * Test driver that boots the app in a Robolectric HostActivity and maps each text command to one
 * event: a web view load, error or terminate, a tap, a lifecycle change, a call state, a
 * permission grant, a network change, or a notification or overlay tap. Any other line is treated
 * as page messages. After each command the main Looper is idled. Overlay and notification text is
 * collected together with the screen text, and that block is printed only when it changed.
 */
package uni.UNIED819AC

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.TextView
import io.dcloud.uniapp.framework.HostActivity
import io.dcloud.uniapp.framework.pages
import io.dcloud.uniapp.framework.screen
import io.dcloud.uniapp.vue.callFn
import io.dcloud.uniapp.vue.findHandler
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWindowManagerImpl
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEventDetail
import uts.sdk.modules.DCloudUniWebView.evaluated
import uts.sdk.modules.DCloudUniWebView.webViews

// The host's part, for the start command and the tests: creates the activity (which hands itself to the stand-in),
// calls the app's main, turns each input line into a host event and reports what the app showed since.
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class Host(route: String? = null) {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * The route extra, null when absent, imitates an app opened by a notification tap. The
	 * activity is created here, before main runs in init, and is started and resumed only after
	 * main.
	 */
	val activity = Robolectric.buildActivity(HostActivity::class.java, Intent(app, HostActivity::class.java).putExtra("route", route)).create()
	/**
	 * Starting from the current size skips scripts recorded before this host existed.
	 */
	private var shown = evaluated.size
	private var lastScreen = ""

	init {
		main(GenUniApp())
		activity.start().resume()
	}

	private fun web() = webViews["h5"]!!
	private fun overlays() = (Shadow.extract(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.filterIsInstance<TextView>()
	private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

	// Fires the host event of one input line, runs the main Looper and returns what came of it
	fun send(line: String): String {
		// Words are split on single spaces. arg is the second word or "", and call also reads a
		// third word as the number.
		val w = line.trim().split(" ")
		val arg = w.getOrElse(1) { "" }
		when (w[0]) {
			"" -> {}
			"load" -> web().fire("Load", UniWebViewLoadEvent())
			"error" -> web().fire("Error", UniWebViewErrorEvent(UniWebViewErrorEventDetail("", -2, "net::ERR_FAILED", arg, arg, "" + web().props["src"])))
			"terminate" -> web().fire("Didterminate")
			"tap" -> callFn(findHandler(pages, "onClick"))
			"show" -> activity.start().resume()
			"hide" -> activity.pause().stop()
			"back" -> activity.get().onBackPressed()
			"call" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(arg.toInt(), w[2])
			"grant" -> shadowOf(app).grantPermissions(arg)
			"net" -> shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
				if (arg == "on") it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
			}
			"notification" -> activity.pause().newIntent(shadowOf(notifications().last().contentIntent).savedIntent).resume()
			"overlay" -> overlays().last().performClick()
			else -> web().fire("Message", UniWebViewMessageEvent(UniWebViewMessageEventDetail(JSON.parse(line) as UTSArray<UTSJSONObject>)))
		}
		// Idling runs the work posted to the main Looper. Work still running on other threads may
		// show up only after later sends.
		shadowOf(Looper.getMainLooper()).idle()
		val out = StringBuilder()
		while (shown < evaluated.size) out.append("[eval] " + evaluated[shown++] + "\n")
		// Drains every started activity Intent; the loop breaks when none is left.
		while (true) out.append("[started] " + (shadowOf(app).nextStartedActivity ?: break).toUri(0) + "\n")
		val s = screen() + overlays().joinToString("") { "[overlay] " + it.text.toString().replace("\n", " | ") + "\n" } +
			notifications().joinToString("") { "[notification] " + it.extras.getString(Notification.EXTRA_TITLE) + ": " + it.extras.getString(Notification.EXTRA_TEXT) + "\n" }
		// A command with no visible effect returns only its new scripts and Intents.
		if (s != lastScreen) out.append(s)
		lastScreen = s
		return out.toString()
	}
}
