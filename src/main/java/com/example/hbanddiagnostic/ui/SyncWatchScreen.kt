/*
 * Reads one day of health readings from the watch, upserts each batch into the local store and
 * keeps a running count of inserted rows. It then hands off to finish(), which claims the watch,
 * runs one cloud sync, shows the result and marks the app flow as synced. Four triggers can call
 * finish(): reading completes, reading throws, the 15-second watchdog fires, or the user presses
 * the continue button. An atomic flag lets only the first of these through. Reader callbacks and
 * the coroutine change Compose state only through posts to a main-thread Handler, and a confirm
 * dialog lets the user forget the current watch through rePair.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.KnownWatchStore
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchAttachment
import com.example.hbanddiagnostic.WatchClaim
import com.example.hbanddiagnostic.WatchDataReader
import com.example.hbanddiagnostic.WatchLink
import com.example.hbanddiagnostic.store.LocalStore
import com.example.hbanddiagnostic.sync.SyncEngine
import com.example.hbanddiagnostic.sync.cloudClientFor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Onboarding sync step: pull the watch's health data into the local store,
// then sync it to the cloud and move on. Re-pairing a watch is available here too.
@Composable
fun SyncWatchScreen() {
    val context = LocalContext.current
    // Posting each state write to the main looper makes it run on the main thread, whatever thread
    // the reader callback or coroutine is on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val scope = rememberCoroutineScope()

    var progress by remember { mutableStateOf(0f) }
    var pulled by remember { mutableStateOf(0) }
    var statusDone by remember { mutableStateOf<String?>(null) }
    var syncing by remember { mutableStateOf(false) }
    var confirmRepair by remember { mutableStateOf(false) }
    var showContinue by remember { mutableStateOf(false) }

    val reader = remember { WatchDataReader(context) }
    val store = remember { LocalStore.get(context) }
    // Holds the sum of r.inserted across all onSamples batches; for example, batches that insert
    // 40 and then 12 rows leave 52.
    val insertedTotal = remember { AtomicInteger(0) }
    // Once set, this stays true for as long as the screen keeps this remembered instance, so
    // finish() does its work at most once.
    val done = remember { AtomicBoolean(false) }

    fun finish() {
        // Only the first caller flips false to true and goes on; every later caller, including the
        // Continue button pressed after a timeout, returns here without doing anything.
        if (!done.compareAndSet(false, true)) return
        val finalCount = insertedTotal.get()
        // Publishes the final count so the label shows the total even if the last per-batch post
        // was lost to ordering.
        mainHandler.post { pulled = finalCount }
        scope.launch {
            // Stop here if the watch is owned elsewhere.
            if (WatchClaim.claimConnected(context) == WatchClaim.Result.OWNED_ELSEWHERE) return@launch
            // Reached only when the claim is not OWNED_ELSEWHERE. In that case statusDone stays
            // null and markSynced is never posted, so the screen stays on this step.
            mainHandler.post { syncing = true }
            val engine = SyncEngine(context, store, cloudClientFor(context))
            val report = engine.syncOnce()
            mainHandler.post {
                syncing = false
                // Picks the message: a report that is not ok gives the offline-saved text; an ok
                // report with pushed = 3 gives sync_sent_n filled with 3; an ok report with 0
                // pushed gives the no-new-data text. A non-null statusDone switches the heading
                // and hides both progress indicators.
                statusDone = if (!report.ok) {
                    context.getString(R.string.sync_saved_offline)
                } else if (report.pushed > 0) {
                    context.getString(R.string.sync_sent_n, report.pushed)
                } else {
                    context.getString(R.string.no_new_data_yet)
                }
            }
            // Leaves the result message on screen for 1.4 seconds before the flow moves past this
            // step.
            delay(1400)
            mainHandler.post { AppFlow.markSynced() }
        }
    }

    // Keyed on Unit, so the read, the watchdog and the continue timer start once each time this
    // screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            // days = 1 limits the read to a single day of history.
            reader.readAllHealth(
                days = 1,
                onProgress = { p -> mainHandler.post { progress = p } },
                onSamples = { readings ->
                    val r = store.upsertAll(readings)
                    val total = insertedTotal.addAndGet(r.inserted)
                    mainHandler.post { pulled = total }
                },
                onComplete = { _ -> finish() },
            )
        } catch (_: Throwable) {
            // Any throwable from the read goes straight to finish(), so the cloud sync still runs
            // with whatever batches were already stored.
            finish()
        }
        // Watchdog in case onComplete never fires.
        mainHandler.postDelayed({ finish() }, 15_000)
        // Escape hatch so a stuck sync can never trap the user: offer to continue
        // without waiting after a few seconds.
        mainHandler.postDelayed({ showContinue = true }, 3_000)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("PSAIM", fontSize = 30.sp, fontWeight = FontWeight.Black,
                color = Color.White, letterSpacing = 2.sp)
            Text("AI Health Coaching", fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, color = Color(0xFF5FE6CB))
        }

        OnboardingProgress(OnboardingStep.SYNC)

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The heading reads "synced" as soon as finish() posts a result, even when that result
            // is the offline message.
            Text(
                if (statusDone != null) stringResource(R.string.watch_synced)
                else stringResource(R.string.syncing_your_watch),
                fontSize = 26.sp, fontWeight = FontWeight.Black, color = Color.White,
            )
            Text(
                statusDone ?: stringResource(R.string.sync_subtitle),
                fontSize = 17.sp, color = Color(0xFFCBD5E1),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (syncing) "☁️" else "📥", fontSize = 24.sp)
                // Syncing wins over the count: with pulled = 52 and syncing true, the cloud
                // message is shown instead of the readings count.
                val status = when {
                    syncing -> stringResource(R.string.sync_sending_cloud)
                    pulled > 0 -> stringResource(R.string.pulled_n_readings, pulled)
                    else -> stringResource(R.string.looking_for_data)
                }
                Text(text = status, modifier = Modifier.weight(1f), fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, color = Color.White)
            }
            // Progress is drawn only until a result exists. A spinner shows during the cloud push,
            // since that step posts no progress, and a bar tracks the reader's progress otherwise.
            if (statusDone == null) {
                if (syncing) {
                    CircularProgressIndicator(color = Color(0xFF5FE6CB))
                } else {
                    // Clamps out-of-range callback values, so 1.2 draws as a full bar and -0.1 as
                    // empty.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF5FE6CB), trackColor = Color.White.copy(alpha = 0.08f),
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // Lets the user continue past a stuck sync; shown above the re-pair button.
        if (showContinue && statusDone == null && !syncing) {
            // Appears after 3 seconds only while there is no result and no push is running.
            // Pressing it calls finish() directly, so the sync starts with whatever has been
            // stored so far.
            Button(
                onClick = { finish() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(vertical = 14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0x0FFFFFFF),
                ),
            ) { Text(stringResource(R.string.sync_continue_background), fontWeight = FontWeight.Bold) }
        }

        // Only opens the confirmation; nothing is forgotten until the dialog's confirm button
        // calls rePair.
        TextButton(onClick = { confirmRepair = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.pair_different_watch))
        }
    }
    // Drawn after the Column, outside it, so the dialog overlays the whole screen. Dismissing it
    // by tapping outside or pressing Cancel just clears the flag.
    if (confirmRepair) {
        AlertDialog(
            onDismissRequest = { confirmRepair = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRepair = false
                    rePair(context)
                }) { Text(stringResource(R.string.pair_different_watch)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRepair = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.repair_title)) },
            text = { Text(stringResource(R.string.repair_body)) },
            containerColor = Color(0xFF111A2E),
        )
    }
}

// Forget the known watch, sever it, and reset the synced flag.
private fun rePair(context: Context) {
    // The stored watch is forgotten only when an address is known. The sever and the synced-flag
    // reset always run.
    val current = WatchLink.mac.value
    // The address is read once into current, so forget and sever both receive the same value even
    // if WatchLink.mac changes in between.
    if (current != null) KnownWatchStore.forget(context, current)
    WatchAttachment.sever(context, current, "pair a different watch")
    AppFlow.resetSynced()
}
