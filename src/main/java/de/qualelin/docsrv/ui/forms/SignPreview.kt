/*
 * Renders the signing preview area. While data is null it shows a centered loading indicator;
 * otherwise it chooses between a sketch view and a signature view based on the kind of the role's
 * first workflow input. The current signFile value is passed through to whichever drawing function
 * is chosen.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.getSessionLanguage
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.state.KVar

class SignPreview(
    private val role: KVar<WorkflowAction?>,
    private val signFile: KVar<FileData>,
) : (ElementCreator<Element>, Pair<FileData, String>?) -> Unit {
    override fun invoke(render: ElementCreator<Element>, data: Pair<FileData, String>?) {
        if (data == null) {
            render.div().apply { setAttributeRaw("style", "display: flex; flex-direction: column; align-items: center; justify-content: center; padding: 4em 0; gap: 1.5em;") }.new(LoadingPreview)
        } else {
            val (latestFile, imgUrl) = data
            // Only the first input decides. A null role or an empty input list gives null, which
            // falls to the signature branch.
            val inputKind = role.value?.inputs?.firstOrNull()?.kind
            if (inputKind == WorkflowInputKind.SketchField) {
                drawSketchElement(render, latestFile, signFile.value, imgUrl)
            } else {
                val roleTranslations = role.value?.roleTranslations
                val locale = render.browser.getSessionLanguage()
                val roleName = roleTranslations.getForLocale(locale, role.value?.role) ?: ""
                drawSignElement(render, latestFile, signFile.value, roleName, imgUrl)
            }
        }
    }
}
