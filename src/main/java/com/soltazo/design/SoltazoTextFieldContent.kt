/*
 * Renders a labeled outlined text field inside a column as a label line, the input, and then
 * either an error caption or a description caption. Whether error is non-null decides the error
 * semantics, the error styling, the trailing warning icon and the caption shown below. The field
 * keeps no state of its own: the caller supplies value and applies each edit passed to
 * onValueChange.
 */
package com.soltazo.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

@Composable
internal fun ColumnScope.SoltazoTextFieldContent(
    label: String,
    required: Boolean,
    error: String?,
    passwordField: Boolean,
    multiline: Boolean,
    placeholder: String?,
    icon: SoltazoIconName?,
    keyboardType: KeyboardType,
    passwordVisible: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    description: String?,
) {
    // The required marker is appended to the visible label, so "Email" with required set to true
    // shows as "Email *".
    SoltazoText("$label${if (required) " *" else ""}", style = SoltazoTextStyle.Small)

    val semanticsModifier =
        Modifier
            .fillMaxWidth()
            .semantics {
                // Accessibility gets the bare label, without the " *" marker.
                contentDescription = label
                // Flags the node as invalid and passes the message on to accessibility services.
                if (error != null) error(error)
            }

    // Password mode overrides multiline: with both set, singleLine is true and minLines is 1,
    // while multiline alone gives singleLine false and minLines 3.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        modifier = semanticsModifier,
        singleLine = passwordField || !multiline,
        minLines = if (multiline && !passwordField) 3 else 1,
        placeholder = placeholder?.let { { SoltazoTextFieldPlaceholder(it) } },
        leadingIcon = icon?.let { { SoltazoTextFieldIcon(it) } },
        trailingIcon = if (error != null) { { SoltazoIcon(SoltazoIconName.Alert) } } else null,
        isError = error != null,
        visualTransformation = if (passwordField && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(SoltazoTokens.radiusField),
        textStyle = MaterialTheme.typography.bodyMedium,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = LocalSoltazoAppearance.current.surface,
                unfocusedContainerColor = LocalSoltazoAppearance.current.surface,
                focusedBorderColor = LocalSoltazoAppearance.current.focus,
                unfocusedBorderColor = LocalSoltazoAppearance.current.border,
            ),
    )

    // An error replaces the description, so the two captions are never shown together.
    if (error != null) {
        // A polite live region lets screen readers announce the message when it appears or
        // changes, without cutting off current speech.
        SoltazoText(
            text = error,
            color = SoltazoTokens.colorSemanticDanger,
            style = SoltazoTextStyle.Caption,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    } else if (description != null) {
        // The description uses the muted appearance color and is shown only while there is no
        // error.
        SoltazoText(description, color = LocalSoltazoAppearance.current.muted, style = SoltazoTextStyle.Caption)
    }
}

/** The placeholder matches the field's small text style and takes the field's placeholder color. */
@Composable
private fun SoltazoTextFieldPlaceholder(text: String) {
    SoltazoText(text, style = SoltazoTextStyle.Small)
}

/** The leading icon takes the field's leading icon color as its tint. */
@Composable
private fun SoltazoTextFieldIcon(name: SoltazoIconName) {
    SoltazoIcon(name)
}
