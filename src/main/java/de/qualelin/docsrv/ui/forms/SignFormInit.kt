/*
 * Sets up a signing form: it loads the stored file whose id matches the document into fileObj,
 * registers a submit action tied to signFile, and launches a coroutine that hooks the signature
 * pad. Each finished stroke fetches the pad's content and passes it, with creator and signFile, to
 * SignatureDataHandler.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.logger
import kweb.state.KVar
import org.litote.kmongo.findOneById

class SignFormInit(private val doc: Document, private val fileObj : KVar<FileData>, private val formCtrl: FormControl, private val signFile : KVar<FileData>, private val  sigPad : SignatureElement) : (ElementCreator<DivElement>) -> Job {
    override fun invoke(creator: ElementCreator<DivElement>): Job {
        // If the document has no id, or no stored file matches that id, fileObj keeps its earlier
        // fields.
        doc._id?.let {
            val fd = creator.db().files.findOneById(it)
            fd?.let{
                fileObj.value._id = fd._id
                fileObj.value.name = fd.name
                fileObj.value.contentType = fd.contentType
                fileObj.value.base64Content = fd.base64Content
            }
        }

        formCtrl.withSubmitAction(SubmitActionLogger(signFile))
        return documentFormsScope.launch {
            delay(100)  // short pause before attaching the draw handler
            sigPad.onEndDraw {
                logger.info("Finished drawing")
                sigPad.fetchContent(SignatureDataHandler(creator, signFile))
            }
        }
    }
}
