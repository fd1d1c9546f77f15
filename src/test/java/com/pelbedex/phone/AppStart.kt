/*
 * Walks a fresh launch through login and prints what a user would see. It shows the login screen,
 * the URL the login button hands to the browser, and the vehicle screen once newIntent has
 * delivered the redirect and battery data shows. It then prints every message the watch received.
 * It asserts nothing; only waitFor's timeout can fail it.
 */
package com.pelbedex.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): launches the app from the launcher with the stand-ins in place, signs in as a
 * user would, and prints each screen and what the watch received. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppHarness() {

    /**
     * The unmerged tree keeps each Text node separate, so text merged into a button is printed
     * too.
     */
    private fun printScreen(title: String) = println("== $title\n" +
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString("\n"))

    @Test fun start() {
        val app = launch()
        waitFor("Login with Tesla")
        printScreen("login screen")
        click("Login with Tesla")
        val browser = shadowOf(app.get()).nextStartedActivity.dataString!!
        println("== browser opens $browser")
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(signInInBrowser(browser))))
        waitFor("80%")
        printScreen("vehicle screen")
        watch.received.forEach { (path, data) -> println("== watch '${watch.id}' received on $path: ${String(data)}") }
    }
}
