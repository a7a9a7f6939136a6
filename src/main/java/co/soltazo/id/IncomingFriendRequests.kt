package co.soltazo.id

/** Friend requests addressed to [uid]. */
internal suspend fun SoltazoId.incomingFriendRequests(uid: String): List<FriendRequest> =
    loadFriendRequests(uid, "to")
