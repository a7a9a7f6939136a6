/*
 * Exceptions from the action are not caught here.
 */
package co.soltazo.id.compose

/** Runs the action of [prompt]. */
internal suspend fun runPrompt(prompt: Prompt) {
    prompt.action()
}
