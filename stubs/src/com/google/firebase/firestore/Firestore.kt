// Stand-in written for this project for the unavailable Firebase library (in-memory, local only).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only two codes exist in this stub, unlike the real enum, which also has OK, CANCELLED,
     * ABORTED, UNAVAILABLE and others.
     */
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}

/** Where a read is served from; every source reads the same local store here. */
enum class Source { SERVER }

/** Immutable bytes stored in a document. */
class Blob private constructor(private val bytes: ByteArray) : Comparable<Blob> {
    fun toBytes(): ByteArray = bytes.copyOf()

    override fun compareTo(other: Blob): Int {
        for (i in 0 until minOf(bytes.size, other.bytes.size)) {
            val c = (bytes[i].toInt() and 0xff).compareTo(other.bytes[i].toInt() and 0xff)
            if (c != 0) return c
        }
        return bytes.size.compareTo(other.bytes.size)
    }

    override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)
    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Blob = Blob(bytes.copyOf())
    }
}

/** A field name path; [documentId] addresses the document's own id. */
class FieldPath private constructor(internal val segments: List<String>) {
    internal val isDocumentId: Boolean get() = segments == listOf(KEY)

    override fun equals(other: Any?): Boolean = other is FieldPath && segments == other.segments
    override fun hashCode(): Int = segments.hashCode()

    companion object {
        private const val KEY = "__name__"

        @JvmStatic
        fun documentId(): FieldPath = FieldPath(listOf(KEY))

        internal fun parse(field: String): FieldPath {
            require(field.isNotEmpty() && field.split('.').none { it.isEmpty() }) { "Invalid field path ($field)." }
            return FieldPath(field.split('.'))
        }
    }
}

/** Write sentinels resolved against the stored value when a write commits. */
abstract class FieldValue internal constructor() {
    internal abstract fun resolve(previous: Any?, commitTime: Timestamp): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            // Resolves at once to the local commit time. In Firebase the field reads back as null
            // by default until the server confirms the write, and then it holds the server's time.
            override fun resolve(previous: Any?, commitTime: Timestamp): Any = commitTime
        }

        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?, commitTime: Timestamp): Any = when (previous) {
                is Long -> try { Math.addExact(previous, l) } catch (_: ArithmeticException) { if (l > 0) Long.MAX_VALUE else Long.MIN_VALUE }
                is Double -> previous + l
                else -> l
            }
        }
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/** One database per app, holding every document in memory by its path. */
class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<QueryListener>()

    fun collection(collectionPath: String): CollectionReference {
        val path = normalize(collectionPath)
        require(path.split('/').size % 2 == 1) { "Invalid collection reference. Collection references must have an odd number of segments, but $collectionPath has ${path.split('/').size}" }
        return CollectionReference(this, path)
    }

    fun document(documentPath: String): DocumentReference {
        val path = normalize(documentPath)
        require(path.split('/').size % 2 == 0) { "Invalid document reference. Document references must have an even number of segments, but $documentPath has ${path.split('/').size}" }
        return DocumentReference(this, path)
    }

    fun collectionGroup(collectionId: String): Query {
        require('/' !in collectionId) { "Invalid collectionId '$collectionId'. Collection IDs must not contain '/'." }
        return Query(this, null, collectionId)
    }

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] while holding the store, then applies its writes all at once. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = try {
        // The update function runs once, synchronously on the calling thread and under the store
        // lock. Firebase runs it on a background thread and retries it when contention aborts the
        // commit.
        val result = synchronized(lock) {
            val transaction = Transaction(this)
            val value = updateFunction.apply(transaction)
            commitLocked(transaction.writes)
            value
        }
        notifyListeners()
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path] }

    internal fun commit(writes: List<Write>) {
        synchronized(lock) { commitLocked(writes) }
        notifyListeners()
    }

    /** Stages every write first, so a failing one leaves the store untouched. */
    private fun commitLocked(writes: List<Write>) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val path = write.ref.path
            val current = if (path in staged) staged[path] else docs[path]
            staged[path] = write.apply(current, now)
        }
        for ((path, data) in staged) if (data == null) docs.remove(path) else docs[path] = data
    }

    internal fun runQuery(query: Query): List<DocumentSnapshot> = synchronized(lock) {
        query.select(docs.entries.map { DocumentSnapshot(DocumentReference(this, it.key), it.value) })
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration = QueryListener(query, listener)
        listeners += registration
        // The first event, and every later one, arrives synchronously on the thread that registers
        // the listener or writes, and never carries an error. Firebase delivers snapshot events
        // asynchronously, on the main thread by default.
        registration.refresh()
        return ListenerRegistration { listeners -= registration }
    }

    private fun notifyListeners() = listeners.forEach { if (it in listeners) it.refresh() }

    internal fun newId(): String = String(CharArray(20) { AUTO_ID[random.nextInt(AUTO_ID.length)] })

    private fun normalize(path: String): String {
        val trimmed = path.trim('/')
        require(trimmed.isNotEmpty() && trimmed.split('/').none { it.isEmpty() }) { "Invalid path ($path)." }
        return trimmed
    }

    /** Fires with the first result and again whenever the query's result changes. */
    private inner class QueryListener(val query: Query, val listener: EventListener<QuerySnapshot>) {
        private var last: List<Pair<String, Map<String, Any?>?>>? = null

        fun refresh() = synchronized(this) {
            val documents = runQuery(query)
            val key = documents.map { it.reference.path to it.data }
            if (key != last) {
                last = key
                listener.onEvent(QuerySnapshot(documents), null)
            }
        }
    }

    companion object {
        private const val AUTO_ID = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(app.name) { FirebaseFirestore() } }
    }
}

/** A pending change to one document. */
internal sealed class Write(val ref: DocumentReference) {
    abstract fun apply(current: Map<String, Any?>?, now: Timestamp): Map<String, Any?>?

    class Set(ref: DocumentReference, private val data: Map<String, *>) : Write(ref) {
        override fun apply(current: Map<String, Any?>?, now: Timestamp): Map<String, Any?> =
            data.entries.associate { (k, v) -> k to encode(v, null, now) }
    }

    class Update(ref: DocumentReference, private val fields: List<Pair<FieldPath, Any?>>) : Write(ref) {
        override fun apply(current: Map<String, Any?>?, now: Timestamp): Map<String, Any?> {
            current ?: throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            return fields.fold(current) { doc, (field, value) ->
                put(doc, field.segments, encode(value, lookup(doc, field.segments), now))
            }
        }

        private fun put(map: Map<String, Any?>, segments: List<String>, value: Any?): Map<String, Any?> {
            val head = segments.first()
            if (segments.size == 1) return map + (head to value)
            @Suppress("UNCHECKED_CAST")
            val child = map[head] as? Map<String, Any?> ?: emptyMap()
            return map + (head to put(child, segments.drop(1), value))
        }
    }

    class Delete(ref: DocumentReference) : Write(ref) {
        override fun apply(current: Map<String, Any?>?, now: Timestamp): Map<String, Any?>? = null
    }
}

private object Missing

private fun lookup(data: Map<String, Any?>?, segments: List<String>): Any? {
    var value: Any? = data ?: return Missing
    for (segment in segments) {
        val map = value as? Map<*, *> ?: return Missing
        if (!map.containsKey(segment)) return Missing
        value = map[segment]
    }
    return value
}

/** Converts a written value to its stored form, resolving sentinels against [previous]. */
private fun encode(value: Any?, previous: Any?, now: Timestamp): Any? = when (value) {
    is FieldValue -> value.resolve(previous.takeUnless { it === Missing }, now)
    null, is Boolean, is String, is Long, is Double, is Timestamp, is Blob, is DocumentReference -> value
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.associate { (k, v) ->
        require(k is String) { "Map keys must be Strings." }
        k to encode(v, (previous as? Map<*, *>)?.get(k), now)
    }
    is List<*> -> value.map { require(it !is FieldValue) { "FieldValue is not supported inside arrays." }; encode(it, null, now) }
    else -> throw IllegalArgumentException("Could not serialize object. Unsupported type: ${value.javaClass.name}")
}

/** Type order of stored values: null, booleans, numbers, timestamps, strings, blobs, references, arrays, maps. */
private fun typeOrder(value: Any?): Int = when (value) {
    null -> 0
    is Boolean -> 1
    is Long, is Double -> 2
    is Timestamp -> 3
    is String -> 4
    is Blob -> 5
    is DocumentReference -> 6
    is List<*> -> 8
    else -> 9
}

private fun comparePaths(a: String, b: String): Int {
    val x = a.split('/')
    val y = b.split('/')
    for (i in 0 until minOf(x.size, y.size)) {
        val c = compareStrings(x[i], y[i])
        if (c != 0) return c
    }
    return x.size.compareTo(y.size)
}

/** Code point order, which matches the stored UTF-8 byte order. */
private fun compareStrings(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        val x = a.codePointAt(i)
        val y = b.codePointAt(j)
        if (x != y) return x.compareTo(y)
        i += Character.charCount(x)
        j += Character.charCount(y)
    }
    return (a.length - i).compareTo(b.length - j)
}

private fun compareStored(a: Any?, b: Any?): Int {
    val order = typeOrder(a).compareTo(typeOrder(b))
    if (order != 0) return order
    return when (a) {
        null -> 0
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else compareDoubles(a.toDouble(), b as Double)
        is Double -> compareDoubles(a, (b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> compareStrings(a, b as String)
        is Blob -> a.compareTo(b as Blob)
        is DocumentReference -> comparePaths(a.path, (b as DocumentReference).path)
        is List<*> -> {
            val other = b as List<*>
            (0 until minOf(a.size, other.size)).map { compareStored(a[it], other[it]) }.firstOrNull { it != 0 }
                ?: a.size.compareTo(other.size)
        }
        else -> {
            val x = (a as Map<*, *>).entries.sortedWith { p, q -> compareStrings(p.key as String, q.key as String) }
            val y = (b as Map<*, *>).entries.sortedWith { p, q -> compareStrings(p.key as String, q.key as String) }
            (0 until minOf(x.size, y.size)).map {
                compareStrings(x[it].key as String, y[it].key as String).takeIf { c -> c != 0 } ?: compareStored(x[it].value, y[it].value)
            }.firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
        }
    }
}

/** NaN sorts before every other number. */
private fun compareDoubles(a: Double, b: Double): Int = when {
    a.isNaN() && b.isNaN() -> 0
    a.isNaN() -> -1
    b.isNaN() -> 1
    else -> a.compareTo(b)
}

/** A filtered, ordered, limited view of one collection or of a collection group. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String?,
    internal val collectionGroup: String?,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<FieldPath, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val startAfter: List<Any?>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: FieldPath, val op: String, val value: Any?)

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<FieldPath, Direction>> = this.orders,
        limit: Long? = this.limit,
        startAfter: List<Any?>? = this.startAfter,
    ) = Query(firestore, collectionPath, collectionGroup, filters, orders, limit, startAfter)

    private fun where(field: String, op: String, value: Any?): Query {
        val path = FieldPath.parse(field)
        val stored = if (path.isDocumentId) reference(value) else encode(value, null, Timestamp.now())
        return copy(filters = filters + Filter(path, op, stored))
    }

    fun whereEqualTo(field: String, value: Any?): Query = where(field, "==", value)
    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(field, ">=", value)
    fun whereLessThanOrEqualTo(field: String, value: Any): Query = where(field, "<=", value)
    fun whereArrayContains(field: String, value: Any): Query = where(field, "array-contains", value)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = orderBy(FieldPath.parse(field), direction)

    fun orderBy(fieldPath: FieldPath, direction: Direction = Direction.ASCENDING): Query {
        require(startAfter == null) { "Invalid query. You must not call startAfter() before calling orderBy()." }
        return copy(orders = orders + (fieldPath to direction))
    }

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    /** Starts after the given snapshot's position in this query's full ordering. */
    fun startAfter(snapshot: DocumentSnapshot): Query {
        require(snapshot.exists()) { "Can't use a DocumentSnapshot for a document that doesn't exist for startAfter()." }
        return copy(startAfter = orderings().map { (field, _) ->
            if (field.isDocumentId) snapshot.reference
            else lookup(snapshot.data, field.segments).also {
                require(it !== Missing) { "Invalid query. You are trying to start or end a query using a document for which the field '${field.segments.joinToString(".")}' (used as the orderBy) does not exist." }
            }
        })
    }

    /** Starts after the given values of the orderBy fields, in order. */
    fun startAfter(vararg fieldValues: Any): Query {
        require(fieldValues.size <= orders.size) { "Too many arguments provided to startAfter(). The number of arguments must be less than or equal to the number of orderBy() clauses." }
        return copy(startAfter = fieldValues.mapIndexed { i, v ->
            if (orders[i].first.isDocumentId) reference(v) else encode(v, null, Timestamp.now())
        })
    }

    /**
     * The returned task is already complete, unlike Firebase, whose read tasks complete later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(firestore.runQuery(this)))

    /**
     * The source is ignored and the local store is read. In Firebase, SERVER reads from the
     * backend and fails when it cannot be reached.
     */
    fun get(source: Source): Task<QuerySnapshot> = get()

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = firestore.listen(this, listener)

    /** A document id relative to a collection query, or a full path. */
    private fun reference(value: Any?): DocumentReference = when (value) {
        is DocumentReference -> value
        is String -> {
            val path = if (collectionPath != null) "$collectionPath/$value" else value
            require(value.isNotEmpty() && path.split('/').size % 2 == 0) { "Invalid document ID ($value)." }
            DocumentReference(firestore, path)
        }
        else -> throw IllegalArgumentException("Invalid query. When querying with FieldPath.documentId() you must provide a valid String or DocumentReference.")
    }

    /** Explicit orderings, an implicit one on the inequality field, then the document key. */
    private fun orderings(): List<Pair<FieldPath, Direction>> {
        val explicit = orders.ifEmpty {
            filters.firstOrNull { it.op == ">=" || it.op == "<=" }?.let { listOf(it.field to Direction.ASCENDING) } ?: emptyList()
        }
        return if (explicit.any { it.first.isDocumentId }) explicit
        else explicit + (FieldPath.documentId() to (explicit.lastOrNull()?.second ?: Direction.ASCENDING))
    }

    private fun value(doc: DocumentSnapshot, field: FieldPath): Any? =
        if (field.isDocumentId) doc.reference else lookup(doc.data, field.segments)

    private fun matches(doc: DocumentSnapshot): Boolean {
        val parent = doc.reference.path.substringBeforeLast('/')
        if (collectionPath != null && parent != collectionPath) return false
        if (collectionGroup != null && parent.substringAfterLast('/') != collectionGroup) return false
        return filters.all { filter ->
            val actual = value(doc, filter.field)
            if (actual === Missing) return@all false
            when (filter.op) {
                "==" -> compareStored(actual, filter.value) == 0
                "array-contains" -> actual is List<*> && actual.any { compareStored(it, filter.value) == 0 }
                else -> typeOrder(actual) == typeOrder(filter.value) &&
                    compareStored(actual, filter.value).let { if (filter.op == ">=") it >= 0 else it <= 0 }
            }
        }
    }

    private fun compare(a: List<Any?>, b: List<Any?>, orderings: List<Pair<FieldPath, Direction>>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val c = compareStored(a[i], b[i])
            if (c != 0) return if (orderings[i].second == Direction.DESCENDING) -c else c
        }
        return 0
    }

    internal fun select(all: List<DocumentSnapshot>): List<DocumentSnapshot> {
        val orderings = orderings()
        val rows = all.filter(::matches)
            .map { doc -> doc to orderings.map { value(doc, it.first) } }
            .filter { (_, key) -> key.none { it === Missing } }
            .sortedWith { x, y -> compare(x.second, y.second, orderings) }
        val cursor = startAfter
        val after = if (cursor == null) rows else rows.filter { compare(it.second, cursor, orderings) > 0 }
        return after.map { it.first }.let { if (limit != null) it.take(limit.toInt()) else it }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) :
    Query(firestore, path, null) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(firestore.newId())

    fun document(documentPath: String): DocumentReference = firestore.document("$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = document()
        firestore.commit(listOf(Write.Set(reference, data)))
        return Tasks.forResult(reference)
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = firestore.collection("$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    /**
     * The source is ignored here too. Firebase with SERVER fetches from the backend and fails when
     * offline.
     */
    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Map<String, *>): Task<Void> = write(Write.Set(this, data))

    fun update(data: Map<String, Any?>): Task<Void> = write(updateOf(this, data))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        write(updateOf(this, field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = write(Write.Delete(this))

    private fun write(write: Write): Task<Void> = try {
        // The write applies and listeners fire before this returns, and a failing update fails the
        // task at once. In Firebase the write lands in the local cache first, and the task
        // completes only once the server acknowledges it.
        firestore.commit(listOf(write))
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.firestore === firestore && other.path == path
    override fun hashCode(): Int = path.hashCode()
}

private fun updateOf(ref: DocumentReference, data: Map<String, Any?>): Write =
    Write.Update(ref, data.map { (k, v) -> FieldPath.parse(k) to v })

private fun updateOf(ref: DocumentReference, field: String, value: Any?, more: Array<out Any?>): Write {
    require(more.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values" }
    val pairs = listOf(FieldPath.parse(field) to value) +
        more.toList().chunked(2).map { (k, v) -> (k as? FieldPath ?: FieldPath.parse(k as String)) to v }
    return Write.Update(ref, pairs)
}

/** The contents of one document at the time it was read; [data] is null when it does not exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    @get:JvmName("id")
    val id: String get() = reference.id

    fun getId(): String = reference.id

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = lookup(data, FieldPath.parse(field).segments).takeUnless { it === Missing }

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getTimestamp(field: String): Timestamp? = typed(field)
    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()
    fun getBlob(field: String): Blob? = typed(field)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}

/** Reads go straight to the store; writes are buffered and applied when the transaction ends. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    operator fun get(documentRef: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "Firestore transactions require all reads to be executed before all writes." }
        return DocumentSnapshot(documentRef, firestore.read(documentRef.path))
    }

    fun set(documentRef: DocumentReference, data: Map<String, *>): Transaction = apply { writes += Write.Set(documentRef, data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = apply { writes += updateOf(documentRef, data) }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        apply { writes += updateOf(documentRef, field, value, moreFieldsAndValues) }

    fun delete(documentRef: DocumentReference): Transaction = apply { writes += Write.Delete(documentRef) }
}

/** Writes buffered until [commit] applies them all at once. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()
    private var committed = false

    private fun add(write: Write): WriteBatch {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += write
        return this
    }

    fun set(documentRef: DocumentReference, data: Map<String, *>): WriteBatch = add(Write.Set(documentRef, data))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = add(updateOf(documentRef, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(updateOf(documentRef, field, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.Delete(documentRef))

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return try {
            firestore.commit(writes.toList())
            Tasks.forResult<Void>(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
