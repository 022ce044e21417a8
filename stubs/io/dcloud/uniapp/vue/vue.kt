// Stand-in for the app runtime's component layer (io.dcloud.uniapp.vue): mounting with props, emit, setup and render,
// refs that re-render the pages, keyed reuse of child components and a text print of the rendered tree.
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.framework.pages
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import uts.sdk.modules.DCloudUniWebView.WebviewContext
import uts.sdk.modules.DCloudUniWebView.webViews

/**
 * Renders synchronously: mount runs setup and the first render at once, and each write to a Ref
 * rebuilds every open page immediately. Vue instead tracks which components read a ref and defers
 * their update to its scheduler.
 */
open class CreateVueComponent(val create: (ComponentInternalInstance) -> VueComponent, val setup: ((VueComponent) -> Any?)? = null)

open class VueComponent(val __ins: ComponentInternalInstance) {
	val `$props`: Map<String, Any?> = __ins.props
}

class VNode(val type: Any?, val props: Map<String, Any?>, val children: Any?)

open class ComponentInternalInstance(val props: Map<String, Any?>) {
	lateinit var proxy: VueComponent
	val hooks = Map<String, UTSArray<() -> Unit>>()
	var render: (() -> Any?)? = null
	var tree: Any? = null
	var children = Map<String, Any>()

	/**
	 * Only a handler with no parameter or one parameter runs, and it gets just the first argument.
	 * Vue's emit hands every emitted argument to the listener.
	 */
	fun emit(event: String, vararg args: Any?) { callFn(props["on" + event.replaceFirstChar { it.uppercase() }], *args) }
	fun fire(hook: String) = hooks[hook]?.toList()?.forEach { it() }

	fun update() {
		val old = children
		children = Map()
		tree = build(render?.invoke(), old)
	}

	private fun build(node: Any?, old: Map<String, Any>): Any? {
		if (node is List<*>) return node.map { build(it, old) }
		if (node !is VNode) return node
		val key = "" + System.identityHashCode(node.type) + "/" + node.props["key"]
		val type = node.type
		val built: Any = when {
			type is CreateVueComponent -> (old[key] as? ComponentInternalInstance)?.also { it.props.clear(); it.props.putAll(node.props); it.update() } ?: mount(type, node.props)
			type == "web-view" -> ((old[key] as? WebviewContext) ?: WebviewContext()).also { it.props = node.props; webViews.set("" + node.props["id"], it) }
			else -> return VNode(type, node.props, build(node.children, old))
		}
		children.set(key, built)
		return built
	}
}

private var currentInstance: ComponentInternalInstance? = null
fun getCurrentInstance() = currentInstance

@Suppress("UNCHECKED_CAST")
fun mount(type: CreateVueComponent, props: Map<String, Any?>): ComponentInternalInstance {
	val ins = ComponentInternalInstance(Map<String, Any?>().apply { putAll(props) })
	val outer = currentInstance
	currentInstance = ins
	ins.proxy = type.create(ins)
	ins.render = type.setup?.invoke(ins.proxy) as? () -> Any?
	currentInstance = outer
	ins.update()
	return ins
}

// Calls a handler of any arity with the arguments it takes
@Suppress("UNCHECKED_CAST")
fun callFn(fn: Any?, vararg args: Any?): Any? = when (fn) {
	is Function0<*> -> fn()
	is Function1<*, *> -> (fn as (Any?) -> Any?)(args.getOrNull(0))
	else -> null
}

class Ref<T>(initial: T) {
	var value: T = initial
		set(v) {
			if (field == v) return
			field = v
			pages.forEach { it.update() }
		}
}

fun <T> ref(value: T) = Ref(value)
fun <T> unref(value: Ref<T>) = value.value
fun <T> unref(value: T) = value

fun _cE(tag: String, props: Map<String, Any?>? = null, children: Any? = null) = VNode(tag, props ?: Map(), children)
fun _cV(type: Any?, props: Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null) = VNode(type, props ?: Map(), children)
/**
 * The name is returned unchanged, so build turns such a node into a plain VNode with that string
 * as its tag. Vue returns the registered component instead.
 */
fun resolveComponent(name: String): Any = name
fun _nCS(styles: UTSArray<Map<String, Map<String, Map<String, Any>>>>) = Map<String, Map<String, Map<String, Any>>>().apply { styles.forEach { putAll(it) } }
fun _nP(props: Map<String, Any?>) = props
fun _pS(style: Map<String, Any>) = Map<String, Map<String, Any>>().apply { put("", style) }

// The first handler named prop in the tree, as a touch would find it
fun findHandler(node: Any?, prop: String): Any? = when (node) {
	is ComponentInternalInstance -> findHandler(node.tree, prop)
	is List<*> -> node.firstNotNullOfOrNull { findHandler(it, prop) }
	is VNode -> node.props[prop] ?: findHandler(node.children, prop)
	else -> null
}

// One line a node: tag.class, its text, an image's src and whether the app's assets hold it
fun printTree(node: Any?, indent: String = ""): String = when (node) {
	is ComponentInternalInstance -> printTree(node.tree, indent)
	is List<*> -> node.joinToString("") { printTree(it, indent) }
	is WebviewContext -> indent + "web-view#" + node.props["id"] + " " + node.props["src"] + "\n"
	is VNode -> {
		val src = node.props["src"]
		indent + node.type + "." + node.props["class"] +
			(if (src != null) " " + src + (if (hasAsset("" + src)) " (found)" else " (missing)") else "") +
			(if (node.children is String) " " + node.children + "\n" else "\n" + printTree(node.children, "$indent  "))
	}
	else -> ""
}

private fun hasAsset(path: String) = try {
	UTSAndroid.getAppContext()!!.assets.open(path.removePrefix("/")).close()
	true
} catch (e: Exception) {
	false
}
