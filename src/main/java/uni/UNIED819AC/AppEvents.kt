/*
 * Sends network online and offline events to a caller-supplied emitter, and posts notifications
 * whose tap reopens the uni activity with a route extra. The network callback lives in a
 * file-level variable, so starting again first unregisters the old one, and stopping does nothing
 * when none is registered. Notification ids rise by one per call, which keeps each notification
 * and its tap intent separate.
 */
package uni.UNIED819AC

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import keyin.v3.nicen.cn.R

private var networkCallback: ConnectivityManager.NetworkCallback? = null
private var notificationId = 0

private fun connectivity() = UTSAndroid.getAppContext()!!.getSystemService(ConnectivityManager::class.java)!!

// 网络连通变化时推送 network 事件
fun startStateEvents(emit: (type: String, data: String) -> Unit) {
	// Unregistering first keeps a repeated start from stacking a second callback that would emit
	// every change twice.
	stopStateEvents()
	val callback = object : ConnectivityManager.NetworkCallback() {
		override fun onAvailable(network: Network) = emit("network", "{\"online\":true}")
		override fun onLost(network: Network) = emit("network", "{\"online\":false}")
	}
	// The main-looper Handler makes onAvailable and onLost, and so emit, run on the main thread.
	connectivity().registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper()))
	networkCallback = callback
}

fun stopStateEvents() {
	val callback = networkCallback ?: return
	connectivity().unregisterNetworkCallback(callback)
	networkCallback = null
}

// 发通知，点击后带 route 打开 App
fun notify(title: String, content: String, route: String) {
	if (title == "") throw Exception("缺少通知标题")
	val activity = UTSAndroid.getUniActivity()!!
	val manager = activity.getSystemService(NotificationManager::class.java)!!
	manager.createNotificationChannel(NotificationFactory.newChannel("notify", activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
	// The id goes up before use, so the first is 1. It also serves as the PendingIntent request
	// code: with one shared code, Android would reuse the first PendingIntent and every tap would
	// carry its old route.
	notificationId++
	val intent = Intent(activity, activity.javaClass).putExtra("route", route)
	val tap = PendingIntent.getActivity(activity, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
	val notification = NotificationFactory.newBuilder(activity, "notify").setSmallIcon(R.mipmap.icon).setContentTitle(title).setContentText(content).setContentIntent(tap).setAutoCancel(true).build()
	manager.notify(notificationId, notification)
}
