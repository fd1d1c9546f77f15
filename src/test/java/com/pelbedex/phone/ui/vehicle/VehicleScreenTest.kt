/*
 * Runs the vehicle screen end to end against FleetServer. Each test stores a token pair with
 * signIn, sets the car or server flags, launches MainActivity and waits for text. The tests cover
 * the data shown, a silent token refresh, revoked data access, waking, how long command messages
 * stay, key pairing when direct commands are refused, and commands sent through a saved relay URL.
 */
package com.pelbedex.phone.ui.vehicle

import android.content.Intent
import android.os.Looper
import android.os.NetworkOnMainThreadException
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.pelbedex.phone.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FleetServer
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VehicleScreenTest : AppHarness() {

    /**
     * These values come from FleetServer's car: battery 80, range 200 miles × 1.609344 ≈ 322 km,
     * odometer 1000 miles ≈ 1609 km, plus its fixed charging state and software version.
     */
    private val carData = arrayOf("테스트 차량", "80%", "Disconnected · 322 km", "1609 km", "2024.44.6", "문이 열려 있습니다.", "공조가 꺼져 있습니다.")

    /**
     * Relies on the lock switch being the first toggleable node on the screen.
     */
    private fun toggleLock() = compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()

    @Test fun signedInUserSeesTheCarAndItsData() {
        signIn()
        launch()
        waitFor(*carData)
    }

    @Test fun anExpiredTokenIsRefreshedAndTheNewPairStored() {
        val (access, _) = signIn()
        // Every stored token expires, so the first Fleet call gets 401 and the app must refresh.
        // Passing means a new access token was stored.
        FleetServer.expireAccessTokens()
        launch()
        waitFor(*carData)
        assertNotEquals(access, storage.getAccessToken())
    }

    @Test fun revokedDataAccessAsksToLogInAgain() {
        signIn()
        FleetServer.dataRevoked = true
        launch()
        waitFor("다시 로그인해 주세요.")
    }

    @Test fun aSleepingCarIsWokenAndPolledUntilOnline() {
        signIn()
        FleetServer.car.asleep = true
        launch()
        waitFor("상태: asleep")
        click("차량 깨우기")
        // Each round moves the looper clock by one second, so the app's delayed polling runs.
        until(Duration.ofSeconds(1)) { shown("상태: online") && shown("80%") }
    }

    @Test fun commandsChangeTheCarAndTheirMessagesLastFourSeconds() {
        signIn()
        launch()
        waitFor("문이 열려 있습니다.")
        toggleLock()
        until { FleetServer.car.locked && shown("문이 잠겨 있습니다.") && shown("완료") }
        // This is two seconds into the first message's four.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        FleetServer.car.asleep = true
        // While asleep, the car answers this frunk command with result false and reason "vehicle
        // unavailable".
        compose.onAllNodesWithText("열기").onFirst().performScrollTo().performClick()
        waitFor("vehicle unavailable")
        // The first command's timer runs out here; the second command's message stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        waitFor("vehicle unavailable")
        // The second message reaches 4.5 s and is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { !shown("vehicle unavailable") }

        FleetServer.car.asleep = false
        compose.onAllNodesWithText("열기").onFirst().performScrollTo().performClick()
        until { FleetServer.car.frunkOpen }
    }

    @Test fun signedCommandsOfferKeyPairing() {
        signIn()
        FleetServer.signedCommandsRequired = true
        val activity = launch().get()
        waitFor("문이 열려 있습니다.")
        toggleLock()
        waitFor("서명 프록시가 모두 필요합니다.")
        click("차량에 키 등록하기")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.tesla.com/_ak/vehicle-app.example", started.dataString)
        // The lock command was refused, so the car stays unlocked.
        assertTrue(!FleetServer.car.locked)
    }

    @Test fun theRelayIsKeptAndCarriesSignedCommands() {
        // A phone refuses network calls on the main thread; the JVM doesn't, so here the clients the app builds do.
        val jvm = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // OkHttp asks the ProxySelector when it plans a connection, so any request started on
            // the main thread fails here.
            override fun select(uri: URI) = if (Looper.myLooper() == Looper.getMainLooper()) throw NetworkOnMainThreadException() else jvm.select(uri)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = jvm.connectFailed(uri, sa, e)
        })
        try { relayCarriesSignedCommands() } finally { ProxySelector.setDefault(jvm) }
    }

    private fun relayCarriesSignedCommands() {
        signIn()
        FleetServer.signedCommandsRequired = true
        val first = launch()
        waitFor("문이 열려 있습니다.")
        // onNode needs exactly one match, and the relay URL field is the only editable text field.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(FleetServer.relayUrl)
        click("저장")
        until { storage.getCommandRelayUrl() == FleetServer.relayUrl }
        // Destroying the first activity makes the second launch read the URL back from storage.
        first.pause().stop().destroy()

        launch()
        waitFor(FleetServer.relayUrl, "문이 열려 있습니다.")
        toggleLock()
        until { FleetServer.car.locked && shown("문이 잠겨 있습니다.") }

        click("지우기")
        // Clearing stores an empty string, not the null that relogin leaves.
        until { storage.getCommandRelayUrl() == "" }
        toggleLock()
        waitFor("서명 프록시가 모두 필요합니다.")
        // The unlock was sent directly and refused, so the car stays locked.
        assertTrue(FleetServer.car.locked)
    }
}
