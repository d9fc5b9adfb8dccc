/*
 * Shows the current pipeline step inside a bordered, rounded card. The step comes from the shared
 * connection state, and the admin flag decides how much detail appears.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PipelineStatusItem(
  state: State<ConnectionState>,
  adminEnabled: State<Boolean>,
) {
    // The cast throws ClassCastException unless the state is ConnectionState.Pipeline at
    // composition time, so callers must show this item only in that state.
    val step = (state.value as ConnectionState.Pipeline).step
    Column(
      modifier = Modifier
          .fillMaxWidth()
          .background(SURFACE, RoundedCornerShape(12.dp))
          .border(1.dp, BORDER, RoundedCornerShape(12.dp))
          .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The progress indicator appears only for admins, while StepLabel is always drawn and also
      // receives the flag.
      if (adminEnabled.value) {
        PipelineProgress(step)
      }
      StepLabel(step, adminEnabled.value)
    }
  }
