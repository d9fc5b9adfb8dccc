/*
 * Presents the screen for a band that another account owns, using four remembered flags to switch
 * between two layouts. Before any failure, the main takeover button only opens a confirmation
 * dialog, and confirming it calls takeOver. After a failure, the layout switches to a web-handoff
 * button and a takeover retry that skips the dialog. takeOver reads the band address, API base and
 * token, runs a forced claim in the screen's coroutine scope and sets busy around the request. On
 * success it clears AppFlow's owned-elsewhere flag; otherwise it sets takeoverFailed, which
 * nothing in this file resets.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.handoffDestination
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.CloudPairing
import com.example.hbanddiagnostic.CloudPortal
import com.example.hbanddiagnostic.sync.WebHandoff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shown when the paired band belongs to a different account. Offers an explicit, confirmed
 * takeover (a forced claim of the band for this account); if that fails, offers opening the web
 * app or retrying the takeover. Pairing a different watch is always available.
 */
@Composable
fun WatchTakenScreen(onPairDifferent: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Covers only the claim request. While it is true the progress spinner shows and every
    // takeover and pairing button is disabled.
    var busy by remember { mutableStateOf(false) }
    var confirmTakeover by remember { mutableStateOf(false) }
    // Chooses both the body text and which button set appears. Once it is true, the confirm-first
    // path stays gone while this composition is alive.
    var takeoverFailed by remember { mutableStateOf(false) }
    // Kept apart from busy so the handoff spinner draws inside its own button and the
    // pair-different button stays usable during the handoff.
    var handoffBusy by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(BG).padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("⌚", fontSize = 56.sp)
        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.watch_taken_title), color = Color.White,
            fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // Switches to watch_taken_body once a takeover has failed; before that the choice wording
        // is shown.
        Text(
            stringResource(if (takeoverFailed) R.string.watch_taken_body else R.string.watch_taken_choice_body),
            color = Color(0xFFCBD5E1), fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 22.sp,
        )
        Spacer(Modifier.height(28.dp))
        // The spinner sits above the buttons and pushes them down while the claim is in flight.
        if (busy) {
            CircularProgressIndicator(color = Color(0xFF5FE6CB))
            Spacer(Modifier.height(16.dp))
        }
        if (!takeoverFailed) {
            Button(
                onClick = { confirmTakeover = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                contentPadding = PaddingValues(vertical = 16.dp),
            ) { Text(stringResource(R.string.watch_take_over), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
        } else {
            // Open the web app using a handoff ticket and the portal URL.
            Button(
                onClick = {
                    if (handoffBusy) return@Button
                    handoffBusy = true
                    scope.launch {
                        // The handoff ticket fetch runs inside the coroutine so the click handler
                        // never blocks. The result is turned into a single string and parsed as
                        // the URI to view.
                        val dest = handoffDestination(WebHandoff.fetch(context), CloudPortal.url(context))
                        // runCatching swallows a failing startActivity, such as
                        // ActivityNotFoundException when nothing handles the URI, so the next line
                        // still resets handoffBusy.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dest))) }
                        handoffBusy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && !handoffBusy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                contentPadding = PaddingValues(vertical = 16.dp),
            ) {
                if (handoffBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.open_app_psaim),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The retry calls takeOver directly with no confirmation dialog. Another failure just
            // sets takeoverFailed to true again, so the layout stays the same.
            Button(
                onClick = { takeOver(context, scope, setBusy = { busy = it }, onFailed = { takeoverFailed = true }) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x0FFFFFFF)),
                contentPadding = PaddingValues(vertical = 16.dp),
            ) { Text(stringResource(R.string.watch_take_over), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
        }
        // Disabled only while busy, not while handoffBusy, so the user can leave during a slow
        // handoff.
        Button(
            onClick = onPairDifferent,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0x0FFFFFFF)),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) { Text(stringResource(R.string.pair_different_watch), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
    }

    // Drawn outside the Column as an overlay. The confirm action clears confirmTakeover before
    // calling takeOver, so the dialog closes before the request starts.
    if (confirmTakeover) {
        AlertDialog(
            onDismissRequest = { confirmTakeover = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmTakeover = false
                    takeOver(context, scope, setBusy = { busy = it }, onFailed = { takeoverFailed = true })
                }) { Text(stringResource(R.string.watch_take_over), color = Color(0xFFEF4444), fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmTakeover = false }) { Text(stringResource(R.string.discard_cancel), color = DARK_MUTED) } },
            title = { Text(stringResource(R.string.watch_take_over_confirm_title)) },
            text = { Text(stringResource(R.string.watch_take_over_confirm_body)) },
        )
    }
}

/** Force-claims the band for this account; reports failure when unconfigured or rejected. */
private fun takeOver(context: Context, scope: CoroutineScope, setBusy: (Boolean) -> Unit, onFailed: () -> Unit) {
    // A missing band address, API base or token fails at once, without a network call and without
    // touching busy, so the screen simply switches to the failed layout.
    val mac = WatchLink.mac.value
    val base = CloudConfig.apiBaseUrl(context)
    val token = CloudConfig.token(context)
    if (mac == null || base == null || token == null) {
        onFailed()
        return
    }
    // Set before launch so the buttons are disabled on the next frame, before the request begins.
    setBusy(true)
    scope.launch {
        // force = true asks for the claim even though the band is registered elsewhere. Any result
        // other than true, including null if the result is nullable, counts as failure below.
        val ok = CloudPairing.claimWatch(base, token, mac, force = true)
        // Cleared before the branch so both outcomes re-enable the buttons. If the scope is
        // cancelled mid-request, this line and the branch never run.
        setBusy(false)
        if (ok == true) {
            // Claim succeeded: clear the owned-elsewhere gate.
            AppFlow.setWatchOwnedElsewhere(false)
        } else {
            // Failure gives no message of its own; the only visible effect is the switch in body
            // text and buttons.
            onFailed()
        }
    }
}
