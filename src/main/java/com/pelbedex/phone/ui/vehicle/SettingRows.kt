/*
 * Builds the rows of a settings list. SettingRow lays out a leading icon, a title over a subtitle,
 * and a trailing slot. The public toggle, value and button rows differ only in the control they
 * put in that slot. No row holds state: values come in as parameters and actions go out through
 * callbacks. SettingsDivider uses the same 16 dp inset as the rows, so it lines up with them.
 */
package com.pelbedex.phone.ui.vehicle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * One settings row: the tinted icon, the title over the subtitle, and the trailing control.
 */
@Composable
private fun SettingRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With a null contentDescription the icon is decorative, so accessibility services read
        // only the title and subtitle.
        Icon(icon, contentDescription = null, tint = iconTint)
        // The weight gives the text column all the width left after the icon and the trailing
        // control, so a long title wraps instead of pushing the control off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}

@Composable
fun SettingToggleRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) = SettingRow(icon, iconTint, title, subtitle) {
    // The new checked value is dropped and onToggle gets no argument, so the caller must flip its
    // own state. Until that state changes, the switch keeps showing checked. A disabled switch
    // never calls onToggle.
    Switch(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
}

@Composable
fun SettingValueRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    value: String,
) = SettingRow(icon, iconTint, title, subtitle) {
    Text(value, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun SettingButtonRow(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    buttonText: String,
    enabled: Boolean,
    onClick: () -> Unit,
) = SettingRow(icon, iconTint, title, subtitle) {
    Button(onClick = onClick, enabled = enabled) { Text(buttonText) }
}

@Composable
fun SettingsDivider() = HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

@Composable
fun LoadingRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A 20 dp size with a 2 dp stroke keeps the spinner about the height of the text beside
        // it.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
