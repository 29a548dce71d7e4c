/*
 * The MongoDB records the app reads and writes. A document holds a workflow of role actions, each
 * with typed inputs, and its results as lists of name-value pairs keyed by role name. Files keep
 * their content as base64 text.
 */
package de.qualelin.docsrv.model

data class Document(
    val _id: String? = null,
    val name: String? = null,
    val workflow: List<WorkflowAction>? = null,
    val results: Map<String, List<WorkflowInputResult>>? = null,
)

/**
 * Mutable. The file inputs set _id to the SHA-1 hex of the base64 content, so saving the same
 * content again replaces the earlier record rather than adding one.
 */
data class FileData(var _id: String? = null, var name: String? = null, var contentType: String? = null, var base64Content: String? = null)

data class WorkflowAction(val role: String? = null, val roleTranslations: Map<String, String>? = null, val inputs: List<WorkflowInput>? = null)

data class WorkflowInput(
    val name: String? = null,
    val description: String? = null,
    val nameTranslations: Map<String, String>? = null,
    val descriptionTranslations: Map<String, String>? = null,
    val kind: WorkflowInputKind? = null,
    val options: WorkflowInputOptions? = null,
)

data class WorkflowInputOptions(val signInputOptions: SignInputOptions? = null, val choices: List<String>? = null)

data class SignInputOptions(val backgroundImage: String? = null)

enum class WorkflowInputKind { TextInput, Hyperlink, SelectFromList, ReceiptMail, Checkbox, FileInput, Sign, SketchField, IntegerInput }

data class WorkflowInputResult(val name: String?, var value: String? = null)

data class Config(val design: Design? = null)

data class Design(val signatureBackground: String? = null)
