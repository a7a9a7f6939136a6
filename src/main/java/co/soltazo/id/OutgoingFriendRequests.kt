package co.soltazo.id

/** Friend requests sent by [uid]. */
internal suspend fun SoltazoId.outgoingFriendRequests(uid: String): List<FriendRequest> =
    loadFriendRequests(uid, "from")
