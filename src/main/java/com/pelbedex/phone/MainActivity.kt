/*
 * Hosts the phone app's Compose UI in a blue Material theme and picks the screen from a loggedIn
 * flag. The redirect code is kept in Compose state, so a code delivered later through onNewIntent
 * recomposes LoginScreen, which clears it through onAuthCodeHandled once used. Returning from
 * VehicleScreen bumps a counter that keys the login view model, so the next sign-in starts from a
 * new one.
 */
package com.pelbedex.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelbedex.phone.data.TokenStorage
import com.pelbedex.phone.ui.login.LoginScreen
import com.pelbedex.phone.ui.vehicle.VehicleScreen
import com.pelbedex.shared.api.ApiClient

// Blue palette
private val BlueColorScheme = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4FF),
    onPrimaryContainer = Color(0xFF001945),
    secondary = Color(0xFF0288D1),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDE9FF),
    onSecondaryContainer = Color(0xFF001E2E),
    background = Color(0xFFF5F7FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFEEF2F8),
    onSurfaceVariant = Color(0xFF44546A),
    error = Color(0xFFBA1A1A)
)

/**
 * Shows the vehicle screen while a token is stored, else the login screen. The sign-in redirect
 * (REDIRECT_URI?code=...) arrives as a deep link, in onCreate or, while open, in onNewIntent.
 */
class MainActivity : ComponentActivity() {

    // Observable state, so setting it from onNewIntent after setContent has run recomposes
    // LoginScreen with the new code.
    private var authCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so the first composition already sees a code carried by the
        // launching intent.
        authCode = authCodeOf(intent)
        val storage = TokenStorage(applicationContext)
        setContent {
            MaterialTheme(colorScheme = BlueColorScheme) {
                // Seeded from storage once, at first composition; after that only the two
                // callbacks below change it, not later writes to storage.
                var loggedIn by remember { mutableStateOf(storage.isLoggedIn()) }
                // Each sign-in gets a fresh LoginViewModel, so one left in Success can't skip the next.
                var signIns by remember { mutableIntStateOf(0) }
                if (loggedIn) {
                    // Its trailing callback bumps signIns before showing login again, so that
                    // LoginScreen gets a new key.
                    VehicleScreen(viewModel()) {
                        signIns++
                        loggedIn = false
                    }
                } else {
                    // The key is "login0" on the first sign-in, "login1" after the first return
                    // from VehicleScreen, and so on.
                    LoginScreen(
                        viewModel = viewModel(key = "login$signIns"),
                        authCode = authCode,
                        onAuthCodeHandled = { authCode = null },
                        onSuccess = { loggedIn = true },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a matching intent replaces authCode, so an unrelated intent leaves a pending code
        // in place.
        authCodeOf(intent)?.let { authCode = it }
    }

    // Null when the intent or its data is missing, the URI doesn't start with REDIRECT_URI, or
    // there is no code parameter; REDIRECT_URI?code=abc yields "abc".
    private fun authCodeOf(intent: Intent?): String? = intent?.data
        ?.takeIf { it.toString().startsWith(ApiClient.REDIRECT_URI) }
        ?.getQueryParameter("code")
}
