/*
 * Renders one vehicle's screen from VehicleViewModel's ui state and sends every user action back
 * to the view model. A lifecycle observer calls vm.load() on each resume. The loading, waking,
 * error, command, pairing and relogin flags in that same state decide which spinners, messages and
 * buttons appear. Distances arrive in miles and are converted to km before they reach the settings
 * card.
 */
package com.pelbedex.phone.ui.vehicle

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelbedex.shared.api.ApiClient

/** The Fleet API reports distances in miles; the screen shows km. */
private const val KM_PER_MILE = 1.609344

/**
 * Loads the first vehicle on every resume, including the first show, and lays out its state,
 * the command cards and the relay settings. onRelogin runs after the view model has cleared the
 * stored tokens.
 */
@Composable
fun VehicleScreen(vm: VehicleViewModel, onRelogin: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Reading
    // value here makes the screen recompose on every new ui state.
    val state = vm.ui.collectAsStateWithLifecycle()
    val ui = state.value
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        // addObserver replays the events up to the owner's current state to a new observer. So on
        // a screen that is already resumed, the first ON_RESUME arrives at once and starts the
        // first load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.load()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VehicleScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    // remember has no key, so the draft keeps the URL from the first composition. A later change
    // to commandRelayUrl does not overwrite what the user is typing.
    val relayDraft = remember { mutableStateOf(ui.commandRelayUrl) }
    val vehicle = ui.vehicle
    val data = ui.vehicleData

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(vehicle?.displayName ?: "내 차량", style = MaterialTheme.typography.headlineMedium)
        if (vehicle != null) Text("상태: ${vehicle.state}", style = MaterialTheme.typography.bodyLarge)
        if (ui.isLoading) CircularProgressIndicator()
        ui.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Any state other than "online", such as "asleep", offers waking. While a wake is running,
        // the spinner replaces the button, so it cannot be pressed twice.
        if (vehicle != null && vehicle.state != "online") {
            if (ui.isWaking) {
                CircularProgressIndicator()
            } else {
                Button(onClick = { vm.wake() }) { Text("차량 깨우기") }
            }
        }

        ui.commandMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (ui.requiresVehicleKeyPairing) {
            Button(onClick = { openVehicleKeyPairing(context) }) { Text("차량에 키 등록하기") }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            content = VehicleSettingsContent(
                vehicle = vehicle,
                rangeKm = data?.chargeState?.batteryRange?.let { it * KM_PER_MILE },
                locked = data?.vehicleState?.locked,
                battery = data?.chargeState?.batteryLevel,
                odometerKm = data?.vehicleState?.odometer?.let { it * KM_PER_MILE },
                chargingState = data?.chargeState?.chargingState,
                climateOn = data?.climateState?.isClimateOn,
                carVersion = data?.vehicleState?.carVersion,
                vm = vm,
            ),
        )
        Card(modifier = Modifier.fillMaxWidth(), content = FrunkTrunkSettingsContent(vm, state))
        Card(modifier = Modifier.fillMaxWidth()) { VehicleScreenSettingsCardContent(relayDraft, vm) }

        // Always offered; stressed when the stored token can no longer read the vehicle's data.
        val relogin = {
            vm.relogin()
            onRelogin()
        }
        // Both branches run the same relogin action; only the button's emphasis changes.
        if (ui.requiresRelogin) {
            Button(onClick = relogin) { Text("다시 로그인") }
        } else {
            OutlinedButton(onClick = relogin) { Text("다시 로그인") }
        }
    }
}

private fun openVehicleKeyPairing(context: Context) {
    // With CATEGORY_BROWSABLE, only activities that declare they can be opened from a browser link
    // may take the intent.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.buildVehicleKeyUrl())).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No app can open the pairing page; nothing to do.
    }
}
