// Stand-in for Google Play services' Wearable API (the watch link). The real one needs Play services
// on the phone and a paired watch, neither of which exists here; its nodes are stand-in watches that
// a run connects. Its tasks are the real ones of play-services-tasks.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The real Node also reports a display name and whether it is nearby; this one has only an id.
 */
interface Node {
    val id: String
}

object Wearable {
    /** A stand-in watch: it keeps every (path, payload) message it received, or fails its sends. */
    class Watch(override val id: String, var failSends: Boolean = false) : Node {
        val received = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    }

    /** The watches that are connected now. */
    val connected = CopyOnWriteArrayList<Watch>()

    fun getNodeClient(context: Context) = NodeClient()

    fun getMessageClient(context: Context) = MessageClient()
}

class NodeClient {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(Wearable.connected.toList())
}

class MessageClient {
    private var nextRequestId = 1

    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        val watch = Wearable.connected.firstOrNull { it.id == nodeId }
        if (watch == null || watch.failSends) return Tasks.forException(IOException("watch $nodeId unreachable"))
        watch.received += path to data
        return Tasks.forResult(nextRequestId++)
    }
}
