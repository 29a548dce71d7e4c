/*
 * Builds the extra-data section of the sign dialog for the chosen workflow action, creating one
 * result KVar per declared input and a matching field for that input's kind. The list of those
 * KVars is published through workflowResults, so code outside the renderer can read the entered
 * values. Receipt-mail, sign and sketch inputs also hook into the shared FormControl for
 * validation, initialisation or submit handling, and the sign and sketch pads work with the shared
 * signFile. A fixed-height spacer div ends the section in every case.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.inputSignatureElement
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SignWorkflowInputsRenderer(
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val formCtrl: FormControl,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val doc: Document,
    private val signFile: KVar<FileData>
) : (ElementCreator<Element>, WorkflowAction?) -> Unit {
    override fun invoke(render: ElementCreator<Element>, selectedRole: WorkflowAction?) {
        // With no selected action, only the spacer is rendered and workflowResults keeps its
        // previous value.
        if (selectedRole != null) {
            render.h4(fomantic.ui.header.divider.horizontal)
                .i18nText("ui.modals.signDocumentModal.additionalData", "Zusatzdaten")


            // The list keeps the order of the action's inputs and holds an entry even for kinds
            // that the when below ignores; if the action has null inputs, null is stored.
            workflowResults.element = selectedRole.inputs?.map {
                val current = KVar(WorkflowInputResult(it.name))

                when (it.kind) {
                    WorkflowInputKind.TextInput -> {
                        render.div(fomantic.ui.field).new(WorkflowInputField(it, current))
                    }
                    WorkflowInputKind.Hyperlink -> {
                        val backingValue = current.propertyOrDefault(WorkflowInputResult::value, "")

                        // The random suffix gives each field its own id, e.g. hl_4711 for the
                        // field and hl_4711-qr for the hidden input.
                        val qrInputId = "hl_" + Random.nextInt(Int.MAX_VALUE)
                        val scanQrTitle = render.i18n("ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                        val closeLabel = render.i18n("ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                        // The hidden input and the HyperlinkField get the same backingValue taken
                        // from current.
                        render.input(type = InputType.hidden, attributes = mapOf("id" to "$qrInputId-qr")).value = backingValue
                        render.div(fomantic.ui.field).new(HyperlinkField(it, backingValue, scanQrTitle, qrInputId, closeLabel))
                    }
                    WorkflowInputKind.SelectFromList -> {
                        render.div(fomantic.ui.field).new(SelectInputField(it, current))
                    }
                    WorkflowInputKind.ReceiptMail -> {
                        render.div(fomantic.ui.field).new(ReceiptMailField(it, current))
                        formCtrl.withValidation(ReceiptMailValidation(current, render))

                    }
                    WorkflowInputKind.Checkbox -> {
                        // The checkbox edits a separate Boolean KVar, and its changes reach
                        // current only through CheckboxListener.
                        val checkedState = KVar(false)
                        checkedState.addListener(CheckboxListener(current))

                        render.div(fomantic.ui.field).new(CheckboxField(it, checkedState))
                    }
                    WorkflowInputKind.FileInput -> {
                        render.div(fomantic.ui.field).new(FileInputField(it, fileObj, filesToAdd, current))
                    }
                    WorkflowInputKind.Sign -> {
                        render.div(fomantic.ui.field).new(SignField(it))

                        // The pad handle is passed both to the preview and to SignFormInit, which
                        // also receives signFile and formCtrl.
                        val newSignPad = render.inputSignatureElement(it.options?.signInputOptions?.backgroundImage, "#001a4d")

                        render.div(fomantic.ui.field).new(SignPadPreview(newSignPad))

                        render.div(fomantic.ui.field).new(SignFormInit(doc, fileObj, formCtrl, signFile, newSignPad))
                    }
                    WorkflowInputKind.SketchField -> {
                        render.div(fomantic.ui.field).new(SketchField(it))

                        val newSketchPad = render.inputSignatureElement(it.options?.signInputOptions?.backgroundImage, "#444444")

                        render.div(fomantic.ui.field).new(SketchPadPreview(newSketchPad))

                        render.div(fomantic.ui.field).new {
                            // This is registered each time this input is rendered and uses the
                            // same signFile that SignFormInit receives.
                            formCtrl.withSubmitAction(SketchSubmitAction(signFile))


                            // The end-draw handler is attached in a coroutine after a 100 ms
                            // delay, not during rendering.
                            documentFormsScope.launch {
                                delay(100)
                                newSketchPad.onEndDraw(SketchFetch(newSketchPad, signFile))
                            }
                        }
                    }
                    WorkflowInputKind.IntegerInput -> {
                        render.div(fomantic.ui.field).new(IntegerInputField(it, current))
                    }
                    else -> {

                    }
                }

                current
            }
        }

        render.div(attributes = mapOf("style" to "height: 4rem;"))
    }
}
