/*
 * Starts the web server and builds, for the document id taken from the path, the signing page. The
 * page has a role select, a form that is redrawn for each chosen role, and a preview that is
 * redrawn whenever the stored file is reloaded. Submitting writes the role's results and the
 * collected files to MongoDB, then reloads the preview.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.*
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.forms.*
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kweb.*
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.litote.kmongo.*

fun main() {
    // The port comes from the system property docsrv.port, 8080 by default; a value that is not a
    // number throws at start.
    Kweb(port = System.getProperty("docsrv.port", "8080").toInt()) {
        // Every path gets this page. "/sign/demo" gives the id "demo"; a path without the prefix
        // is looked up unchanged.
        doc.body { div(fomantic.ui.form).new { signPage(URI(browser.url).path.removePrefix("/sign/")) } }
    }
}

fun ElementCreator<Element>.signPage(documentId: String) {
    val doc = db().documents.findOneById(documentId)
    // An unknown id shows only a notice; no form or preview is drawn.
    if (doc == null) {
        p().i18nText("ui.sign.unknownDocument", "Dieses Dokument gibt es nicht.")
        return
    }
    h4(fomantic.ui.header).text(doc.name ?: "")

    val role = KVar<WorkflowAction?>(null)
    select().apply {
        new {
            element("option", mapOf("value" to "")).i18nText("ui.sign.chooseRole", "Rolle wählen")
            // Option values are workflow indexes, so the page reports the chosen index rather than
            // the role name.
            doc.workflow?.forEachIndexed { i, action ->
                element("option", mapOf("value" to i)).text(action.roleTranslations.getForLocale(browser.getSessionLanguage(), action.role) ?: "")
            }
        }
        // Choosing "1" sets role to workflow[1]. The empty first option, or anything that is not a
        // number, becomes index -1, and getOrNull turns that into null.
        value = KVar("").apply { addListener { _, new -> role.value = doc.workflow?.getOrNull(new.toIntOrNull() ?: -1) } }
    }

    // These live outside the render, so a chosen file or signature survives a change of role.
    val fileObj = KVar(FileData())
    val signFile = KVar(FileData())
    val preview = KVar<Pair<FileData, String>?>(null)
    // Clears the preview first, then loads the file stored under the document's own id in the
    // background; the preview is null when there is none.
    val preparePreview = {
        preview.value = null
        documentFormsScope.launch {
            preview.value = db().files.findOneById(documentId)?.let { it to "data:${it.contentType};base64,${it.base64Content}" }
        }
    }

    // Each role change builds a fresh FormControl and a fresh file list, so the validations,
    // submit actions and queued files of the earlier role are dropped.
    render(role) { selectedRole ->
        val formCtrl = FormControl()
        // The renderer fills this Ref; it is read only when the form is submitted.
        val results = Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>()
        val filesToAdd = mutableListOf<FileData>()
        SignWorkflowInputsRenderer(results, formCtrl, fileObj, filesToAdd, doc, signFile)(this, selectedRole)
        // With no role the renderer still draws, but no submit action or button is added.
        if (selectedRole == null) return@render
        val failures = div()
        formCtrl.withSubmitAction {
            val stored = results.element.orEmpty().map { it.value }
            // Replaces only this role's entry in the results map, keyed by the role name. A role
            // without a name uses the empty key.
            db().documents.updateOneById(documentId, setValue(Document::results.keyProjection(selectedRole.role ?: ""), stored))
            // The signature file is saved only once it holds content.
            if (signFile.value.base64Content != null) db().files.save(signFile.value)
            filesToAdd.forEach { db().files.save(it) }
            preparePreview()
        }
        button(fomantic.ui.primary.button).i18nText("ui.sign.submit", "Absenden").on.click {
            // Shows the failing validations' messages joined by spaces. A successful submit gives
            // an empty list and so clears the text.
            failures.text(formCtrl.submit().joinToString(" "))
        }
    }
    // Registered before the first load, so that the listener already exists when the background
    // load sets the value.
    render(preview, SignPreview(role, signFile))
    preparePreview()
}
