// Stand-in for the Kweb web framework (io.kweb:kweb-core, served by no registry here), written from this
// project's calls: Ktor serves one page for every path and node_modules/; the page's script runs the
// JavaScript that the server sends and reports events and results back over a WebSocket.
package kweb

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.request.acceptLanguage
import io.ktor.server.response.respondText
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.websocket.*
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kweb.state.KVar
import org.slf4j.LoggerFactory

val logger = LoggerFactory.getLogger("kweb")!!

private const val PAGE = """<!doctype html><html><head><meta charset="utf-8">
<link rel="stylesheet" href="/node_modules/fomantic-ui-css/semantic.min.css">
<script src="/node_modules/signature_pad/dist/signature_pad.umd.min.js"></script>
<script src="/node_modules/html5-qrcode/html5-qrcode.min.js"></script>
</head><body id="K0" class="ui container"><script>
const ws = new WebSocket('ws://' + location.host + '/ws?url=' + encodeURIComponent(location.href)), pads = {}
const E = id => document.getElementById(id)
const send = (id, v) => Promise.resolve(v).then(v => ws.send(id + (v == null ? '' : ':' + v)))
function c(parent, tag, id, attributes) {
  const e = document.createElement(tag); e.id = id
  for (const k in attributes) e.setAttribute(k, attributes[k])
  E(parent).appendChild(e)
}
ws.onmessage = m => new Function(m.data)()
</script></body></html>"""

class Kweb(port: Int, buildPage: WebBrowser.() -> Unit) {
    init {
        embeddedServer(CIO, port) {
            install(WebSockets)
            routing {
                staticFiles("/node_modules", File("node_modules"))
                webSocket("/ws") {
                    val out = Channel<String>(Channel.UNLIMITED)
                    launch { for (js in out) send(js) }
                    WebBrowser(call.parameters["url"]!!, call.request.acceptLanguage()) { out.trySend(it) }.apply {
                        buildPage()
                        for (frame in incoming) if (frame is Frame.Text) receive(frame.readText())
                    }
                }
                get("{...}") { call.respondText(PAGE, ContentType.Text.Html) }
            }
        }.start(wait = true)
    }
}

class WebBrowser(val url: String, val acceptLanguage: String?, private val send: (String) -> Unit) {
    private val ids = AtomicInteger()
    private val callbacks = ConcurrentHashMap<Int, (String?) -> Unit>()
    val doc get() = this

    fun body(block: ElementCreator<Element>.() -> Unit) = Element(this, "K0").new(block)

    fun nextId() = ids.incrementAndGet()

    fun callback(handler: (String?) -> Unit) = nextId().also { callbacks[it] = handler }

    // Each {} stands for the next argument as a JavaScript value.
    fun callJsFunction(js: String, vararg args: Any?) {
        // Arguments of any type are written as JSON with Jackson here, where Kweb's callJsFunction
        // takes JsonElement arguments.
        val parts = js.split("{}")
        send(args.foldIndexed(parts[0]) { i, s, arg -> s + ObjectMapper().writeValueAsString(arg) + parts[i + 1] })
    }

    /**
     * Hands the result to onResult as a string, or null, where Kweb's is a suspend function
     * returning a JsonElement.
     */
    fun callJsFunctionWithResult(js: String, vararg args: Any?, onResult: (String?) -> Unit) =
        callJsFunction("send(${callback(onResult)}, (() => { $js })())", *args)

    // A message from the page: "<callback id>" or "<callback id>:<value>".
    fun receive(message: String) = callbacks[message.substringBefore(':').toInt()]
        ?.invoke(if (':' in message) message.substringAfter(':') else null)
}

open class Element(val browser: WebBrowser, val id: String) {
    val on get() = OnReceiver(this, "null")
    fun on(retrieveJs: String) = OnReceiver(this, retrieveJs)
    fun text(value: String) = apply { browser.callJsFunction("E({}).textContent = {}", id, value) }
    fun setAttributeRaw(name: String, value: Any?) = apply { browser.callJsFunction("E({}).setAttribute({}, {})", id, name, value) }
}

class DivElement(browser: WebBrowser, id: String) : Element(browser, id)
class PElement(browser: WebBrowser, id: String) : Element(browser, id)

class ValueElement(browser: WebBrowser, id: String) : Element(browser, id) {
    // Bound both ways.
    var value = KVar("")
        set(kvar) {
            field = kvar
            val show = { v: String -> browser.callJsFunction("E({}).value = {}", id, v) }
            show(kvar.value)
            kvar.addListener { _, new -> show(new) }
            on("event.target.value").input { kvar.value = it!! }
        }
}

/**
 * Handlers get the retrieved value as a plain string, or null when nothing is retrieved, where
 * Kweb hands them an event object.
 */
class OnReceiver(private val element: Element, private val retrieveJs: String) {
    private fun listen(event: String, handler: (String?) -> Unit) = element.browser.callJsFunction(
        "E({}).addEventListener({}, event => send(${element.browser.callback(handler)}, $retrieveJs))", element.id, event)
    fun click(handler: (String?) -> Unit) = listen("click", handler)
    fun change(handler: (String?) -> Unit) = listen("change", handler)
    fun input(handler: (String?) -> Unit) = listen("input", handler)
}

class ElementCreator<out E : Element>(val element: E) {
    val browser get() = element.browser
}

fun <E : Element, R> E.new(receiver: ElementCreator<E>.() -> R) = ElementCreator(this).receiver()

private fun <E : Element> ElementCreator<*>.create(tag: String, attributes: Map<String, Any>, make: (WebBrowser, String) -> E): E {
    val id = attributes["id"]?.toString() ?: "K${browser.nextId()}"
    browser.callJsFunction("c({}, {}, {}, {})", element.id, tag, id, attributes)
    return make(browser, id)
}

fun ElementCreator<*>.element(tag: String, attributes: Map<String, Any> = mapOf()) = create(tag, attributes, ::Element)
fun ElementCreator<*>.div(attributes: Map<String, Any> = mapOf()) = create("div", attributes, ::DivElement)
fun ElementCreator<*>.p() = create("p", mapOf(), ::PElement)
fun ElementCreator<*>.span() = element("span")
fun ElementCreator<*>.label() = element("label")
fun ElementCreator<*>.h4(attributes: Map<String, Any>) = element("h4", attributes)
fun ElementCreator<*>.button(attributes: Map<String, Any>) = element("button", attributes)
fun ElementCreator<*>.select() = create("select", mapOf(), ::ValueElement)
fun ElementCreator<*>.input(type: InputType = InputType.text, attributes: Map<String, Any> = mapOf()) =
    create("input", attributes + ("type" to type.name), ::ValueElement)

@Suppress("EnumEntryName")
enum class InputType { text, hidden, number, email, url, checkbox, file }

// Draws block into a box of its own, anew each time the value changes.
fun <T> ElementCreator<*>.render(value: KVar<T>, block: ElementCreator<Element>.(T) -> Unit) {
    val box = element("div")
    box.new { block(value.value) }
    // Only the box's page content is cleared here, and callbacks registered by the earlier render
    // stay in place; Kweb's render also cleans up what the earlier render made.
    value.addListener { _, new -> box.text("").new { block(new) } }
}
