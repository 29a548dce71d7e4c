// Stand-in for Kweb's fomantic-ui plugin: each step adds a class to a `class` attribute.
package kweb.plugins.fomanticUI

val fomantic = FomanticClasses("")

class FomanticClasses(classes: String) : Map<String, Any> by mapOf("class" to classes.trim()) {
    // Only these twelve class names can be chained here, whereas Kweb's plugin offers many more
    // Fomantic UI classes.
    private val next = { c: String -> FomanticClasses("$classes $c") }
    val ui get() = next("ui")
    val active get() = next("active")
    val inline get() = next("inline")
    val loader get() = next("loader")
    val header get() = next("header")
    val divider get() = next("divider")
    val horizontal get() = next("horizontal")
    val field get() = next("field")
    val button get() = next("button")
    val primary get() = next("primary")
    val modal get() = next("modal")
    val form get() = next("form")
}
