/*
 * Tracks phone call state for the page and shows a floating overlay with a customer's details.
 * makeCall records the dialed number. The PhoneStateListener uses it to label the next off-hook as
 * outgoing and to fill in a missing number, and clears it once the call is back to idle. Each
 * state change replaces the shared callDetail and passes it to onDetail. overlayLines keeps the
 * overlay's base text so updateOverlayCallState can add the call line under it, and taps go out
 * through the emitter set by setEventEmitter.
 */
package uni.UNIED819AC

import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString

// 最近一次通话状态：state 0 空闲 / 1 响铃 / 2 摘机，direction in 呼入 / out 呼出
private var callDetail = _uO("state" to 0, "phone" to "", "direction" to "")
// makeCall 拨出的号码，通话结束时清除
private var dialed: String? = null
private var callListener: PhoneStateListener? = null
private var eventEmitter: ((type: String, data: String) -> Unit)? = null
private var overlay: TextView? = null
private var overlayLines = ""

private fun context() = UTSAndroid.getAppContext()!!
private fun telephony() = context().getSystemService(TelephonyManager::class.java)!!
private fun windows() = context().getSystemService(WindowManager::class.java)!!

// 页面之外（浮窗）经它向 H5 推送事件
fun setEventEmitter(emit: (type: String, data: String) -> Unit) {
	eventEmitter = emit
}

fun getCallStateDetail(): UTSJSONObject {
	return callDetail
}

fun makeCall(phone: String) {
	if (phone == "") throw Exception("号码为空")
	context().startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
	dialed = phone
}

@Suppress("DEPRECATION")
fun startCallStateListener(onDetail: (detail: UTSJSONObject) -> Unit) {
	stopCallStateListener()
	val listener = object : PhoneStateListener() {
		override fun onCallStateChanged(state: Int, phoneNumber: String?) {
			// Repeated reports of the same state are dropped, so onDetail runs only on a real
			// change.
			val last = callDetail.getNumber("state")!!.toInt()
			if (state == last) return
			// 响铃为呼入；拨号后或未响铃直接摘机为呼出；挂断沿用本次通话的方向和号码
			val direction = if (state == TelephonyManager.CALL_STATE_RINGING) "in" else if (state == TelephonyManager.CALL_STATE_OFFHOOK && (dialed != null || last == TelephonyManager.CALL_STATE_IDLE)) "out" else callDetail.getString("direction")!!
			// The number comes from the system report first, then the dialed number, then the
			// current call's number. A call starting from idle with none of these gets "".
			// Example: idle, then OFFHOOK with no number and nothing dialed, gives phone "" and
			// direction "out".
			val phone = if (!phoneNumber.isNullOrEmpty()) phoneNumber else dialed ?: (if (last != TelephonyManager.CALL_STATE_IDLE) callDetail.getString("phone")!! else "")
			// Cleared only after phone is computed, so the idle event still reports the dialed
			// number.
			if (state == TelephonyManager.CALL_STATE_IDLE) dialed = null
			callDetail = _uO("state" to state, "phone" to phone, "direction" to direction)
			onDetail(callDetail)
		}
	}
	telephony().listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
	callListener = listener
}

@Suppress("DEPRECATION")
fun stopCallStateListener() {
	val listener = callListener ?: return
	telephony().listen(listener, PhoneStateListener.LISTEN_NONE)
	callListener = null
}

// 悬浮窗显示联系人信息，点击时推送 overlayClick
fun showOverlay(customer: OverlayCustomer) {
	// Removing the previous view first means a second call replaces the overlay rather than adding
	// another window.
	hideOverlay()
	val view = TextView(context())
	view.setTextColor(Color.WHITE)
	view.setBackgroundColor(Color.argb(220, 40, 40, 40))
	view.setPadding(32, 24, 32, 24)
	// Empty fields are dropped so no blank lines appear. Example: an empty remark leaves five
	// lines.
	overlayLines = listOf(customer.name, customer.phone, customer.status, customer.place, customer.remark, customer.fields).filter { it != "" }.joinToString("\n")
	view.text = overlayLines
	view.setOnClickListener {
		eventEmitter?.invoke("overlayClick", "{\"id\":" + customer.id.toString(10) + "}")
	}
	// FLAG_NOT_FOCUSABLE lets key input reach the windows below. TYPE_APPLICATION_OVERLAY needs
	// the draw-over-other-apps permission.
	val params = WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
	windows().addView(view, params)
	overlay = view
}

fun hideOverlay() {
	val view = overlay ?: return
	windows().removeView(view)
	overlay = null
}

// 在浮窗上写出通话状态
fun updateOverlayCallState(state: Int, phone: String, direction: String) {
	val words = listOf("已挂断", "响铃中", "通话中")
	// state indexes words directly, so it must be 0, 1 or 2. Any direction other than "out" shows
	// as incoming, and nothing happens when no overlay is shown.
	overlay?.text = overlayLines + "\n" + (if (direction == "out") "呼出 " else "呼入 ") + phone + " " + words[state]
}
