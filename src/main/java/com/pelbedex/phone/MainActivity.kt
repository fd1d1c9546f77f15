package com.pelbedex.phone

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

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
