// Stand-in written for this project for the unavailable Firebase library (in-memory, local only).
package com.google.firebase

import android.content.Context
import java.util.Date

/** Base of the Firebase exceptions. */
open class FirebaseException(message: String) : Exception(message)

/** Configuration of one app; [Builder] fills it. */
class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val projectId: String?,
) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var projectId: String? = null

        fun setApiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }
        fun setApplicationId(applicationId: String): Builder = apply { this.applicationId = applicationId }
        fun setProjectId(projectId: String?): Builder = apply { this.projectId = projectId }

        fun build(): FirebaseOptions {
            val key = apiKey
            val app = applicationId
            require(!key.isNullOrBlank()) { "ApiKey must be set." }
            require(!app.isNullOrBlank()) { "ApplicationId must be set." }
            return FirebaseOptions(key, app, projectId)
        }
    }
}

/** A named app; each one owns its own auth and database instances. */
class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            val normalized = name.trim()
            check(normalized !in apps) { "FirebaseApp name $normalized already exists!" }
            FirebaseApp(normalized, options).also { apps[normalized] = it }
        }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            initializeApp(context, options, DEFAULT_APP_NAME)

        /** The default app (the existing one once initialized) from the google_app_id, google_api_key and project_id string resources, or null without them. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            synchronized(apps) { apps[DEFAULT_APP_NAME] }?.let { return it }
            fun string(name: String) = context.resources.getIdentifier(name, "string", context.packageName)
                .takeIf { it != 0 }?.let(context::getString)
            val appId = string("google_app_id") ?: return null
            val options = FirebaseOptions.Builder().setApiKey(string("google_api_key") ?: return null)
                .setApplicationId(appId).setProjectId(string("project_id")).build()
            return initializeApp(context, options)
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) { apps[DEFAULT_APP_NAME] }
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")

        @JvmStatic
        fun getInstance(name: String): FirebaseApp = synchronized(apps) { apps[name.trim()] }
            ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}

/** A point in time with nanosecond precision, ordered chronologically. */
data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000L).toInt())

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        if (seconds != other.seconds) seconds.compareTo(other.seconds) else nanoseconds.compareTo(other.nanoseconds)

    companion object {
        @JvmStatic
        fun now(): Timestamp = Timestamp(Date())
    }
}
