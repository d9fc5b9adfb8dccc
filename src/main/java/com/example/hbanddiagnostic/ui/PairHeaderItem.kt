/*
 * Renders the pairing screen's header as a tappable column of three styled, resource-backed text
 * lines. Each tap increments a counter held in caller-owned MutableState, so the count persists
 * across recompositions only while the caller keeps the same state object. When the count reaches
 * the threshold, demo mode is switched on through AppFlow.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.R

@Composable
internal fun PairHeaderItem(headerTaps: MutableState<Int>) {
    Column(
      // Seven taps on the header switch the app into demo mode.
      modifier = Modifier.clickable(onClick = {
          headerTaps.value++
          if (headerTaps.value >= 7) {
            // The counter is zeroed before demo mode is enabled, so another full series of taps is
            // needed to trigger it again. For example, the seventh tap moves the count from 6 to
            // 7, passes the check and resets it to 0.
            headerTaps.value = 0
            AppFlow.enableDemoMode()
          }
        }),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = stringResource(R.string.pair_step_label),
        color = Color(0xFF5FE6CB),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
      )
      Text(
        text = stringResource(R.string.pair_title),
        color = Color.White,
        fontSize = 26.sp,
        fontWeight = FontWeight.Black,
      )
      Text(
        text = stringResource(R.string.pair_subtitle),
        color = Color(0xFFCBD5E1),
        fontSize = 16.sp,
      )
    }
  }
