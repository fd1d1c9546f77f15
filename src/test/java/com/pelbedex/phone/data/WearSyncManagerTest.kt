/*
 * Checks WearSyncManager.syncToken against Wearable's connected list. Every connected watch must
 * get one message on /tesla_token carrying access and refresh joined by "|". A watch whose sends
 * fail must not stop the rest, and having no watch must raise no error. runBlocking waits for the
 * suspend call before asserting. @After empties the list because every test in the JVM shares it.
 */
package com.pelbedex.phone.data

import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearSyncManagerTest {
    private val sync = WearSyncManager(ApplicationProvider.getApplicationContext())

    @After fun disconnect() = Wearable.connected.clear()

    private fun Wearable.Watch.messages() = received.map { (path, data) -> path to String(data) }

    @Test fun everyConnectedWatchGetsTheTokens() = runBlocking {
        val watches = listOf(Wearable.Watch("w1"), Wearable.Watch("w2"))
        Wearable.connected += watches
        sync.syncToken("a", "r")
        watches.forEach { assertEquals(listOf("/tesla_token" to "a|r"), it.messages()) }
    }

    @Test fun aFailingWatchDoesNotStopTheOthers() = runBlocking {
        val broken = Wearable.Watch("w1", failSends = true)
        val ok = Wearable.Watch("w2")
        Wearable.connected += listOf(broken, ok)
        sync.syncToken("a", "r")
        assertEquals(emptyList<Pair<String, String>>(), broken.messages())
        assertEquals(listOf("/tesla_token" to "a|r"), ok.messages())
    }

    @Test fun noWatchIsNoError() = runBlocking {
        sync.syncToken("a", "r")
    }
}
