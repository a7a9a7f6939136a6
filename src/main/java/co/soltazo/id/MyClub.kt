package co.soltazo.id

/** A club together with the player's role in it. */
data class MyClub(val club: Club, val role: ClubRole)
