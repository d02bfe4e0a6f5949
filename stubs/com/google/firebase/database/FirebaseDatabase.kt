// Stand-in for the Firebase Realtime Database client, which no registry here serves: one in-memory
// tree for the whole process, with only the members that the app calls. Values are maps, strings,
// numbers and booleans; setting null removes. Listeners hear of the changes made in this process.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private var root: Any? = null

    /** Each listener with its path and what it last saw there. */
    private val listeners = LinkedHashMap<Any, Pair<List<String>, Any?>>()

    val reference get() = DatabaseReference(this, emptyList())

    internal fun get(path: List<String>) = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun set(path: List<String>, value: Any?) {
        root = put(root, path, normalize(value))
        notifyListeners()
    }

    internal fun listen(path: List<String>, listener: Any) {
        listeners[listener] = path to Unit
        notifyListeners()
    }

    internal fun unlisten(listener: Any) = listeners.remove(listener)

    /** Nodes are copied on the way down, so a snapshot never changes. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = (node as? Map<*, *>).orEmpty().toMutableMap()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun normalize(value: Any?): Any? = if (value is Map<*, *>)
        value.entries.mapNotNull { (key, child) -> normalize(child)?.let { key.toString() to it } }.toMap().ifEmpty { null }
    else value

    /** A callback may change the tree or the listeners: each listener is looked up again before it is told. */
    private fun notifyListeners() {
        for (listener in listeners.keys.toList()) {
            val (path, last) = listeners[listener] ?: continue
            val now = get(path)
            if (now == last) continue
            listeners[listener] = path to now
            val ref = DatabaseReference(this, path)
            when (listener) {
                is ValueEventListener -> listener.onDataChange(DataSnapshot(ref, now))
                is ChildEventListener -> (now as? Map<*, *>).orEmpty().forEach { (key, value) ->
                    if ((last as? Map<*, *>)?.containsKey(key) != true)
                        // Always passes null as the previous child's key, whereas Firebase passes
                        // the key of the preceding sibling.
                        listener.onChildAdded(DataSnapshot(ref.child(key as String), value), null)
                }
            }
        }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, internal val path: List<String>) {
    val key get() = path.lastOrNull()

    fun child(path: String) = DatabaseReference(database, this.path + path.split('/').filter { it.isNotEmpty() })

    /**
     * Returns Unit, where Firebase returns a Task that completes when the write is committed.
     */
    fun setValue(value: Any?) = database.set(path, value)

    fun removeValue() = setValue(null)

    fun addChildEventListener(listener: ChildEventListener) = listener.also { database.listen(path, it) }

    fun addValueEventListener(listener: ValueEventListener) = listener.also { database.listen(path, it) }

    fun removeEventListener(listener: Any) {
        database.unlisten(listener)
    }
}

class DataSnapshot internal constructor(private val ref: DatabaseReference, val value: Any?) {
    val key get() = ref.key

    val children get() = (value as? Map<*, *>).orEmpty().keys.map { child(it as String) }

    /**
     * A slash-separated path finds nothing here, because the map is read with the whole string as
     * one key; Firebase resolves such a path level by level.
     */
    fun child(path: String) = DataSnapshot(ref.child(path), (value as? Map<*, *>)?.get(path))

    fun exists() = value != null
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
}
