package com.pelbedex.phone.data

import android.content.Context

import com.google.android.gms.wearable.Wearable

import kotlinx.coroutines.tasks.await

class WearSyncManager(private val context: Context) {

    companion object {
        const val TOKEN_PATH = "/tesla_token"
    }

    /**
     * Sends the token to every connected node. A null token is sent as the text "null". Every
     * node is tried; a failure, for one node or for the node list, is swallowed.
     */
    suspend fun syncToken(accessToken: String?, refreshToken: String?) {
        try {
            val nodes = Wearable.getNodeClient(context).connectedNodes.await()
            val payload = "${accessToken}|${refreshToken}".toByteArray()
            nodes.forEach { node ->
                try {
                    Wearable.getMessageClient(context)
                        .sendMessage(node.id, TOKEN_PATH, payload)
                        .await()
                } catch (e: Exception) {
                    // Ignored, so one unreachable watch doesn't keep the token from the others
                }
            }
        } catch (e: Exception) {
            // Ignored, e.g. when no watch is connected
        }
    }
}
