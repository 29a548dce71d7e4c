/*
 * Renders one workflow input as a label, a description text and a form input bound to the input's
 * result value.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

class WorkflowInputField(
    private val input: WorkflowInput,
    private val result: KVar<WorkflowInputResult>,
) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(render: ElementCreator<DivElement>): BasicFormInput {
        // The translation for the session language is used when available, falling back to
        // input.name, and to an empty string if the lookup yields null.
        render.label().text(
            input.nameTranslations.getForLocale(render.browser.getSessionLanguage(), input.name) ?: ""
        )
        render.span().text(
            input.descriptionTranslations.getForLocale(render.browser.getSessionLanguage(), input.description) ?: ""
        )
        // The field is bound to the result's value property, with an empty string as the default.
        return render.formInput(
            null,
            "",
            true,
            result.propertyOrDefault(WorkflowInputResult::value, "")
        )
    }
}
