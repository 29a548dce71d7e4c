// Stand-in for Kweb's observable value (kweb.state.KVar), written from this project's calls.
package kweb.state

import java.util.concurrent.CopyOnWriteArrayList

class KVar<T>(initialValue: T) {
    private val listeners = CopyOnWriteArrayList<(T, T) -> Unit>()

    var value = initialValue
        set(new) {
            val old = field
            field = new
            if (old != new) listeners.forEach { it(old, new) }
        }

    fun addListener(listener: (old: T, new: T) -> Unit) = listeners.add(listener)
}
