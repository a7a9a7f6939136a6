/*
 * Suspending callback that ActionRegistry invokes for actions of its registered type.
 */
package co.soltazo.id

interface ActionHandler {
    suspend fun handle(action: SoltazoAction)
}
