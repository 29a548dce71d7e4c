/*
 * Collects validations and submit actions from a form's inputs. submit runs every validation each
 * time, then runs the actions in the order they were added, but only if no message came back.
 */
package de.qualelin.docsrv.ui

class FormControl {
    private val validations = mutableListOf<() -> String?>()
    private val submitActions = mutableListOf<() -> Unit>()

    fun withSubmitAction(action: () -> Unit) = apply { submitActions += action }

    // A validation answers null when it passes, else the message to show.
    fun withValidation(validation: () -> String?) = apply { validations += validation }

    // Runs the submit actions only when every validation passes; answers the failures' messages.
    fun submit() = validations.mapNotNull { it() }.also { if (it.isEmpty()) submitActions.forEach { action -> action() } }
}
