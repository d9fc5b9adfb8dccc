/*
 * Full-width text button that calls reset on the given ConnectionManager and renders the caller's
 * row content as its label.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ResetButtonItem(
  viewModel: ConnectionManager,
  content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick = { viewModel.reset() }, modifier = Modifier.fillMaxWidth(),
      content = content)
  }
