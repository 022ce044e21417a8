// Stand-in for the app runtime's io.dcloud.uts library (no registry serves it): the UTS types and helpers that this app calls.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.text.indexOf as textIndexOf
import kotlin.text.split as textSplit

/**
 * Imitates UTS's JavaScript-style arrays, maps, JSON and number printing on Kotlin collections and
 * org.json.
 */
annotation class JsonNotNull

open class UTSObject

open class UTSArray<T> : ArrayList<T>() {
	val length: Number get() = size
	operator fun get(index: Number): T = get(index.toInt())
	fun push(item: T) { add(item) }
	fun join(separator: String) = joinToString(separator)
}

@Suppress("UNCHECKED_CAST")
open class UTSJSONObject : LinkedHashMap<String, Any?>() {
	fun getString(key: String) = get(key) as? String
	fun getNumber(key: String) = get(key) as? Number
	fun getJSON(key: String) = get(key) as? UTSJSONObject
	fun getArray(key: String) = get(key) as? UTSArray<Any?>
}

open class Map<K, V> : LinkedHashMap<K, V>() {
	fun set(key: K, value: V) { put(key, value) }
	fun delete(key: K) = remove(key) != null
	/**
	 * The callback gets only each value, where JavaScript's Map.forEach passes the value, the key
	 * and the map.
	 */
	fun forEach(callback: (V) -> Unit) = values.toList().forEach(callback)
}

open class Set<T> : LinkedHashSet<T>() {
	fun has(value: T) = contains(value)
	fun delete(value: T) = remove(value)
}

fun <T> _uA(vararg items: T) = UTSArray<T>().apply { addAll(items) }
fun <K, V> _uM(vararg pairs: Pair<K, V>) = Map<K, V>().apply { putAll(pairs) }
fun _uO(vararg pairs: Pair<String, Any?>) = UTSJSONObject().apply { putAll(pairs) }

operator fun Number.compareTo(other: Number) = toDouble().compareTo(other.toDouble())
operator fun Number.inc(): Number = toDouble() + 1
operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()
fun numberEquals(a: Number, b: Number) = a.toDouble() == b.toDouble()

// Numbers print as JavaScript does: whole values without a fraction
fun Any.toString(radix: Number): String =
	if (this is Number && toDouble() % 1 == 0.0) java.lang.Long.toString(toLong(), radix.toInt()) else toString()
fun Any?.toString_number_nullable(radix: Number) = this?.toString(radix) ?: "null"

fun String.indexOf(searchString: String): Number = textIndexOf(searchString)
fun String.split(separator: String) = UTSArray<String>().apply { addAll(textSplit(separator)) }

object console {
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Date {
	fun now(): Number = System.currentTimeMillis()
}

object JSON {
	fun stringify(value: Any?): String = when (value) {
		null -> "null"
		is String -> JSONObject.quote(value)
		is Number -> value.toString(10)
		is kotlin.collections.Map<*, *> -> value.entries.joinToString(",", "{", "}") { stringify("" + it.key) + ":" + stringify(it.value) }
		is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
		else -> value.toString()
	}

	fun parse(text: String): Any? = from(JSONTokener(text).nextValue())

	private fun from(value: Any?): Any? = when (value) {
		is JSONObject -> UTSJSONObject().apply { value.keys().forEach { put(it, from(value.get(it))) } }
		is JSONArray -> UTSArray<Any?>().apply { for (i in 0 until value.length()) add(from(value.get(i))) }
		JSONObject.NULL -> null
		else -> value
	}
}

class UTSTaskDispatcher(private val handler: Handler) {
	fun async(task: (Any?) -> Unit, param: Any?) { handler.post { task(param) } }
}

object UTSAndroid {
	var activity: Activity? = null
	fun getUniActivity() = activity
	fun getAppContext(): Context? = activity?.applicationContext
	fun getDispatcher(name: String) = UTSTaskDispatcher(Handler(Looper.getMainLooper()))

	// Answers from what the activity holds granted: success when all are, else fail with the others
	fun requestSystemPermission(activity: Activity, permissions: UTSArray<String>, success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
		// No system dialog appears here, so a permission the user has not granted before always
		// goes to fail. The runtime asks the user for such permissions first.
		val denied = UTSArray<String>().apply { addAll(permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) }
		if (denied.isEmpty()) success(true, permissions) else fail(false, denied)
	}
}
