/*
 * The result string is finished before the hop, so callback only ever sees the final value; the
 * starting thread is chosen by whoever schedules this Runnable.
 */
package uni.UNIED819AC

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

// 在当前线程执行 dispatch，结果切回主线程交给 callback
open class HeavyTask(
	private val scanner: Scanner,
	private val action: String,
	private val item: UTSJSONObject?,
	private val requestId: String,
	private val callback: (result: String) -> Unit
) : Runnable {
	open override fun run(): Unit {
		val result = attachRequestId(dispatch(scanner, action, item), requestId)
		val mainDispatcher = UTSAndroid.getDispatcher("main")
		mainDispatcher.async({ _ ->
			callback(result)
		}, null)
	}
}
