/*
 * Renders one workflow input as a label with its name, a span with its description and a form
 * input bound to the value of the result KVar, and returns that input to the caller.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class DocumentInputFormBuilder(
    private val input: WorkflowInput,
    private val result: KVar<WorkflowInputResult>
) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        // A null name or description renders as empty text.
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")

        return creator.formInput(null, "", true, result.propertyOrDefault(WorkflowInputResult::value, ""))
    }
}
