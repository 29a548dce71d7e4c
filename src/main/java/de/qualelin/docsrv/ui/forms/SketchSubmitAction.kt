/*
 * Submit action for sketch inputs that only logs whether signFile already holds base64 content.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import kweb.logger
import kweb.state.KVar

class SketchSubmitAction(
    private val signFile: KVar<FileData>,
) : () -> Unit {
    override fun invoke() {
        logger.info("SketchField submit action. signFile ready? ${signFile.value.base64Content != null}")
    }
}
