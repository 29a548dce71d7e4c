/*
 * Draws an optional label and a text input whose value is bound both ways to a KVar. It returns
 * the input element so callers can change its type or attributes afterwards.
 */
package de.qualelin.docsrv.ui

import kweb.*
import kweb.state.KVar

class BasicFormInput(val input: ValueElement)

fun ElementCreator<*>.formInput(label: String?, placeholder: String, required: Boolean, value: KVar<String>): BasicFormInput {
    label?.let { label().text(it) }
    val input = input(attributes = mapOf("placeholder" to placeholder))
    if (required) input.setAttributeRaw("required", "required")
    input.value = value
    return BasicFormInput(input)
}
