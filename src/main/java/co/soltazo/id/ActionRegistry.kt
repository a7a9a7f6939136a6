/*
 * Keeps a concurrent map from action type to handler sets; on registers and returns an unsubscribe
 * function, and run dispatches to the handlers one by one.
 */
package co.soltazo.id

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/** Routes an action to the handlers registered for its type. */
internal class ActionRegistry {
    private val handlers = ConcurrentHashMap<String, CopyOnWriteArraySet<ActionHandler>>()

    fun on(type: String, handler: ActionHandler): () -> Unit {
        // Sets left empty by unsubscribing stay in the map, so has and supported filter them out.
        val set = handlers.getOrPut(type) { CopyOnWriteArraySet() }
        set.add(handler)
        return { set.remove(handler) }
    }

    fun has(type: String): Boolean = handlers[type]?.isNotEmpty() == true

    fun supported(): List<String> =
        handlers.filterValues { it.isNotEmpty() }.keys.sorted()

    suspend fun run(action: SoltazoAction): Boolean {
        val set = handlers[action.type] ?: return false
        if (set.isEmpty()) return false
        // A handler that throws stops the rest and propagates out of run.
        set.forEach { it.handle(action) }
        return true
    }
}
