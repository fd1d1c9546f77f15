/*
 * Builds the main vehicle settings column from vehicle fields passed in by the caller, and shows a
 * loading row until a vehicle is present. The door lock and climate toggles send the command
 * opposite to the current state through the view model. Both toggles stay disabled while that
 * state is null. The battery and vehicle info rows are read-only and fill missing values with
 * placeholders.
 */
package com.pelbedex.phone.ui.vehicle

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.pelbedex.shared.model.Vehicle
import com.pelbedex.shared.repository.TeslaCommand

/**
 * Apart from vehicle, a null parameter means the value is not known yet. A null value hides a row
 * only in the vehicle info case.
 */
internal fun VehicleSettingsContent(
    vehicle: Vehicle?,
    rangeKm: Double?,
    locked: Boolean?,
    battery: Int?,
    odometerKm: Double?,
    chargingState: String?,
    climateOn: Boolean?,
    carVersion: String?,
    vm: VehicleViewModel,
): @Composable ColumnScope.() -> Unit = {
    if (vehicle == null) {
        LoadingRow("차량 정보를 불러오는 중입니다.")
    } else {
        SettingToggleRow(
            icon = if (locked == true) Icons.Filled.Lock else Icons.Filled.LockOpen,
            iconTint = MaterialTheme.colorScheme.primary,
            title = "도어 잠금",
            subtitle = when (locked) {
                true -> "문이 잠겨 있습니다."
                false -> "문이 열려 있습니다."
                null -> "상태를 불러오는 중입니다."
            },
            checked = locked == true,
            enabled = locked != null,
            onToggle = remember(vm, locked) {
                {
                    // The handler is remembered with locked as a key, so a state change rebuilds
                    // it; without the key it would keep the old value. For example, locked true
                    // sends UNLOCK.
                    vm.sendCommand(if (locked == true) TeslaCommand.UNLOCK else TeslaCommand.LOCK)
                }
            },
        )
        SettingsDivider()
        SettingToggleRow(
            icon = Icons.Filled.AcUnit,
            iconTint = Color(0xFF0288D1),
            title = "공조",
            subtitle = when (climateOn) {
                true -> "공조가 켜져 있습니다."
                false -> "공조가 꺼져 있습니다."
                null -> "상태를 불러오는 중입니다."
            },
            checked = climateOn == true,
            enabled = climateOn != null,
            onToggle = remember(vm, climateOn) {
                {
                    // The handler is keyed on climateOn for the same reason, so climateOn false
                    // sends CLIMATE_ON.
                    vm.sendCommand(if (climateOn == true) TeslaCommand.CLIMATE_OFF else TeslaCommand.CLIMATE_ON)
                }
            },
        )
        SettingsDivider()
        SettingValueRow(
            icon = Icons.Filled.BatteryChargingFull,
            iconTint = Color(0xFF2E7D32),
            title = "배터리",
            subtitle = buildString {
                // The charging state text is shown exactly as received.
                append(chargingState ?: "상태 정보 없음")
                // Range is rounded to whole kilometres, so 312.6 becomes " · 313 km". The suffix
                // is left off when range is null.
                if (rangeKm != null) append(" · %.0f km".format(rangeKm))
            },
            value = battery?.let { "$it%" } ?: "-",
        )
        // The row appears when either the version is non-blank or the odometer is known. The
        // divider sits inside this check, so no divider is left trailing after the battery row.
        if (!carVersion.isNullOrBlank() || odometerKm != null) {
            SettingsDivider()
            SettingValueRow(
                icon = Icons.Filled.DirectionsCar,
                iconTint = Color(0xFF6D4C41),
                title = "차량 정보",
                subtitle = carVersion?.takeIf { it.isNotBlank() } ?: "소프트웨어 정보 없음",
                value = odometerKm?.let { "%.0f km".format(it) } ?: "-",
            )
        }
    }
}
