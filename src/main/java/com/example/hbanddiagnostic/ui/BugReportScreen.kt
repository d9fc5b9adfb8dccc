/*
 * Shows the bug report form and submits it through BugReport.submit on a coroutine tied to the
 * screen. All form state lives in remembered Compose state. The submit button stays disabled until
 * both title and description hold non-blank text, and also while a submit is running. A successful
 * submit sets sent, which replaces the form with a confirmation and a Done button. A failed submit
 * sets failed, which keeps the typed fields and shows an error line above the button so the user
 * can retry.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.BugReport
import com.example.hbanddiagnostic.R
import kotlinx.coroutines.launch

/** The bug report form: title and description are required; sent with diagnostics through BugReport. */
@Composable
fun BugReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Starts at "normal", one of the three chip values below, so exactly one chip is always
    // selected; this string is what gets submitted.
    var severity by remember { mutableStateOf("normal") }
    var includeEmail by remember { mutableStateOf(false) }
    // While true, the submit button is disabled and shows the submitting label; only the launched
    // submit clears it when it returns.
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.bug_title), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // Once sent is true, return@Column ends this Column's content here, so none of the form
        // below is drawn.
        if (sent) {
            Text(stringResource(R.string.bug_submitted_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.bug_submitted_body), color = TEXT_MUTED, fontSize = 14.sp)
            Button(onClick = onBack) { Text(stringResource(R.string.common_done)) }
            return@Column
        }
        Text(stringResource(R.string.bug_intro), color = TEXT_MUTED, fontSize = 14.sp)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.bug_field_title)) }, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.bug_field_desc)) }, minLines = 4)
        Text(stringResource(R.string.bug_field_severity), color = Color.White, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair maps the severity string kept in state to the resource shown on its chip;
            // tapping a chip replaces the previous value.
            for ((value, label) in listOf("low" to R.string.bug_sev_low, "normal" to R.string.bug_sev_normal, "high" to R.string.bug_sev_high)) {
                FilterChip(selected = severity == value, onClick = { severity = value }, label = { Text(stringResource(label)) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(includeEmail, { includeEmail = it })
            Text(stringResource(R.string.bug_include_email), color = Color.White, fontSize = 14.sp)
        }
        Text(stringResource(R.string.bug_diag_note), color = TEXT_DIMMER, fontSize = 12.sp)
        if (failed) Text(stringResource(R.string.bug_error), color = Bad, fontSize = 14.sp)
        // Clearing failed before launching hides the previous error while the new attempt runs.
        Button(
            onClick = {
                sending = true
                failed = false
                scope.launch {
                    // Runs in rememberCoroutineScope, so it is cancelled if the screen leaves
                    // composition. The trimmed text is sent, and because the button requires
                    // non-blank fields, trimming never yields an empty title or description.
                    val ok = BugReport.submit(context, title.trim(), description.trim(), severity, includeEmail)
                    sending = false
                    // A failure leaves every field as typed; a success makes the next composition
                    // show only the confirmation.
                    if (ok) sent = true else failed = true
                }
            },
            enabled = !sending && title.isNotBlank() && description.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(if (sending) R.string.bug_submitting else R.string.bug_submit)) }
    }
}
