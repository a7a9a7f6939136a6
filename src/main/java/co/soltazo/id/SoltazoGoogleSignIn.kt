/*
 * Fetches a Google ID token through Android Credential Manager in up to two passes: first limited
 * to already authorized accounts, then over all accounts. A missing credential moves on to the
 * next pass. A cancellation or a credential that is not a Google ID token ends the call with null.
 */
package co.soltazo.id

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/** Conveniência opcional: ID token do Google via Credential Manager. */
object SoltazoGoogleSignIn {
    /** Tenta silencioso (conta autorizada); cai para a escolha interativa se não houver. */
    suspend fun idToken(activity: Activity, webClientId: String, autoSelect: Boolean = true): String? {
        val cm = CredentialManager.create(activity)
        // Order matters: true comes first, so a returning user can get a token silently before any
        // interactive choice among all accounts.
        for (filterAuthorized in listOf(true, false)) {
            // Auto-select can only be on in the authorized pass; the second pass always sets it
            // false.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(webClientId)
                .setFilterByAuthorizedAccounts(filterAuthorized)
                .setAutoSelectEnabled(autoSelect && filterAuthorized)
                .build()
            try {
                val response = cm.getCredential(activity, GetCredentialRequest(listOf(option)))
                val cred = response.credential
                if (cred is CustomCredential &&
                    cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    return GoogleIdTokenCredential.createFrom(cred.data).idToken
                }
                return null
            } catch (e: GetCredentialCancellationException) {
                return null
            } catch (e: NoCredentialException) {
                continue // tenta o modo interativo
            }
        }
        // Reached only when both passes throw NoCredentialException.
        return null
    }
}
