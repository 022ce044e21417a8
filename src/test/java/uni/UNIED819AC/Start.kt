package uni.UNIED819AC

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniNetwork.runningTasks
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

// The start command's example, no test (Surefire does not run it): the app under Robolectric, its host, fed standard
// input a line at a time until it ends and the network tasks are done. An argument is the route of a notification's tap.
@RunWith(RobolectricTestRunner::class)
class Start {
	@Test
	fun run() {
		val host = Host(System.getProperty("route"))
		print(host.send(""))
		val lines = LinkedBlockingQueue<String>()
		Thread {
			System.`in`.bufferedReader().forEachLine { lines.put(it) }
			lines.put("\u0000")
		}.start()
		var ended = false
		var quiet = 0
		while (!ended || runningTasks.get() > 0 || quiet++ < 10) {
			val line = lines.poll(20, TimeUnit.MILLISECONDS) ?: ""
			if (line == "\u0000") ended = true
			if (line != "" && !ended) println("> " + line)
			print(host.send(if (ended) "" else line))
		}
	}

	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			args.firstOrNull { it != "" }?.let { System.setProperty("route", it) }
			val result = JUnitCore.runClasses(Start::class.java)
			result.failures.forEach { System.err.println(it.trace) }
			exitProcess(if (result.wasSuccessful()) 0 else 1)
		}
	}
}
