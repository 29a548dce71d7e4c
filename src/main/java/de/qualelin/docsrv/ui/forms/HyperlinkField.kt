/*
 * Draws a URL input, a button that opens a modal and starts the rear camera scanner, and the modal
 * holding the scanner's div and a close button. All of the wiring is inline JavaScript keyed by
 * qrInputId.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import kweb.*
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

// A link input, and a modal in which html5-qrcode reads a QR code into the hidden input "<qrInputId>-qr".
class HyperlinkField(
    private val input: WorkflowInput,
    private val value: KVar<String>,
    private val scanQrTitle: String,
    private val qrInputId: String,
    private val closeLabel: String,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        SignField(input)(render)
        // The visible URL input is bound to value. A scan writes into the hidden input
        // "<qrInputId>-qr" instead, which this class does not create.
        render.input(InputType.url).value = value
        val modal = "$qrInputId-modal"
        val close = "E('$modal').classList.remove('active'); window.qr?.stop().catch(console.log)"
        render.button(fomantic.ui.button + ("onclick" to "E('$modal').classList.add('active'); " +
            "(window.qr = new Html5Qrcode('$qrInputId')).start({facingMode: 'environment'}, {fps: 10}, text => { " +
            "const hidden = E('$qrInputId-qr'); hidden.value = text; hidden.dispatchEvent(new Event('input')); $close })"))
            .text(scanQrTitle)
        render.div(fomantic.ui.modal + ("id" to modal)).new {
            h4(fomantic.ui.header).text(scanQrTitle)
            div(mapOf("id" to qrInputId))
            button(fomantic.ui.button + ("onclick" to close)).text(closeLabel)
        }
    }
}
