package co.soltazo.id.compose

/** A prompt shown to the user: its text, the button label and the action the button runs. */
class Prompt(
    val body: String,
    val label: String,
    val action: suspend () -> Unit,
)
