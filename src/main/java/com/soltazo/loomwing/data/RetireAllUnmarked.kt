/*
 * Retires every listed document in order via SocialLooms, always passing false, one call each.
 */
package com.soltazo.loomwing.data

import com.google.firebase.firestore.DocumentSnapshot

internal suspend fun retireAllUnmarked(s: SocialLooms.Session, docs: List<DocumentSnapshot>): Unit {
    for (d in docs) SocialLooms.retire(s, d.reference, false)
}
