/*
 * Draws one lazy-list row with a green check icon and a status line whose text, size and font
 * follow the admin flag. Both State objects are read during composition, so a change to either one
 * recomposes the row.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.R

// Green banner shown while connected; in admin mode it also shows the device MAC.
@Composable
internal fun LazyItemScope.ConnectedStatusItem(
    adminEnabled: State<Boolean>,
    state: State<ConnectionState>,
) {
    // The same green is used for the fill, the border, the icon and the text. The fill is 8%
    // opaque and the border 20%, which gives a faint tinted box with a slightly stronger edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF22C55E).copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF22C55E).copy(alpha = 0.2f), RoundedCornerShape(10.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the text next to the icon already states the
        // status for accessibility.
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF22C55E))
        Text(
            text = if (adminEnabled.value) {
                "Connected \u2014 " + (state.value as ConnectionState.Connected).mac
            } else {
                stringResource(R.string.connected_check)
            },
            color = Color(0xFF22C55E),
            fontSize = if (adminEnabled.value) 13.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = if (adminEnabled.value) FontFamily.Monospace else FontFamily.Default,
        )
    }
}
