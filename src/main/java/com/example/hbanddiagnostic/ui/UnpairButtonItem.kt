/*
 * Full-width outlined button that only sets the caller's confirmUnpairAccount flag to true,
 * leaving any actual unpairing to code that reads that flag.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun UnpairButtonItem(
  confirmUnpairAccount: MutableState<Boolean>,
  content: @Composable RowScope.() -> Unit,
) {
    // Repeated taps leave the flag true, and nothing here sets it back to false. The container is
    // transparent, so the faint border at 25% alpha forms the visible outline, and vertical
    // padding is 12dp with none horizontally.
    Button(
      onClick = { confirmUnpairAccount.value = true },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
      colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
      border = BorderStroke(1.dp, Color(0xFFFCA5A5).copy(alpha = .25f)),
      contentPadding = PaddingValues(horizontal = 0.dp, vertical = 12.dp),
      content = content,
    )
  }
