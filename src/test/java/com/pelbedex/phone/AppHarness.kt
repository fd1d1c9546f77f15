/*
 * Gives Robolectric tests a running app. @Before resets shared state and connects one watch. Tests
 * start MainActivity through launch, which records each controller so @After can destroy it.
 * Replies arrive on OkHttp threads, so tests wait with until or waitFor, which pump the main
 * looper and Compose between checks.
 */
package com.pelbedex.phone

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.Wearable
import com.pelbedex.phone.data.TokenStorage
import com.pelbedex.shared.model.TeslaToken
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.FakeAndroidKeyStore
import stubs.FleetServer
import java.time.Duration

/** Puts the stand-ins in place and drives MainActivity as Android launches it. */
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val storage get() = TokenStorage(app)
    val watch = Wearable.Watch("watch")

    @Before fun standIns() {
        // Android has one Application per process, a run one per test: drop the view model factory that holds the last one.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Order matters here. The key store provider must exist before the app first encrypts
        // storage. start runs only once per JVM, while reset clears the car, codes and tokens left
        // by the previous test.
        FakeAndroidKeyStore.install()
        FleetServer.start()
        FleetServer.reset()
        Wearable.connected += watch
    }

    /** Android would end the activities with the process; a test ends them itself. */
    @After fun end() {
        // Activities a test already destroyed itself, such as VehicleScreenTest's first launch,
        // are skipped.
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Runs the work that destruction posted, before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
        Wearable.connected.clear()
    }

    /** A signed-in user: the account's tokens are already stored. */
    fun signIn() = FleetServer.issueTokens().also { (access, refresh) ->
        storage.save(TeslaToken(access, refresh, 3600, "Bearer"))
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume, as a launcher start would.
     * setClass keeps the intent's action, category and data.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
            .also { launched += it }

    /** Runs the main looper (moving its clock by advance each round) until cond holds; network calls finish on other threads. */
    fun until(advance: Duration = Duration.ZERO, cond: () -> Boolean) {
        // The 15-second limit is wall-clock time, independent of the looper clock that advance
        // moves.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // With the default zero advance, only tasks already due run. A positive advance also
            // fires delayed work, such as polling.
            shadowOf(Looper.getMainLooper()).idleFor(advance)
            compose.waitForIdle()
            if (cond()) return
            if (System.currentTimeMillis() > deadline) { println("TREE " + compose.onRoot().printToString()); error("timed out") }
            Thread.sleep(20)
        }
    }

    /** Plays the browser: signs in at the stand-in with the query of the URL the app opened; returns the redirect. */
    fun signInInBrowser(authUrl: String): String = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url("${FleetServer.baseUrl}oauth2/v3/authorize?${authUrl.toHttpUrl().encodedQuery}").build())
        .execute().use { it.header("Location")!! }

    /**
     * A substring match, so "80%" also matches a longer label that contains it.
     */
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(vararg texts: String) = until { texts.all(::shown) }

    /** Scrolls the node into view where it sits in a scrolling column, then clicks it. */
    fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}
