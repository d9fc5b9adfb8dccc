/*
 * Renders the onboarding step that links the watch to a cloud account, either with a code typed in
 * by hand or with a QR code read by the scanner, and runs the claim. All state lives in remembered
 * Compose variables on this screen. Every entry point (Connect, a scanned QR, Retry) goes through
 * claim. If CloudConfig already reports a pairing, claim parks the request in pendingClaim and
 * opens a confirmation dialog; otherwise it calls performClaim directly. performClaim sets busy
 * and launches a coroutine that redeems the code with CloudPairing and then registers the watch
 * with WatchClaim; on failure it sets error and keeps lastAttempt, so a Retry button appears.
 */
package com.example.hbanddiagnostic.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.CloudPortal
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchClaim
import com.example.hbanddiagnostic.sync.CloudConfig
import com.example.hbanddiagnostic.sync.CloudPairing
import com.example.hbanddiagnostic.sync.DeviceState
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Onboarding screen that links the watch to a cloud account: the user opens
 * the web portal, then types the code it shows or scans its QR code.
 */
@Composable
fun LinkScreen() {
    // The context is used for the pairing checks, for string lookups and for starting the portal
    // activity, and performClaim captures it inside its coroutine.
    val context = LocalContext.current
    // The scope is tied to this composition, so a claim that is still running when the screen
    // leaves the composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // The code is always stored uppercased by the text field's onValueChange, and only a
    // successful claim clears it.
    var code by remember { mutableStateOf("") }
    // While this is true, the early return below replaces the whole form with the scanner.
    var scanning by remember { mutableStateOf(false) }
    // This is true from the start of performClaim until its coroutine ends on either path. It
    // disables Connect, Scan and Retry and shows the spinner.
    var busy by remember { mutableStateOf(false) }
    // When null, both the error text and the Retry button are hidden. It is cleared when a claim
    // starts and when the scanner is opened.
    var error by remember { mutableStateOf<String?>(null) }
    // Replacing an already-linked account is confirmed with the user first.
    var confirmTakeover by remember { mutableStateOf(false) }
    // A takeover is deferred until the user confirms the dialog.
    var pendingClaim by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Tapping the brand header 7 times enables demo mode.
    var brandTaps by remember { mutableStateOf(0) }
    // The last attempted api/code pair, kept so a failed claim can be retried.
    var lastAttempt by remember { mutableStateOf<Pair<String, String>?>(null) }
    // This is remembered with no keys, so it is read once when the screen enters composition and
    // only picks the relink or normal title and subtitle.
    val needsRepair = remember { CloudConfig.needsRepair(context) }

    /**
     * Redeems the code with the cloud, then registers the connected watch.
     * On failure the error is shown and the attempt is kept for a retry.
     */
    fun performClaim(api: String, claimCode: String) {
        // Setting busy before the launch disables the action buttons on the next recomposition, so
        // a second tap cannot start a parallel claim from those buttons.
        busy = true
        error = null
        // The pair is recorded before the network call, so a failure leaves it in place for the
        // Retry button.
        lastAttempt = api to claimCode
        scope.launch {
            try {
                // The order matters: the watch is registered only after the cloud claim returns.
                // If claim throws, claimConnected never runs. If claimConnected throws, the error
                // is shown and Retry repeats both steps.
                CloudPairing.claim(context, api, claimCode)
                WatchClaim.claimConnected(context)
                // On success the typed code and the retry data are cleared, so the form is empty
                // again.
                busy = false
                code = ""
                lastAttempt = null
            } catch (e: Exception) {
                // Network failures get a plain, actionable hint.
                error = if (e is IOException) {
                    context.getString(R.string.link_offline_hint)
                } else {
                    // Any other exception shows its own message, or the fixed fallback text when
                    // the message is null.
                    e.message ?: "Pairing failed"
                }
                // busy is reset on the failure path as well, so the buttons re-enable and Retry
                // can be pressed.
                busy = false
            }
        }
    }

    /** Claim immediately, unless an account is already linked: then ask first. */
    fun claim(apiBase: String, claimCode: String) {
        // Pairing is checked at the moment of the request, not when the screen is composed.
        if (CloudConfig.isPaired(context)) {
            // The request is held here until the dialog's confirm button hands it to performClaim.
            pendingClaim = apiBase to claimCode
            confirmTakeover = true
        } else {
            performClaim(apiBase, claimCode)
        }
    }

    fun open() {
        // Opens the portal address that CloudPortal returns in whichever app handles a VIEW intent
        // for that URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CloudPortal.url(context))))
    }

    if (scanning) {
        // Arguments are passed by position: the result callback, a callback that only closes the
        // scanner, and the caption text.
        QRScannerView(
            { raw ->
                CloudPairing.parse(raw)?.let { payload ->
                    scanning = false
                    // scanning is cleared first, so the form returns and can show either the
                    // takeover dialog or the spinner.
                    claim(payload.api, payload.code)
                }
                // Unrecognized codes are ignored and the scanner stays open.
            },
            { scanning = false },
            stringResource(R.string.link_qr_caption),
        )
        // Nothing below is composed while the scanner is showing, including the takeover dialog.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .clickable {
                    // Taps are counted without any time limit, and the counter resets only on the
                    // seventh tap or when the screen leaves composition. For example, tap seven
                    // calls enableDemoMode and sets the count back to 0.
                    brandTaps++
                    if (brandTaps >= 7) {
                        brandTaps = 0
                        AppFlow.enableDemoMode()
                    }
                },
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("ORBIS", color = Color.White, fontSize = 30.sp,
                fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Text("AI Health Coaching", color = Color(0xFF5FE6CB), fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }

        // Marks the account step as the current one in the shared onboarding progress bar.
        OnboardingProgress(OnboardingStep.ACCOUNT)

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (needsRepair) stringResource(R.string.link_title_relink)
                else stringResource(R.string.link_title),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                if (needsRepair) stringResource(R.string.link_subtitle_relink)
                else stringResource(R.string.link_subtitle),
                color = Color(0xFFCBD5E1),
                fontSize = 17.sp,
            )
        }

        Button(
            onClick = { open() },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5), contentColor = Color.White),
            contentPadding = PaddingValues(vertical = 18.dp),
        ) {
            Text("Open Portal")
        }

        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Step(1, stringResource(R.string.link_step1_title), stringResource(R.string.link_step1_sub))
            Step(2, stringResource(R.string.link_step2_title), stringResource(R.string.link_step2_sub))
            Step(3, stringResource(R.string.link_step3_title), stringResource(R.string.link_step3_sub))
        }

        // Manual entry of the code shown by the portal.
        Text(stringResource(R.string.link_enter_code), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            ),
            placeholder = { Text("CODE") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
        )

        // A code made only of spaces keeps Connect disabled. The code is sent exactly as typed,
        // without trimming.
        val canConnect = !busy && code.isNotBlank()
        Button(
            onClick = { claim("https://app.orbis.example", code) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConnect,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4F46E5),
                contentColor = Color.White,
                disabledContainerColor = Color(0xFF4F46E5).copy(alpha = 0.4f),
                disabledContentColor = Color.White.copy(alpha = 0.6f),
            ),
            contentPadding = PaddingValues(vertical = 18.dp),
        ) { Text("Connect") }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(
                onClick = { error = null; scanning = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.5.dp, Color(0xFF5FE6CB).copy(alpha = 0.4f)),
                contentPadding = PaddingValues(vertical = 16.dp),
            ) { Text("Scan QR") }
            Text(
                stringResource(R.string.link_scan_hint),
                color = Color(0xFF94A3B8),
                fontSize = 14.sp,
            )
        }

        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        // Retry appears only when lastAttempt is set, which is the case after any failed
        // performClaim.
        error?.let { msg ->
            Text(msg, color = Color(0xFFFCA5A5), fontSize = 15.sp)
            lastAttempt?.let { (api, claimCode) ->
                Button(
                    onClick = { claim(api, claimCode) },
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5), contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
                ) { Text("Retry") }
            }
        }
    }

    if (confirmTakeover) {
        // The currently linked account's email is shown in the dialog body, with a dash when it is
        // unknown.
        val linked = DeviceState.accountEmail(context) ?: "—"
        // Confirm clears pendingClaim before running it, so the stored pair is used once. Both
        // dismiss paths drop it, so a later confirm cannot replay an old request.
        AlertDialog(
            onDismissRequest = { confirmTakeover = false; pendingClaim = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmTakeover = false
                    pendingClaim?.let { pendingClaim = null; performClaim(it.first, it.second) }
                }) { Text("Take over") }
            },
            dismissButton = {
                TextButton(onClick = { confirmTakeover = false; pendingClaim = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Take over?") },
            text = { Text(stringResource(R.string.link_takeover_body, linked)) },
            containerColor = Color(0xFF111A2E),
        )
    }
}

/**
 * Draws one instruction row: a round badge holding the step number beside a title and a grey
 * subtitle.
 */
@Composable
private fun Step(n: Int, title: String, sub: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(Color(0xFF5FE6CB)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                n.toString(),
                color = Color(0xFF080D18),
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
        }
        // The title and subtitle are stacked to the right of the badge and are aligned to its top
        // edge by the Row.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = Color(0xFF94A3B8), fontSize = 14.sp)
        }
    }
}
