package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Content of the send button; shows progress while a send is running
@Composable
internal fun RowScope.SendButtonLabel(sendStatus: MutableState<SendStatus>) {
    // Only SENDING switches to the progress text, and any other status shows the send prompt.
    // Reading the value here recomposes the label when it changes.
    Text(
        text = if (sendStatus.value == SendStatus.SENDING) "Sending…" else "⌚  Send to Watch",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = MONO
    )
}
