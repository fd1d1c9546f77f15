/*
 * Shows a login screen that opens the Tesla sign-in page in a browser and passes any returned
 * authorization code to the view model. The view model's state drives the UI: a spinner while
 * loading, an error message with a retry button, or otherwise a login button. A non-blank auth
 * code is given to exchangeCode, then reported through onAuthCodeHandled. Reaching
 * LoginState.Success calls onSuccess.
 */
package com.pelbedex.phone.ui.login

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbedex.shared.api.ApiClient

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    authCode: String?,
    onAuthCodeHandled: () -> Unit,
    onSuccess: () -> Unit
) {
    // Collection pauses while the screen's lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on state, so onSuccess runs when state changes to a Success value, not on every
    // recomposition.
    LaunchedEffect(state) {
        if (state is LoginState.Success) onSuccess()
    }

    // Reruns only when authCode changes; null or blank codes do nothing and are not reported as
    // handled.
    LaunchedEffect(authCode) {
        if (!authCode.isNullOrBlank()) {
            viewModel.exchangeCode(authCode)
            onAuthCodeHandled()
        }
    }

    // Remembered per context, so recompositions reuse the same click lambda.
    val startLogin = remember(context) { { openTeslaLogin(context) } }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(text = "pelbeDex", style = MaterialTheme.typography.displayMedium)
            Text(text = "Tesla vehicle control", style = MaterialTheme.typography.bodyLarge)

            // Binding state to current lets the Error branch read its message; every other state,
            // Success included, shows the login button.
            when (val current = state) {
                is LoginState.Loading -> CircularProgressIndicator()
                is LoginState.Error -> {
                    Text(text = current.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = startLogin) { Text("Try Again") }
                }
                else -> {
                    Button(onClick = startLogin) { Text("Login with Tesla") }
                }
            }
        }
    }
}

private fun openTeslaLogin(context: Context) {
    val url = ApiClient.buildAuthUrl()
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // Restricts the match to activities that can be opened from a link.
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    try {
        // If no app can open the URL, the screen stays as it is.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No app can open the login page; nothing to do.
    }
}
