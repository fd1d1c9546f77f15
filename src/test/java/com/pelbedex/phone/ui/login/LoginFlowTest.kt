/*
 * Drives login through MainActivity and FleetServer. The login button must open the auth URL, and
 * a redirect with a valid code must store tokens and send them to the watch. A code the server
 * never issued must show its error and store nothing. A blank code must start no exchange, and
 * relogin must clear both the tokens and the relay URL.
 */
package com.pelbedex.phone.ui.login

import android.content.Intent
import android.net.Uri
import com.pelbedex.phone.AppHarness
import com.pelbedex.shared.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : AppHarness() {

    /**
     * Builds the intent a browser delivers after sign-in. FleetServer never issued "unknown", so
     * its token endpoint answers invalid_grant.
     */
    private fun redirect(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("${ApiClient.REDIRECT_URI}?code=$code"))

    /** Lets any exchange that was started finish, then checks the login screen is still idle. */
    private fun staysIdle() {
        // until { true } pumps the looper and Compose once. Ten rounds with pauses give an
        // exchange started by mistake time to finish and change the screen.
        repeat(10) { until { true }; Thread.sleep(50) }
        waitFor("Login with Tesla")
        assertFalse(shown("Try Again") || shown("내 차량") || shown("테스트 차량"))
    }

    @Test fun loginOpensTheBrowserAndTheRedirectSignsIn() {
        val controller = launch()
        waitFor("Login with Tesla")
        click("Login with Tesla")
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(ApiClient.buildAuthUrl(), browser.dataString)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(signInInBrowser(browser.dataString!!))))
        waitFor("테스트 차량", "80%")
        val access = storage.getAccessToken()!!
        val refresh = storage.getRefreshToken()!!
        assertEquals(listOf("/tesla_token" to "$access|$refresh"), watch.received.map { (p, d) -> p to String(d) })
    }

    @Test fun aRefusedCodeShowsWhyAndOffersToTryAgain() {
        val controller = launch()
        controller.newIntent(redirect("unknown"))
        waitFor("invalid_grant", "Try Again")
        assertNull(storage.getAccessToken())
    }

    @Test fun aBlankCodeMakesNoCall() {
        launch(redirect(""))
        staysIdle()
    }

    @Test fun reloginClearsTheTokensAndStaysOnAFreshLogin() {
        // Signed in through the app, so its login view model is left in Success.
        val controller = launch()
        // The Location header has the form redirect_uri?code=…, so substringAfter leaves only the
        // code.
        controller.newIntent(redirect(signInInBrowser(ApiClient.buildAuthUrl()).substringAfter("code=")))
        waitFor("테스트 차량", "80%") // the data lengthens the screen: clicking before it lands could miss
        // A relay URL is saved first, so the test can show that relogin clears it along with the
        // tokens.
        storage.saveCommandRelayUrl(stubs.FleetServer.relayUrl)
        click("다시 로그인")
        staysIdle()
        assertNull(storage.getAccessToken())
        assertNull(storage.getRefreshToken())
        assertNull(storage.getCommandRelayUrl())
    }
}
