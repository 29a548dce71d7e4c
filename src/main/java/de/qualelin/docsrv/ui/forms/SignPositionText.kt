/*
 * Adds a span to a paragraph holding the hint to position the signature, built from a translation
 * key and a German text.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.PElement
import kweb.span

object SignPositionText : (ElementCreator<PElement>) -> Element {
    override fun invoke(creator: ElementCreator<PElement>) = creator.span().i18nText("ui.modals.signDocumentModal.inserSignature.information", "Positionieren Sie die Unterschrift an der gewünschten Position")
}
