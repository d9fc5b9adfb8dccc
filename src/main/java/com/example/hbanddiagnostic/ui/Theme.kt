/*
 * Holds the colors and font shared by the screens in two palettes. Small composables are built on
 * them, along with helpers that connect a callback-style watch operation to busy and status state.
 * run adapts MutableState holders to runAction's callbacks. allow reads a tick state, so a
 * composable that calls it recomposes when that tick changes, and then defers to allowTab.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.WatchEntitlements

// ---- The screens' palette: dark navy background, white text, slate muted text

val BG = Color(0xFF0B1220)
/**
 * Surface and border are low-alpha white, so they lighten whatever background lies under them
 * rather than being fixed colors.
 */
val SURFACE = Color.White.copy(alpha = 0.03f)
val BORDER = Color.White.copy(alpha = 0.07f)
val TEXT_MUTED = Color(0xFF94A3B8)
val TEXT_DIMMER = Color(0xFF64748B)
val DARK_MUTED = Color(0xFF94A3B8)

// ---- The diagnostics palette (settings body)

val Bg = Color(0xFF080D18)
val BgCard = Color(0xFF111A2E)
val Fg = Color(0xFFE2E8F0)
val FgMute = Color(0xFF64748B)
val Good = Color(0xFF5FE6CB)
val Bad = Color(0xFFFCA5A5)

val MONO = FontFamily.Monospace

/** A label with a switch. */
@Composable
fun RowToggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // When on, the track takes the Good accent and the thumb takes the diagnostics background.
        Switch(checked, onToggle, colors = SwitchDefaults.colors(checkedTrackColor = Good, checkedThumbColor = Bg))
    }
}

/** A label with its value between − and + buttons, which step it by [step]. */
@Composable
fun Stepper(label: String, value: String, step: Int = 1, onStep: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The buttons report only a signed delta, -step or +step (for step 5, -5 and +5). The
        // caller applies it and supplies the new display string, so any limits are the caller's.
        TextButton(onClick = { onStep(-step) }) { Text("−", color = Good, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        Text(value, color = Color.White, fontSize = 16.sp, fontFamily = MONO)
        TextButton(onClick = { onStep(step) }) { Text("+", color = Good, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
    }
}

/** A clickable card row of the diagnostics palette. */
@Composable
fun DiagRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Modifier order matters. The outer vertical padding sits outside the rounded clip. The clip
    // comes before background, border and clickable, so the fill and ripple stay rounded. The
    // final 14 dp padding lies inside the clickable area.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(BgCard)
            .border(1.dp, BORDER, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A full-width outlined action button in [color]. */
@Composable
fun QRButton(label: String, icon: ImageVector?, color: Color, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, color.copy(alpha = 0.5f)),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) Icon(icon, contentDescription = null, tint = color)
            Text(label, color = color, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Runs a watch write: busy while it runs, then [okMsg] or a failure line in [status]. */
fun run(busy: MutableState<Boolean>, status: MutableState<String>, okMsg: String, op: (done: (Boolean) -> Unit) -> Unit) =
    runAction({ busy.value = it }, { status.value = it }, okMsg, op)

/** [run] for callers that hold their state elsewhere. */
fun runAction(onBusyChange: (Boolean) -> Unit, onStatusChange: (String) -> Unit, okMsg: String, op: (done: (Boolean) -> Unit) -> Unit) {
    // Busy goes true before op starts. When op calls done, the status is set first and busy is
    // cleared after. A false result always shows the same connection hint, and if op never calls
    // done, busy stays true.
    onBusyChange(true)
    op { ok ->
        onStatusChange(if (ok) okMsg else "Failed — is the watch connected?")
        onBusyChange(false)
    }
}

/** Whether the entitlement policy allows [key]; reading [tick] recomposes the caller when the policy is refreshed. */
fun allow(tick: MutableState<Int>, key: String): Boolean = allowTab(tick.value, key)

/**
 * The answer comes from WatchEntitlements.isAllowed for the key.
 */
fun allowTab(tick: Int, key: String): Boolean = WatchEntitlements.isAllowed(key)
