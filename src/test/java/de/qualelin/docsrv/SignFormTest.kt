/*
 * Drives the sign form without a browser. Each test page is a WebBrowser that records the
 * JavaScript sent to it, and the answers the page would give are fed back through receive. The
 * database is an in-memory MongoDB loaded with example data, which the tests rely on: the document
 * "demo", its stored file and its roles. Helpers find element ids in the recorded c(...) calls and
 * callback ids in the recorded send(...) calls.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.*
import de.qualelin.docsrv.model.WorkflowInputKind.*
import de.qualelin.docsrv.ui.*
import de.qualelin.docsrv.ui.forms.*
import de.qualelin.lib.toSha1HexString
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kweb.*
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import standin.startMongoStandIn

private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

class SignFormTest {
    companion object {
        /**
         * Runs before any test touches Database, which reads docsrv.mongo only on first use. Port
         * 0 takes any free port.
         */
        init { System.setProperty("docsrv.mongo", startMongoStandIn(0)) }
    }

    // The page's side: what the server sent, and the answers that the page would give.
    private val sent = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Defaults to English and to a URL with a user parameter, so the page counts as signed in.
     * "K0" is the body id the page script appends to.
     */
    private fun page(language: String = "en", url: String = "/sign/demo?user=erika") = ElementCreator(DivElement(WebBrowser(url, language) { sent += it }, "K0"))
    private val page = page()
    /**
     * Finds the nth created element with that tag whose attributes text contains with; id("input",
     * "text", 1) is the second text input. [^}]* keeps the match inside one attributes object.
     */
    private fun id(tag: String, with: String = "", n: Int = 0) =
        Regex("""c\("\w+", "$tag", "([\w-]+)", \{[^}]*$with""").findAll(sent.joinToString()).elementAt(n).groupValues[1]
    /**
     * Takes the callback id from the last sent script that contains js, then delivers
     * "<id>:<value>", or just "<id>" for null, as the page's send would.
     */
    private fun answer(js: String, value: String?, to: ElementCreator<*> = page) =
        to.browser.receive(Regex("""send\((\d+)""").find(sent.last { js in it })!!.groupValues[1] + (value?.let { ":$it" } ?: ""))
    /**
     * Matches the exact addEventListener text written by OnReceiver; when an element has several
     * listeners for the same event, the last one answers.
     */
    private fun fire(id: String, event: String, value: String?) = answer("E(\"$id\").addEventListener(\"$event\"", value)
    /**
     * Every input gets the choices a and b.
     */
    private fun render(vararg kinds: WorkflowInputKind, form: FormControl = FormControl(), fileObj: KVar<FileData> = KVar(FileData()), files: MutableList<FileData> = mutableListOf()) =
        Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>().also {
            val inputs = kinds.map { k -> WorkflowInput(kind = k, options = WorkflowInputOptions(choices = listOf("a", "b"))) }
            // The list holds the result objects read once, so the assertions see only writes made
            // into those objects in place.
            SignWorkflowInputsRenderer(it, form, fileObj, files, Document(), KVar(FileData()))(page, WorkflowAction(inputs = inputs))
        }.element!!.map { it.value }

    @Test
    fun `each input kind writes into its result`() {
        val fileObj = KVar(FileData())
        val files = mutableListOf<FileData>()
        val results = render(TextInput, IntegerInput, Hyperlink, SelectFromList, Checkbox, FileInput, fileObj = fileObj, files = files)
        fire(id("input", "text"), "input", "Erika")
        // The integer field is found as the second text input, because its number type is set only
        // after the input is created.
        fire(id("input", "text", 1), "input", "3")
        // Feeds the hyperlink's hidden input, as the QR scan script would.
        fire(id("input", "hidden"), "input", "https://qr")
        fire(id("select"), "input", "b")
        fire(id("input", "checkbox"), "change", "true")
        fire(id("input", "file"), "change", "a.txt\ndata:text/plain;base64,aGk=")
        assertEquals(listOf("Erika", "3", "https://qr", "b", "true", "a.txt"), results.map { it.value })
        // The id is the SHA-1 of the base64 text "aGk=" itself, not of the decoded bytes.
        assertEquals(listOf(FileData("aGk=".toSha1HexString(), "a.txt", "text/plain", "aGk=")), files)
        assertSame(files[0], fileObj.value)
    }

    @Test
    fun `an invalid receipt e-mail blocks the submit actions`() {
        var submitted = false
        val form = FormControl().withSubmitAction { submitted = true }
        render(ReceiptMail, form = form)
        fire(id("input", "text"), "input", "erika@")
        // The English message comes back because the page language defaults to en.
        assertEquals(listOf("Please enter a valid e-mail address."), form.submit())
        assertFalse(submitted)
        fire(id("input", "text"), "input", "erika@example.org")
        // A valid address leaves no failures, so the submit action runs.
        assertEquals(listOf<String>(), form.submit())
        assertTrue(submitted)
    }

    @Test
    fun `texts come in the session language, else the German default`() {
        assertEquals("Submit", page.i18n("ui.sign.submit", "Absenden"))
        // With no fr text for this key, the German default is returned.
        assertEquals("Absenden", page("fr").i18n("ui.sign.submit", "Absenden"))
    }

    @Test
    fun `the stored file is copied into fileObj, and a signature becomes signFile, merged only for a signed-in user`() {
        // Runs once signed in (the default URL has a user parameter) and once without.
        for (render in listOf(page, page(url = "/sign/demo"))) {
            val fileObj = KVar(FileData())
            val signFile = KVar(FileData())
            // join waits for the job SignFormInit returns, so fileObj is filled before it is
            // checked.
            runBlocking { SignFormInit(Document("demo"), fileObj, FormControl(), signFile, render.inputSignatureElement(null, "#000"))(render).join() }
            assertEquals("lieferschein.png", fileObj.value.name)
            // First the pad's endStroke callback, then the toDataURL result, in the order the page
            // would send them.
            answer("endStroke", null, render)
            answer("toDataURL", "data:image/png;base64,$PNG", render)
            // Only the signed-in page ends up with content different from PNG, that is merged;
            // without sign-in it stays PNG.
            assertEquals(render == page, signFile.value.base64Content != PNG)
            assertEquals(signFile.value.base64Content!!.toSha1HexString(), signFile.value._id)
        }
    }

    @Test
    fun `a sketch becomes sketch png without a merge`() {
        val signFile = KVar(FileData())
        // The fetch is requested at once, so the next toDataURL answer completes it.
        SketchFetch(page.inputSignatureElement(null, "#444"), signFile)()
        answer("toDataURL", "data:image/png;base64,$PNG")
        assertEquals(FileData(PNG.toSha1HexString(), "sketch.png", "image/png", PNG), signFile.value)
    }

    @Test
    fun `the preview shows the loading text, then the sketch, or the signature with the role name`() {
        val role = KVar<WorkflowAction?>(WorkflowAction("Fahrer", mapOf("en" to "Driver"), listOf(WorkflowInput(kind = SketchField))))
        val preview = SignPreview(role, KVar(FileData(base64Content = PNG)))
        // The preview is called directly with each state, null first, rather than through a KVar.
        preview(page, null)
        assertTrue(sent.any { "Preparing preview..." in it })
        preview(page, FileData() to "data:,")
        assertFalse(sent.any { "Driver" in it })
        // The role's translated name "Driver" appears only once its input kind is Sign.
        role.value = role.value!!.copy(inputs = listOf(WorkflowInput(kind = Sign)))
        preview(page, FileData() to "data:,")
        assertTrue(sent.any { "Driver" in it })
    }

    @Test
    fun `the start stores the results and files on submit`() {
        // Uses the document "demo" from the example data; the option value "0" picks its first
        // workflow action.
        page.signPage("demo")
        fire(id("select"), "input", "0")
        fire(id("input", "text"), "input", "Erika")
        fire(id("input", "text", 2), "input", "erika@example.org")
        fire(id("input", "file"), "change", "a.txt\ndata:text/plain;base64,aGk=")
        // Clicks the primary button, which submits the form and, when every validation passes,
        // stores results and files.
        fire(id("button", "primary"), "click", null)
        // Reads the stored results back straight from the database under the role name key.
        assertEquals("Erika", Database.documents.findOneById("demo")!!.results!!["Empfänger"]!![1].value)
        assertEquals("a.txt", Database.files.findOneById("aGk=".toSha1HexString())!!.name)
    }
}
