/*
 * Prepares a document for signing. It loads the stored file matching the document id into fileObj,
 * attaches a submit action that only logs, then launches a coroutine that hooks the signature
 * pad's end-of-draw event. Each finished drawing fetches the pad image, merges it with an optional
 * background and writes the result into signFile.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.logger
import kweb.state.KVar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.litote.kmongo.findOneById
import unnamed.mergeSignatureWithBackgroundImage

class SignSubmitField(
    private val doc: Document,
    private val fileObj: KVar<FileData>,
    private val formCtrl: FormControl,
    private val signFile: KVar<FileData>,
    private val sigPad: SignatureElement,
) : (ElementCreator<DivElement>) -> Job {
    override fun invoke(render: ElementCreator<DivElement>): Job {
        // Populate the file data for submission from the stored file with the document's id
        val fd = doc._id?.let { db(render).files.findOneById(it) }
        // If the document has no id or no stored file matches, fileObj keeps its previous
        // contents.
        if (fd != null) {
            with(fileObj.value) {
                _id = fd._id
                name = fd.name
                contentType = fd.contentType
                base64Content = fd.base64Content
            }
        }

        formCtrl.withSubmitAction {
            logger.info("Handling submit action. signFile ready? ${signFile.value.base64Content != null}")
        }

        // The returned Job lets the caller cancel the pending handler registration, including
        // during the delay.
        return documentFormsScope.launch {
            delay(100) // Wait briefly before registering the end-of-draw handler
            sigPad.onEndDraw {
                logger.info("Finished drawing")
                sigPad.fetchContent { padData ->
                    val typeAndData = padData.base64Content.removePrefix("data:")
                    // For "data:image/png;base64,AAAA" this gives contentType "image/png" and data
                    // "AAAA". Input without ";base64," splits into one part, and the destructuring
                    // throws.
                    val (contentType, data) = typeAndData.split(";base64,")

                    // The background is only looked up for an authenticated user; otherwise null
                    // is passed to the merge.
                    val background = render.browser.getAuthenticatedUser()?.let {
                        db(render).currentConfig.design?.signatureBackground
                    }

                    val mergedBase64 = mergeSignatureWithBackgroundImage(background, data)
                    with(signFile.value) {
                        _id = toSha1HexString(mergedBase64)
                        base64Content = mergedBase64
                        this.contentType = contentType
                        name = "signature.png"
                    }
                    logger.info("Signature file pre-processed and ready for positioning")
                }
            }
        }
    }
}
