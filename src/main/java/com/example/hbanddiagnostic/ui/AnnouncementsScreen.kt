/*
 * Shows the announcements held by AnnouncementStore and lets the user mark them read, one at a
 * time or all at once. items is Compose state holding a snapshot that is read once when the screen
 * enters composition. After each markRead or markAllRead, the list is read again from the store
 * and assigned back to items, and that assignment causes the recomposition that updates borders
 * and title weights. Changes made to the store elsewhere while the screen is open are not shown
 * until it is composed again.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AnnouncementStore
import com.example.hbanddiagnostic.R

/** The announcements inbox: tapping one marks it read; unread ones are marked by the accent. */
@Composable
fun AnnouncementsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var items by remember { mutableStateOf(AnnouncementStore.all(context)) }
    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.announce_title), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // An empty store shows only the placeholder title and body, with no list and no mark-all
        // button.
        if (items.isEmpty()) {
            Text(stringResource(R.string.announce_empty_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.announce_empty_body), color = TEXT_MUTED, fontSize = 14.sp)
        } else {
            // The mark-all button appears only while at least one item is unread, so it disappears
            // once items is reassigned after marking.
            if (items.any { !it.read }) {
                TextButton(onClick = {
                    AnnouncementStore.markAllRead(context)
                    items = AnnouncementStore.all(context)
                }) { Text(stringResource(R.string.announce_mark_all), color = Good) }
            }
            // Items keep the order returned by AnnouncementStore.all. They sit inside the one
            // scrolling Column rather than a lazy list, so every item is composed at once.
            for (a in items) {
                Column(
                    Modifier.fillMaxWidth().background(SURFACE, RoundedCornerShape(14.dp))
                        .border(1.dp, if (a.read) BORDER else Good, RoundedCornerShape(14.dp))
                        .clickable {
                            // Tapping an item that is already read still writes to the store and
                            // reloads the list, but the view stays the same.
                            AnnouncementStore.markRead(context, a.id)
                            items = AnnouncementStore.all(context)
                        }.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(a.title, color = Color.White, fontSize = 16.sp, fontWeight = if (a.read) FontWeight.Normal else FontWeight.Bold)
                    Text(a.body, color = TEXT_MUTED, fontSize = 14.sp)
                }
            }
        }
    }
}
