// Stand-in for Firebase Realtime Database, which no registry serves: one in-memory tree for the
// process, with live listeners, and only the members that this app calls.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        internal val root = TreeMap<String, Any?>()
        internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

        @JvmStatic
        fun getInstance() = instance

        /** A deep copy of [value]: maps become sorted nodes, and an empty node is no node. */
        internal fun tree(value: Any?): Any? = if (value is Map<*, *>) {
            TreeMap<String, Any?>().apply {
                value.forEach { (key, child) -> tree(child)?.let { put(key.toString(), it) } }
            }.takeIf { it.isNotEmpty() }
        } else value

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** The value at [path] below [node], or null where nothing is. */
        internal fun walk(node: Any?, path: List<String>) = path.fold(node) { at, key -> (at as? Map<*, *>)?.get(key) }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError private constructor()

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(path + FirebaseDatabase.segments(pathString))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        FirebaseDatabase.listeners.add(path to listener)
        addListenerForSingleValueEvent(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        FirebaseDatabase.listeners.remove(path to listener)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) =
        listener.onDataChange(DataSnapshot(FirebaseDatabase.tree(FirebaseDatabase.walk(FirebaseDatabase.root, path))))

    fun setValue(value: Any?): Task<Void> {
        put(FirebaseDatabase.root, path, FirebaseDatabase.tree(value))
        return changed()
    }

    fun removeValue() = setValue(null)

    fun updateChildren(update: Map<String, Any>): Task<Void> {
        update.forEach { (key, value) -> put(FirebaseDatabase.root, child(key).path, FirebaseDatabase.tree(value)) }
        return changed()
    }

    /** Tells every listener at, above or below this path, then completes the write. */
    private fun changed(): Task<Void> {
        for ((at, listener) in FirebaseDatabase.listeners.toList()) {
            val n = minOf(at.size, path.size)
            if (at.subList(0, n) == path.subList(0, n)) DatabaseReference(at).addListenerForSingleValueEvent(listener)
        }
        return Tasks.forResult(null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: MutableMap<String, Any?>, at: List<String>, value: Any?) {
        if (at.isEmpty()) {
            node.clear()
            (value as? Map<String, Any?>)?.let { node.putAll(it) }
            return
        }
        val keep = if (at.size == 1) value else (node[at[0]] as? MutableMap<String, Any?> ?: TreeMap())
            .also { put(it, at.drop(1), value) }.takeIf { it.isNotEmpty() }
        if (keep == null) node.remove(at[0]) else node[at[0]] = keep
    }
}

class DataSnapshot internal constructor(private val data: Any?) {
    /** Null for an absent node, the stored value for a leaf, a map for a node. */
    val value: Any? get() = data

    val children: Iterable<DataSnapshot>
        get() = (data as? Map<*, *>)?.values?.map { DataSnapshot(it) } ?: emptyList()

    fun child(path: String) = DataSnapshot(FirebaseDatabase.walk(data, FirebaseDatabase.segments(path)))

    /** Creates [valueType] and sets each property that the node has a key for through its setter. */
    fun <T> getValue(valueType: Class<T>): T? {
        val node = data as? Map<*, *> ?: return null
        val instance = valueType.getDeclaredConstructor().newInstance()
        for ((key, child) in node) {
            valueType.methods.firstOrNull { it.parameterCount == 1 && it.name.equals("set$key", ignoreCase = true) }
                ?.invoke(instance, child)
        }
        return instance
    }
}
