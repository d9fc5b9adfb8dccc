package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ResetButtonItem(
  private val viewModel: ConnectionManager,
  private val content: @Composable RowScope.() -> Unit,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // Label content comes from the caller. A tap calls reset() directly, with no confirmation
    // step.
    TextButton(onClick = { viewModel.reset() }, modifier = Modifier.fillMaxWidth(),
      content = content)
  }
}
