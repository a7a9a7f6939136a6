/*
 * DataStore calls readFrom and writeTo with the full save, every shelf loom included, unlike the
 * filtered backup. decode turns parse failures into CorruptionException so that DataStore's
 * corruption handling applies.
 */
package com.soltazo.loomwing.data

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the save as JSON; unreadable data raises CorruptionException and versions below 1 are raised to 1. */
object SaveSerializer : Serializer<SaveData> {
    /**
     * DataStore uses this value when no save exists yet.
     */
    override val defaultValue = SaveData()

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun readFrom(input: InputStream): SaveData = decode(input)

    internal fun decode(input: InputStream): SaveData = try {
        val text = input.readBytes().decodeToString()
        val data = json.decodeFromString(SaveData.serializer(), text)
        // A version of 0 or below becomes 1, and no other field changes.
        if (data.schemaVersion < 1) data.copy(schemaVersion = 1) else data
    } catch (error: SerializationException) {
        throw CorruptionException("Unreadable save", error)
    } catch (error: IllegalArgumentException) {
        // This branch catches any IllegalArgumentException other than SerializationException,
        // which subclasses it and is caught above.
        throw CorruptionException("Unreadable save", error)
    }

    override suspend fun writeTo(t: SaveData, output: OutputStream) {
        output.write(json.encodeToString(SaveData.serializer(), t).encodeToByteArray())
    }
}
