package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.p
import kweb.plugins.fomanticUI.fomantic

/**
 * Loading indicator rendered while the preview is not yet available.
 * Shows a fomantic-ui active loader and a status text.
 */
object LoadingPreview : (ElementCreator<DivElement>) -> Element {
    /**
     * The loader div is added first so it renders above the status text; only the paragraph is
     * returned to the caller.
     */
    override fun invoke(render: ElementCreator<DivElement>): Element {
        render.div(fomantic.ui.active.inline.loader)
        return render.p().i18nText("ui.modals.signDocumentModal.preparingPreview", "Vorschau wird vorbereitet...")
    }
}
