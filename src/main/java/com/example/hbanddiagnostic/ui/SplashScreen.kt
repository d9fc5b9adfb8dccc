/*
 * Shows the app logo full screen on the background color and calls onDismiss on a tap or after
 * 1500 ms.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.hbanddiagnostic.ui.components.AppLogo
import kotlinx.coroutines.delay

/** Full-screen brand overlay; a tap or a short delay dismisses it. */
@Composable
fun SplashScreen(onDismiss: () -> Unit) {
    // The effect is cancelled if the splash leaves composition first, so the timer fires only
    // while it is shown.
    LaunchedEffect(Unit) {
        delay(1500)
        onDismiss()
    }
    Box(Modifier.fillMaxSize().background(BG).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
        AppLogo()
    }
}
