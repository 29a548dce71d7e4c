/*
 * Binds a signature pad to an img element: each finished stroke asks the page for the pad's data
 * URL and sets it as the image source. SketchPadPreview is the same class.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.*

// A small image of what the pad holds, renewed after each finished stroke.
class SignPadPreview(private val pad: SignatureElement) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        val image = render.element("img", mapOf("style" to "max-width: 200px"))
        pad.onEndDraw { pad.fetchContent { image.setAttributeRaw("src", it.base64Content) } }
    }
}

typealias SketchPadPreview = SignPadPreview
