/*
 * Turns a finished signature-pad drawing into signFile: it splits the data URL, merges the image
 * with the configured signature background and stores the result with an id.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.SignaturePadData
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.logger
import kweb.state.KVar
import unnamed.mergeSignatureWithBackgroundImage

class SignatureDataHandler(
    val creator: ElementCreator<DivElement>,
    private val signFile: KVar<FileData>
) : (SignaturePadData) -> Unit {
    override fun invoke(padData: SignaturePadData) {
        val (type, data) = padData.base64Content.fromDataUrl()
        // Only signed-in users get the configured background; otherwise null is passed to the
        // merge.
        val sigBg = if (creator.browser.authenticatedUser != null) {
            creator.db().currentConfig.design?.signatureBackground
        } else null

        val processedSignature = mergeSignatureWithBackgroundImage(sigBg, data)

        // The id is the SHA-1 hex of the merged content, and the existing FileData is changed in
        // place rather than replaced.
        signFile.value._id = processedSignature.toSha1HexString()
        signFile.value.base64Content = processedSignature
        signFile.value.contentType = type
        signFile.value.name = "signature.png"

        logger.info("Fetched and pre-processed signature: ready for positioning")
    }
}
