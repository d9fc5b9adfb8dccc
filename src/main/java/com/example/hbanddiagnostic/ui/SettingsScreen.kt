/*
 * Builds the app's settings screen in Jetpack Compose, along with the helper that unlinks a watch
 * and a two-way admin/user view picker. SettingsScreen keeps several remembered boolean flags and
 * passes them, as state holders, into SettingsContent so the rows there can open sub-screens and
 * confirmation dialogs. While the announcements or bug-report flag is set, that screen replaces
 * the whole settings view. Otherwise the Scaffold is drawn and any open confirmation dialog is
 * composed after it. removeWatch clears the local watch record and link, can start a server-side
 * delete in the given scope, and then resets the shared AppFlow state.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AccountTeardown
import com.example.hbanddiagnostic.AnnouncementStore
import com.example.hbanddiagnostic.AppFlow
import com.example.hbanddiagnostic.KnownWatchStore
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchAttachment
import com.example.hbanddiagnostic.WatchLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** Settings: a list of rows, admin rows for real admins, and remove-watch / remove-account actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenWatchSettings: () -> Unit,
    onOpenLanguage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flows are held as State objects and passed down unread, so SettingsContent reads the
    // current value itself. realAdmin, by contrast, is a plain value read again on each
    // recomposition.
    val adminMode = AppFlow.adminEnabled.collectAsState()
    val viewAsUser = AppFlow.viewAsUser.collectAsState()
    val realAdmin = AppFlow.realAdminEnabled(context)
    // These four flags live only as long as this composition and are flipped from SettingsContent
    // or the dialogs below, which makes them the screen's only navigation and dialog state.
    val showAnnouncements = remember { mutableStateOf(false) }
    val showBugReport = remember { mutableStateOf(false) }
    val confirmRemoveWatch = remember { mutableStateOf(false) }
    val confirmRemoveAccount = remember { mutableStateOf(false) }
    // Re-read when actually needed (entering view / closing the inbox), not on every recomposition.
    val unreadCount = remember { mutableStateOf(AnnouncementStore.unreadCount(context)) }

    // The early return stops the Scaffold and both dialogs from being composed while the inbox is
    // open. Closing it clears the flag and re-reads the unread count, so a badge fed by
    // unreadCount shows what was just read.
    if (showAnnouncements.value) {
        AnnouncementsScreen(onBack = { showAnnouncements.value = false; unreadCount.value = AnnouncementStore.unreadCount(context) })
        return
    }
    // Works like the announcements branch, except closing it refreshes nothing.
    if (showBugReport.value) {
        BugReportScreen(onBack = { showBugReport.value = false })
        return
    }

    // SettingsContent gets the context and coroutine scope along with every flag, so its rows can
    // launch work and open dialogs without owning any state of their own.
    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BG,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
    ) { inner ->
        SettingsContent(
            inner, realAdmin, context, scope, onOpenAdmin, onOpenWatchSettings, onOpenLanguage, viewAsUser, adminMode,
            unreadCount, showAnnouncements, showBugReport, confirmRemoveWatch, confirmRemoveAccount,
        )
    }

    // Because the dialog comes after the Scaffold, it draws on top of the settings list. The
    // confirm button is delegated to RemoveWatchButton, which receives onBack and this flag.
    if (confirmRemoveWatch.value) {
        AlertDialog(
            onDismissRequest = { confirmRemoveWatch.value = false },
            confirmButton = { RemoveWatchButton(context, scope, onBack, confirmRemoveWatch) },
            dismissButton = { TextButton(onClick = { confirmRemoveWatch.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.remove_watch_title), color = Color.White) },
            text = { Text(stringResource(R.string.remove_watch_confirm), color = Color(0xFF94A3B8)) },
            containerColor = Color(0xFF111A2E),
        )
    }

    if (confirmRemoveAccount.value) {
        // The confirm handler clears the flag first, then calls AccountTeardown.removeAccount
        // directly inside the click, and only after that leaves through onBack.
        AlertDialog(
            onDismissRequest = { confirmRemoveAccount.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveAccount.value = false
                    AccountTeardown.removeAccount(context)
                    onBack()
                }) { Text(stringResource(R.string.remove_account), color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { confirmRemoveAccount.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.remove_account_title), color = Color.White) },
            text = { Text(stringResource(R.string.remove_account_confirm), color = Color(0xFF94A3B8)) },
            containerColor = Color(0xFF111A2E),
        )
    }
}

/**
 * Forgets the linked watch, severs the link, deletes the device on the server when signed in,
 * then resets sync state and leaves demo mode.
 */
internal fun removeWatch(context: Context, scope: CoroutineScope) {
    // The address is read once up front, so forgetting, severing and the server delete all use the
    // same value.
    val mac = WatchLink.mac.value
    val cloud = com.example.hbanddiagnostic.sync.CloudConfig.apiBaseUrl(context)
    val token = com.example.hbanddiagnostic.sync.CloudConfig.token(context)
    // With an address, the known-watch entry is forgotten before the link is severed, and the
    // severing passes the address, a fixed reason text and true.
    if (mac != null) {
        KnownWatchStore.forget(context, mac)
        WatchAttachment.sever(context, mac, "remove watch (settings)", true)
        if (cloud != null && token != null) {
            // The server delete runs only when a watch was linked and both the base URL and the
            // token are present. It runs in the caller's scope, so this function returns before
            // the delete finishes; NonCancellable lets it finish after the screen is left.
            scope.launch(NonCancellable) { com.example.hbanddiagnostic.sync.DeviceState.deleteDevice(cloud, token, mac) }
        }
    } else {
        // With no linked address, sever still runs with null, but nothing is forgotten and no
        // server call is made.
        WatchAttachment.sever(context, null, "remove watch (settings)", true)
    }
    // These two resets run in both branches, and only after severing has been called.
    AppFlow.resetSynced()
    AppFlow.exitDemoMode()
}

/** Two-segment picker to view the app as admin or as a user. */
@Composable
fun ViewAsPicker(viewAsUser: Boolean, onSelect: (Boolean) -> Unit) {
    // The picker is a rounded, amber-bordered card: a label, a row holding the two segments, and a
    // hint line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFFF59E0B).copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.view_as_label),
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFF475569), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Admin is selected whenever viewAsUser is false, so exactly one of the two segments
            // is always highlighted. Tapping admin reports false, and tapping user reports true.
            Segment(
                label = stringResource(R.string.view_as_admin), selected = !viewAsUser,
                modifier = Modifier.weight(1f), onClick = { onSelect(false) },
            )
            // Each segment gets weight 1f, so the two split the row equally whatever their label
            // lengths.
            Segment(
                label = stringResource(R.string.view_as_user), selected = viewAsUser,
                modifier = Modifier.weight(1f), onClick = { onSelect(true) },
            )
        }
        Text(
            stringResource(R.string.view_as_hint),
            modifier = Modifier.padding(start = 4.dp),
            color = Color(0xFF64748B), fontSize = 12.sp,
        )
    }
}

/**
 * One selectable pill: when selected it uses a teal fill with dark text, otherwise a faint white
 * fill with grey text.
 */
@Composable
private fun Segment(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val bg = if (selected) Color(0xFF5FE6CB) else Color.White.copy(alpha = 0.05f)
    val fg = if (selected) Color(0xFF080D18) else Color(0xFF94A3B8)
    // Clipping comes before background and clickable, so both the fill and the press feedback keep
    // the rounded corners. The vertical padding comes after clickable, so the padded area is also
    // tappable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
