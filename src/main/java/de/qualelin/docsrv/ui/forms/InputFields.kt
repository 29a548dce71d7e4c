/*
 * Renderers for workflow inputs, each a function object called with the ElementCreator it draws
 * into. SignField draws the translated label and description, and most other fields call it before
 * adding their control. Number and e-mail fields reuse WorkflowInputField and only change the
 * type. File and checkbox fields turn browser events into result values, writing into the current
 * WorkflowInputResult object in place.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.*
import de.qualelin.docsrv.model.*
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.lib.toSha1HexString
import kweb.*
import kweb.state.KVar

// The input's translated name and description.
class SignField(private val input: WorkflowInput) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        val language = render.browser.getSessionLanguage()
        render.label().text(input.nameTranslations.getForLocale(language, input.name) ?: "")
        render.span().text(input.descriptionTranslations.getForLocale(language, input.description) ?: "")
    }
}

typealias SketchField = SignField

class IntegerInputField(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(render: ElementCreator<DivElement>) =
        WorkflowInputField(input, result)(render).apply { this.input.setAttributeRaw("type", "number") }
}

class ReceiptMailField(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(render: ElementCreator<DivElement>) =
        WorkflowInputField(input, result)(render).apply { this.input.setAttributeRaw("type", "email") }
}

class ReceiptMailValidation(private val current: KVar<WorkflowInputResult>, private val render: ElementCreator<*>) : () -> String? {
    override fun invoke() = if (current.value.value?.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) == true) null
        else render.i18n("ui.forms.documentForms.receiptMail.invalid", "Bitte geben Sie eine gültige E-Mail-Adresse an.")
}

class SelectInputField(private val input: WorkflowInput, private val current: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        SignField(input)(render)
        val select = render.select()
        // An empty option leads the choices, so nothing starts chosen; null choices give only that
        // option.
        select.new { (listOf("") + input.options?.choices.orEmpty()).forEach { element("option", mapOf("value" to it)).text(it) } }
        // Binds the select to the result's value, shown as "" while null. A choice is written into
        // the result object in place.
        select.value = current.propertyOrDefault(WorkflowInputResult::value, "")
    }
}

class CheckboxField(private val input: WorkflowInput, private val checkedState: KVar<Boolean>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        // The change event reports "true" or "false". Only checkedState is set here; the result
        // follows only through a listener on it, such as CheckboxListener.
        render.input(InputType.checkbox).on("event.target.checked").change { checkedState.value = it == "true" }
        SignField(input)(render)
    }
}

class CheckboxListener(private val current: KVar<WorkflowInputResult>) : (Boolean, Boolean) -> Unit {
    override fun invoke(old: Boolean, new: Boolean) {
        // Stores "true" or "false" in the current result object in place; the old value is not
        // used.
        current.value.value = new.toString()
    }
}

/**
 * Reads only the first chosen file and answers its name, a newline and its data URL.
 */
private const val READ_FILE = "new Promise(done => { const file = event.target.files[0], reader = new FileReader(); " +
    "reader.onload = () => done(file.name + '\\n' + reader.result); reader.readAsDataURL(file) })"

class FileInputField(
    private val input: WorkflowInput,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val current: KVar<WorkflowInputResult>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(render: ElementCreator<DivElement>) {
        SignField(input)(render)
        render.input(InputType.file).on(READ_FILE).change { chosen ->
            val (name, dataUrl) = chosen!!.split('\n', limit = 2)
            val (contentType, content) = dataUrl.fromDataUrl()
            // The id is the SHA-1 hex of the base64 text, so identical contents share one id.
            val file = FileData(content.toSha1HexString(), name, contentType, content)
            // Every chosen file is queued for saving, even one that a later choice replaces;
            // fileObj and the result hold only the latest.
            filesToAdd += file
            fileObj.value = file
            current.value.value = name
        }
    }
}
