/*
 * Copies the sketch pad's current image into signFile when invoked, without merging any
 * background.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.lib.toSha1HexString
import kweb.logger
import kweb.state.KVar

class SketchFetch(
    private val sketchPad: SignatureElement,
    private val signFile: KVar<FileData>,
) : () -> Unit {
    override fun invoke() {
        sketchPad.fetchContent { padData ->
            val typeAndData = padData.base64Content.removePrefix("data:")
            val (contentType, data) = typeAndData.split(";base64,")
            with(signFile.value) {
                // Unlike the signature path, the id is the SHA-1 hex of the raw base64 data, so
                // identical sketches get the same id.
                _id = toSha1HexString(data)
                base64Content = data
                this.contentType = contentType
                name = "sketch.png"
            }
            logger.info("Sketch pre-processed and ready for positioning")
        }
    }
}
