/*
 * Builds the scrollable settings screen from hoisted state: each row either calls a navigation
 * callback or sets a MutableState flag owned by the caller. The view-as picker appears only for
 * real admins, and it saves the choice through AppFlow before refreshing the device state in the
 * given coroutine scope. SettingsRow supplies the shared row layout of icon tile, weighted title,
 * optional count badge and chevron.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings menu: view-as picker, admin rows, language, announcements,
 * bug report, removal actions and version.
 */
@Composable
internal fun SettingsContent(
    pad: PaddingValues,
    realAdmin: Boolean,
    ctx: Context,
    scope: CoroutineScope,
    onOpenAdmin: () -> Unit,
    onOpenWatchSettings: () -> Unit,
    onOpenLanguage: () -> Unit,
    viewAsUser: State<Boolean>,
    adminEnabled: State<Boolean>,
    unread: MutableState<Int>,
    showAnnouncements: MutableState<Boolean>,
    showBugReport: MutableState<Boolean>,
    confirmRemoveWatch: MutableState<Boolean>,
    confirmRemoveAccount: MutableState<Boolean>
) {
    // The scaffold padding sits outside the scroll modifier, so that inset stays fixed. The 22.dp
    // padding sits inside it, so it scrolls with the content.
    Column(
        Modifier.fillMaxSize().padding(pad)
            .verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // View-as toggle (real admins only).
        if (realAdmin) {
            ViewAsPicker(viewAsUser.value) { v ->
                AppFlow.setViewAsUser(ctx, v)
                // refreshDevice suspends, so it is launched in the passed scope because the
                // callback cannot suspend. The choice is saved before the refresh is started.
                scope.launch { refreshDevice(ctx) }
            }
        }

        // Admin block
        if (adminEnabled.value) {
            // Reading adminEnabled.value here subscribes this composable, so the row appears or
            // vanishes on recomposition when that state changes. It does not depend on realAdmin.
            SettingsRow("Admin · Diagnostics", "🛠", Color(0xFFF59E0B), onClick = onOpenAdmin)
        }
        SettingsRow(stringResource(R.string.row_watch_settings), "⚙", Color(0xFFF59E0B), onClick = onOpenWatchSettings)

        SettingsRow(stringResource(R.string.row_language), "🌐", onClick = onOpenLanguage)
        // An unread count of zero hides the badge, since SettingsRow draws it only when badge > 0.
        // With the default accent the pill is painted in Good.
        SettingsRow(stringResource(R.string.more_announce_label), "📣", badge = unread.value,
            onClick = { showAnnouncements.value = true })
        SettingsRow(stringResource(R.string.more_bug_label), "🐞", onClick = { showBugReport.value = true })

        Text(
            stringResource(R.string.manage), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp, color = Color(0xFF475569), modifier = Modifier.padding(start = 4.dp, top = 10.dp)
        )
        // Both removal rows only raise confirmation flags. The removal itself runs from a confirm
        // button such as RemoveWatchButton.
        SettingsRow(stringResource(R.string.remove_watch), "⌚", Color(0xFFF59E0B), onClick = { confirmRemoveWatch.value = true })
        SettingsRow(stringResource(R.string.remove_account), "⊘", Color(0xFFFCA5A5),
            onClick = { confirmRemoveAccount.value = true })

        Text(
            stringResource(R.string.version_label, "1.3", 11),
            fontSize = 13.sp, color = Color(0xFF475569), modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 18.dp)
        )
    }
}

/** Clickable row with an icon box, title, optional badge and a chevron. */
@Composable
private fun SettingsRow(title: String, icon: String, accent: Color = Good, badge: Int = 0, onClick: () -> Unit) {
    DiagRow(onClick = onClick) {
        Box(
            Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(BgCard),
            contentAlignment = Alignment.Center
        ) { Text(icon, fontSize = 13.sp) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all the width left after the icon tile, badge and chevron,
        // which pushes those to the row's end.
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Fg,
            modifier = Modifier.weight(1f))
        // Zero or negative counts draw nothing here. For example, badge = 3 gives a pill reading
        // 3, followed by a 10.dp gap before the chevron.
        if (badge > 0) {
            Box(Modifier.clip(RoundedCornerShape(11.dp)).background(accent),
                contentAlignment = Alignment.Center) {
                Text("$badge", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Bg,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
            }
            Spacer(Modifier.width(10.dp))
        }
        Text("›", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = FgMute)
    }
}
