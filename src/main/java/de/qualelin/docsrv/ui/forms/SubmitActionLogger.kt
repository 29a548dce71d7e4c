/*
 * On submit, logs whether signFile already holds content, without changing anything.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import kweb.logger
import kweb.state.KVar

class SubmitActionLogger(private val signFile: KVar<FileData>) : () -> Unit {
    override fun invoke() {
        logger.info("Handling submit action. signFile ready? " + (signFile.value.base64Content != null))
    }
}
