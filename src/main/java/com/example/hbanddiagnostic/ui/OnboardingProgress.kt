/*
 * Draws the onboarding stepper as one row: three segments with two dividers between them. The step
 * passed in fixes how each segment looks. segState compares each segment's fixed position, 1 to 3,
 * with that step's n. Segment then turns the resulting state into a numbered or checked circle and
 * a label.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.R

/**
 * Three-segment onboarding stepper: completed and current steps get a filled
 * circle (completed ones show a ✓), pending steps a faded one, with
 * dividers between the segments.
 */
@Composable
fun OnboardingProgress(current: OnboardingStep) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Segment(1, stringResource(R.string.onboarding_account), segState(1, current))
        // Both dividers carry weight 1f, so they split whatever width the three segments leave
        // over equally, while each segment keeps its own natural width.
        HorizontalDivider(modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.12f))
        Segment(2, stringResource(R.string.onboarding_connect), segState(2, current))
        HorizontalDivider(modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.12f))
        Segment(3, stringResource(R.string.onboarding_sync), segState(3, current))
    }
}

private fun segState(n: Int, current: OnboardingStep) = when {
    n < current.n -> SegState.DONE
    n == current.n -> SegState.ACTIVE
    else -> SegState.TODO
}

@Composable
private fun Segment(index: Int, label: String, state: SegState) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(
                    if (state == SegState.TODO) Color.White.copy(alpha = 0.08f) else Color(0xFF5FE6CB),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (state == SegState.DONE) "✓" else "$index",
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                color = if (state == SegState.TODO) Color(0xFF64748B) else Color(0xFF080D18),
                textAlign = TextAlign.Center,
            )
        }
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = if (state == SegState.TODO) Color(0xFF64748B) else Color.White,
        )
    }
}
