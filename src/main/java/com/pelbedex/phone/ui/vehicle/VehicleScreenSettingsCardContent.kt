/*
 * Renders the relay settings form inside a card: a hint, a single-line URL field bound to a
 * caller-owned draft, and save and clear buttons. Typing only changes the draft; the view model
 * receives a URL only when a button is pressed.
 */
package com.pelbedex.phone.ui.vehicle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The draft state belongs to the caller, so typed text lives as long as the caller keeps that
 * state.
 */
@Composable
internal fun ColumnScope.VehicleScreenSettingsCardContent(
    relayDraft: MutableState<String>,
    vm: VehicleViewModel
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "같은 Wi-Fi에 있는 PC에서 relay를 실행한 뒤 주소를 넣어주세요. 예: http://192.168.0.10:8080",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedTextField(
            value = relayDraft.value,
            onValueChange = { relayDraft.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Relay URL") },
            placeholder = { Text("http://192.168.0.10:8080") },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the draft exactly as typed, so saving an empty field passes an empty string.
            Button(onClick = { vm.updateCommandRelayUrl(relayDraft.value) }) {
                Text("저장")
            }
            // Clears both the draft and the stored relay URL
            OutlinedButton(onClick = {
                relayDraft.value = ""
                vm.updateCommandRelayUrl("")
            }) {
                Text("지우기")
            }
        }
    }
}
