/*
 * Provides the confirm action for removing a watch: one tap clears the confirmation flag, starts
 * watch removal with the given context and scope, then navigates back.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.hbanddiagnostic.R

import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button of the remove-watch dialog: closes the dialog, removes the
 * watch and then navigates back.
 */
@Composable
internal fun RemoveWatchButton(ctx: Context, scope: CoroutineScope, onBack: () -> Unit, confirmRemoveWatch: MutableState<Boolean>) {
    // The flag is cleared before removal so the dialog hides at once, and onBack runs as soon as
    // removeWatch returns.
    TextButton(onClick = {
        confirmRemoveWatch.value = false
        removeWatch(ctx, scope)
        onBack()
    }) {
        Text(stringResource(R.string.screen_remove_watch), color = Bad, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

