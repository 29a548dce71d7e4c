/*
 * Draws the document image with the signature or sketch laid over it in an absolutely placed box
 * the user can drag. Also holds the coroutine scope used for background loads.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import kotlinx.coroutines.*
import kweb.*

val documentFormsScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

// Moves the element with the pointer while it is held down.
private const val DRAG = "event.preventDefault(); const d = this, x = event.clientX - d.offsetLeft, y = event.clientY - d.offsetTop; " +
    "onpointermove = e => { d.style.left = e.clientX - x + 'px'; d.style.top = e.clientY - y + 'px' }; onpointerup = () => onpointermove = null"

/**
 * The same drawing as a sketch, but with roleName passed so it shows under the image.
 */
fun drawSignElement(render: ElementCreator<Element>, latestFile: FileData, signFile: FileData, roleName: String, imgUrl: String) =
    drawSketchElement(render, latestFile, signFile, imgUrl, roleName)

// The document image, and over it the signature or sketch (with the role name under a signature) to drag into place.
fun drawSketchElement(render: ElementCreator<Element>, latestFile: FileData, signFile: FileData, imgUrl: String, roleName: String? = null) {
    render.p().new(SignPositionText)
    render.div(mapOf("style" to "position: relative; display: inline-block; border: 1px solid #ccc")).new {
        element("img", mapOf("src" to imgUrl, "alt" to (latestFile.name ?: ""), "style" to "display: block; max-width: 100%"))
        // Without signature content, only the document image is drawn.
        signFile.base64Content?.let { content ->
            div(mapOf("style" to "position: absolute; left: 1em; top: 1em; cursor: move; text-align: center", "onpointerdown" to DRAG)).new {
                // draggable false stops the browser's own image drag from taking over the pointer
                // events.
                element("img", mapOf("src" to "data:${signFile.contentType};base64,$content", "draggable" to "false", "style" to "width: 200px"))
                roleName?.let { p().text(it) }
            }
        }
    }
}
