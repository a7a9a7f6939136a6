package co.soltazo.id

/** Suites possibles d'une suppression de compte. */
public enum class DeleteAccountStatus {
    /** Le compte a été supprimé. */
    DELETED,

    /** L'utilisateur doit se ré-authentifier avant la suppression. */
    REAUTH_REQUIRED,
}
