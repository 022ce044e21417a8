/*
 * Robolectric tests that drive the whole app through Host, one text command at a time, and check
 * the text Host reports. call wraps an action in the page's message format with requestId r. send
 * keeps idling until the expected text appears, so replies from worker threads and servers are
 * caught. Inputs come from temporary folders whose files have fixed modification times, and from
 * local HTTP servers. After each test the app is sent quit and the servers are stopped.
 */
package uni.UNIED819AC

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
	/**
	 * The index page URL expected from Robolectric's device values; individual tests edit it or
	 * match against it.
	 */
	private val page = "https://app.example/crm?v=3.3&__native=1&appVersion=3.3&vendor=robolectric&brand=robolectric&model=robolectric&sdk=35&statusBarHeight=24"
	private lateinit var host: Host
	private val servers = ArrayList<HttpServer>()

	/**
	 * A non-null route goes into the launch Intent, as if a notification had opened the app.
	 */
	private fun start(route: String? = null): String {
		host = Host(route)
		return host.send("")
	}

	// Sends a line, then runs the main Looper until the output holds until
	private fun send(line: String, until: String): String {
		var out = host.send(line)
		// Up to 1000 rounds of 10 ms, about 10 seconds, each idling the Looper again with an empty
		// line. An empty until matches at once.
		repeat(1000) {
			if (out.contains(until)) return out
			Thread.sleep(10)
			out += host.send("")
		}
		return out
	}

	/**
	 * Every call carries requestId r. By default it waits for the __onCall reply script.
	 */
	private fun call(action: String, data: String = "{}", until: String = "__onCall(") =
		send("[{\"action\":\"" + action + "\",\"requestId\":\"r\",\"data\":" + data + "}]", until)

	private fun check(out: String, vararg parts: String) = parts.forEach { assertTrue(out + "\nlacks " + it, out.contains(it)) }

	// Files modified 1000 s, 2000 s, ... after the epoch, in the given order
	private fun files(vararg names: String): String {
		val dir = Files.createTempDirectory("files").toFile()
		// The last name gets the latest time, so it is the newest file.
		names.forEachIndexed { i, name -> File(dir, name).apply { writeText(name) }.setLastModified((i + 1) * 1000_000L) }
		return dir.path
	}

	private fun server(handler: (HttpExchange) -> Unit): String {
		// Port 0 lets the system choose a free port. Each exchange is closed after the handler
		// returns.
		val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		s.createContext("/") { handler(it); it.close() }
		s.executor = Executors.newCachedThreadPool()
		s.start()
		servers.add(s)
		return "http://127.0.0.1:" + s.address.port
	}

	@After
	fun quit() {
		// Runs only if the test started a host; an empty until returns after the first output.
		if (::host.isInitialized) call("quit", until = "")
		servers.forEach { it.stop(0) }
	}

	@Test
	fun startMountsIndexPageWithEncodedUrl() {
		ShadowBuild.setModel("A b&c")
		// The space and & in the model must be percent-encoded in the page URL: A b&c becomes
		// A%20b%26c.
		check(start(), "web-view#h5 " + page.replace("model=robolectric", "model=A%20b%26c"), "[loading] 加载中...")
	}

	// Page load
	@Test
	fun loadPushesEnvThenCallStateAndHidesLoading() {
		start()
		val out = host.send("load")
		check(out, "[eval] window.__APP_ENV={version:\"3.3\",vendor:\"robolectric\",brand:\"robolectric\",model:\"robolectric\",sdk:35,statusBarHeight:24};\n[eval] window.__nativeEvent && window.__nativeEvent(\"callState\",")
		// A finished load also hides the loading indicator.
		assertFalse(out.contains("[loading]"))
	}

	@Test
	fun errorOfThePageShowsErrorPageAndLaterLoadPushesNothing() {
		start()
		// A failed sub-resource, whose URL differs from the page URL, leaves the web view in
		// place.
		val out = host.send("error https://cdn.example/app.js")
		check(out, "web-view#h5")
		assertFalse(out.contains("error-page"))
		check(host.send("error " + page), "image.illustration /static/images/load-error.svg (found)", "text.error-title 页面加载失败", "text.retry-text 重新加载")
		// Once the error page shows, a late load gives no output at all.
		assertEquals("", host.send("load"))
	}

	@Test
	fun retryAfterErrorWithoutUrlBringsNewWebView() {
		start()
		// An error with no URL counts as a failure of the page.
		check(host.send("error"), "error-page")
		check(host.send("tap"), "web-view#h5", "[loading] 重新加载中...")
		check(host.send("load"), "window.__APP_ENV=")
	}

	@Test
	fun terminateReloadsTheWebView() {
		start()
		check(host.send("terminate"), "[eval] location.reload()", "[loading] 重新加载中...")
	}

	// The page's calls
	@Test
	fun getFilesAnswersNewestPageWithRequestIdAndFailsOnMissingFolder() {
		val dir = files("a.mp3", "b.m4a", "c.txt")
		start()
		// Newest first with pageSize 2 gives c.txt then b.m4a. total is still 3, and a.mp3 is left
		// out.
		val out = call("getFiles", "{\"path\":\"" + dir + "\",\"pageSize\":2}")
		check(out, "{\"requestId\":\"r\",\"action\":\"getFiles\",\"success\":true,\"payload\":{\"list\":[{\"name\":\"c.txt\"", "{\"name\":\"b.m4a\"", "],\"total\":3}")
		assertFalse(out.contains("a.mp3"))
		// A folder that does not exist gives a failure reply, not an exception.
		check(call("getFiles", "{\"path\":\"" + dir + "/none\"}"), "\"success\":false")
	}

	@Test
	fun scannerFiltersByTimeSortsAndPages() {
		val dir = files("a.mp3", "b.m4a", "c.txt")
		// Only b (2000 s) and c (3000 s) pass time 2000000. In ascending order, page 2 of size 1
		// is c.txt, and total is 2.
		val asc = Scanner().getFiles(GetFilesOption(dir, time = 2000_000, sort = "asc", pageSize = 1, pageIndex = 2))
		assertEquals(listOf("c.txt"), asc.list.map { it.name })
		assertEquals(2, asc.total.toInt())
		// Without pageSize, count 2 takes the two newest files.
		assertEquals(listOf("c.txt", "b.m4a"), Scanner().getFiles(GetFilesOption(dir, count = 2)).list.map { it.name })
	}

	@Test
	fun latestAudioGivesNewestAudioAndCount() {
		val dir = files("a.mp3", "b.m4a", "c.txt")
		start()
		// c.txt is not audio, so the count is 2, and b.m4a is newer than a.mp3. The / in the path
		// appear escaped as \/.
		check(call("latestAudio", "{\"path\":\"" + dir + "\"}"), "\"payload\":{\"file\":\"" + (dir + "/b.m4a").replace("/", "\\/") + "\",\"count\":2}")
	}

	@Test
	fun makeCallStartsOutgoingCallAndFailsWithoutPhone() {
		start()
		// One call gives the reply, a started CALL Intent for tel:10086, and a callAttempt event.
		check(call("makeCall", "{\"phone\":\"10086\"}"), "\"action\":\"makeCall\",\"success\":true", "[started] tel:10086#Intent;action=android.intent.action.CALL", "\"callAttempt\"")
		// Off-hook after dialing counts as outgoing, with the dialed number.
		check(host.send("call 2 10086"), "\"callState\",{\"state\":2,\"phone\":\"10086\",\"direction\":\"out\"}")
		// Back to idle so the dialed number is cleared before the next check.
		host.send("call 0 10086")
		val out = call("makeCall")
		check(out, "\"success\":false")
		// A failed call must not emit callAttempt.
		assertFalse(out.contains("callAttempt"))
	}

	@Test
	fun subscribeLetsThroughItsEventsAndUploadsOnly() {
		start()
		check(call("subscribe", "{\"events\":[\"callState\"]}"), "\"payload\":{\"count\":1}")
		// back is not among the subscribed events, so nothing reaches the page.
		assertEquals("", host.send("back"))
		check(host.send("call 1 138"), "\"callState\"")
		host.send("call 0 138")
		// An upload with an empty URL still gets its events through while subscribed; it starts
		// and then fails.
		check(call("upload", "{\"id\":\"u\",\"url\":\"\"}", "uploadError"), "\"payload\":\"started\"", "\"uploadError\",{\"id\":\"u\"")
		check(call("unsubscribe", "{\"events\":[\"callState\"]}"), "\"payload\":{\"count\":0}")
	}

	@Test
	fun unknownActionFailsWithItsRequestId() {
		start()
		// The id holds a quote, so this checks that it is escaped in the reply and parses back
		// intact.
		val out = host.send("[{\"action\":\"nope\",\"requestId\":\"a\\\"b\"}]")
		val reply = JSONObject(out.substringAfter("__onCall(").substringBefore(")\n"))
		assertEquals("a\"b", reply.getString("requestId"))
		assertFalse(reply.getBoolean("success"))
		check(reply.getString("payload"), "nope")
	}

	@Test
	fun requestPermissionAnswersFromGrants() {
		start()
		val ask = "[{\"action\":\"requestPermission\",\"data\":{\"permissions\":[\"android.permission.CALL_PHONE\"]}}]"
		// The same request answers false before the grant and true after it.
		check(host.send(ask), "\"allRight\":false")
		host.send("grant android.permission.CALL_PHONE")
		check(host.send(ask), "\"allRight\":true")
	}

	@Test
	fun quitExitsUnloadsAndStopsEveryListener() {
		start()
		val out = call("quit", until = "")
		assertTrue(host.activity.get().isFinishing)
		assertFalse(out.contains("view.page"))
		// After quit, call state, back and network changes no longer evaluate anything in the
		// page.
		listOf("call 1 138", "back", "net off").forEach { assertFalse(host.send(it).contains("[eval]")) }
	}

	// Uploads and downloads
	@Test
	fun uploadPostsMultipartWithProgressAndReply() {
		val file = File(files("up.bin"), "up.bin")
		val url = server { ex ->
			val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
			// The reply is truetruet only when the part header and the file content are both found
			// and X-Token t arrived.
			val reply = ("" + body.contains("name=\"file\"; filename=\"up.bin\"") + body.contains("\r\n\r\nup.bin\r\n") + ex.requestHeaders.getFirst("X-Token")).toByteArray()
			ex.sendResponseHeaders(201, reply.size.toLong())
			ex.responseBody.write(reply)
		}
		start()
		check(call("upload", "{\"id\":\"u1\",\"url\":\"" + url + "\",\"filePath\":\"" + file.path + "\",\"headers\":{\"X-Token\":\"t\"}}", "uploadComplete"),
			"\"payload\":\"started\"", "\"uploadProgress\",{\"id\":\"u1\"", "\"uploadComplete\",{\"id\":\"u1\",\"status\":201,\"responseText\":\"truetruet\"}")
	}

	@Test
	fun downloadSavesTheBytesAndUnservedUrlFails() {
		val url = server { ex ->
			ex.sendResponseHeaders(200, 5)
			ex.responseBody.write("hello".toByteArray())
		}
		start()
		val out = call("download", "{\"id\":\"d1\",\"url\":\"" + url + "/f\"}", "downloadComplete")
		// Five bytes with Content-Length 5 give a progress event at 100 percent.
		check(out, "\"downloadProgress\",{\"id\":\"d1\",\"loaded\":5,\"total\":5,\"percent\":100}", "\"downloadComplete\",{\"id\":\"d1\",\"status\":200")
		// The saved file's path comes from the filename field, with \/ turned back into /.
		assertEquals("hello", File(out.substringAfter("\"filename\":\"").substringBefore("\"").replace("\\/", "/")).readText())
		// No server is started on port 1, so the download is expected to fail with downloadError.
		check(call("download", "{\"id\":\"d2\",\"url\":\"http://127.0.0.1:1/x\"}", "downloadError"), "\"downloadError\",{\"id\":\"d2\"")
	}

	@Test
	fun abortStopsRunningTasksWithErrorEvents() {
		// arrived signals that the server has sent its first byte. release holds each request open
		// until the end, so the task is still running when the abort comes.
		val arrived = Semaphore(0)
		val release = CountDownLatch(1)
		val url = server { ex ->
			ex.sendResponseHeaders(200, 0)
			ex.responseBody.write(1)
			ex.responseBody.flush()
			arrived.release()
			release.await(20, TimeUnit.SECONDS)
		}
		val file = File(files("up.bin"), "up.bin")
		start()
		call("upload", "{\"id\":\"u\",\"url\":\"" + url + "\",\"filePath\":\"" + file.path + "\"}")
		arrived.tryAcquire(10, TimeUnit.SECONDS)
		check(call("uploadAbort", "{\"id\":\"u\"}", "uploadError"), "\"uploadError\",{\"id\":\"u\",\"message\":\"abort\"}")
		call("download", "{\"id\":\"d\",\"url\":\"" + url + "\"}")
		arrived.tryAcquire(10, TimeUnit.SECONDS)
		check(call("downloadAbort", "{\"id\":\"d\"}", "downloadError"), "\"downloadError\",{\"id\":\"d\",\"message\":\"abort\"}")
		// Lets the blocked handlers finish before the servers are stopped.
		release.countDown()
	}

	// Call state and the overlay
	@Test
	fun callStatesGiveDirectionCallEndedAndTheLatestOnLoad() {
		start()
		// Ringing marks the call incoming; the following off-hook and idle keep that direction and
		// number.
		check(host.send("call 1 138"), "\"callState\",{\"state\":1,\"phone\":\"138\",\"direction\":\"in\"}")
		check(host.send("call 2 138"), "\"callState\",{\"state\":2,\"phone\":\"138\",\"direction\":\"in\"}")
		// Going back to idle also emits callEnded.
		check(host.send("call 0 138"), "\"callState\",{\"state\":0,\"phone\":\"138\",\"direction\":\"in\"}", "\"callEnded\",{\"state\":0")
		// A later page load gets the last known call state.
		check(host.send("load"), "\"callState\",{\"state\":0,\"phone\":\"138\",\"direction\":\"in\"}")
		// Off-hook straight from idle with nothing dialed counts as outgoing, and the expected
		// phone is "".
		check(host.send("call 2 139"), "{\"state\":2,\"phone\":\"\",\"direction\":\"out\"}")
		host.send("call 0 139")
	}

	@Test
	fun overlayShowsCustomerAndCallStateAndReportsTaps() {
		start()
		// The empty remark is dropped; Host joins the overlay lines with |.
		check(call("showOverlay", "{\"id\":7,\"name\":\"张三\",\"phone\":\"138\",\"status\":\"意向\",\"place\":\"上海\",\"remark\":\"\",\"fields\":\"来源：展会\"}"), "[overlay] 张三 | 138 | 意向 | 上海 | 来源：展会\n")
		// The call state is added as one more line under the customer text.
		check(host.send("call 1 138"), "[overlay] 张三 | 138 | 意向 | 上海 | 来源：展会 | 呼入 138 响铃中")
		host.send("call 0 138")
		check(host.send("overlay"), "\"overlayClick\",{\"id\":7}")
		// Once hidden, the overlay no longer appears in the output.
		assertFalse(call("hideOverlay").contains("[overlay]"))
	}

	// Notifications, network state and app events
	@Test
	fun backHideAndShowReachThePage() {
		start()
		check(host.send("back"), "\"backbutton\",{}")
		check(host.send("hide"), "\"appState\",{\"foreground\":false}")
		check(host.send("show"), "\"appState\",{\"foreground\":true}")
	}

	@Test
	fun notificationTapDeliversItsRouteAndNotifyNeedsTitle() {
		start()
		check(call("notify", "{\"title\":\"新客户\",\"content\":\"张三\",\"route\":\"/c?id=7\"}"), "[notification] 新客户: 张三")
		// The / in the route appear escaped as \/ in the event.
		check(host.send("notification"), "\"notificationClick\",{\"route\":\"\\/c?id=7\"}")
		// notify without a title fails.
		check(call("notify", "{\"content\":\"x\"}"), "\"success\":false")
	}

	@Test
	fun routeOfTheStartIsDeliveredOnceWhenReady() {
		// A route in the launch Intent reaches the page on start; a later hide and show do not
		// deliver it again.
		check(start("/c?id=8"), "\"notificationClick\",{\"route\":\"\\/c?id=8\"}")
		host.send("hide")
		assertFalse(host.send("show").contains("notificationClick"))
	}

	@Test
	fun networkChangesReachThePage() {
		start()
		check(host.send("net off"), "\"network\",{\"online\":false}")
		check(host.send("net on"), "\"network\",{\"online\":true}")
	}
}
