package com.soltazo.loomwing.data

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

// One page of duel documents whose [field] holds the current user's id.
internal suspend fun SocialLooms.Session.duelDocs(
    collection: CollectionReference,
    field: String,
    after: SocialLooms.Cursor,
): List<DocumentSnapshot> = list(SocialLooms.pageQuery(collection.whereEqualTo(field, uid), after), SocialLooms.PAGE_SIZE.toLong())
