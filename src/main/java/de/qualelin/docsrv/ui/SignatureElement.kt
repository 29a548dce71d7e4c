/*
 * Wraps a signature_pad canvas in the page. Each pad is kept in the page's pads object under the
 * canvas id, which is how later calls find it. Finished strokes and the pad's content as a data
 * URL come back to the server through callbacks.
 */
package de.qualelin.docsrv.ui

import kweb.Element
import kweb.ElementCreator
import kweb.element

// base64Content is a data URL.
data class SignaturePadData(val base64Content: String)

class SignatureElement(private val canvas: Element) {
    private val browser get() = canvas.browser

    fun onEndDraw(handler: () -> Unit) =
        browser.callJsFunction("pads[{}].addEventListener('endStroke', () => send({}))", canvas.id, browser.callback { handler() })

    fun fetchContent(handler: (SignaturePadData) -> Unit) =
        browser.callJsFunctionWithResult("return pads[{}].toDataURL()", canvas.id) { handler(SignaturePadData(it!!)) }
}

// A canvas run by signature_pad; a given background (base64 PNG) is drawn into it.
fun ElementCreator<*>.inputSignatureElement(backgroundImage: String?, penColor: String): SignatureElement {
    // A fixed 400 by 200 pixel canvas; touch-action none keeps touch drawing from scrolling the
    // page.
    val canvas = element("canvas", mapOf("width" to 400, "height" to 200, "style" to "border: 1px solid #ccc; touch-action: none"))
    browser.callJsFunction("const pad = pads[{}] = new SignaturePad(E({}), {penColor: {}}), bg = {}; if (bg) pad.fromDataURL('data:image/png;base64,' + bg)",
        canvas.id, canvas.id, penColor, backgroundImage)
    return SignatureElement(canvas)
}
