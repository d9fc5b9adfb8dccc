/*
 * Shows the Failed state's error in ErrorCard, wiring its two actions to retry and reset on the
 * connection manager.
 */
package com.example.hbanddiagnostic.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.FailedStatusItem(
    viewModel: ConnectionManager,
    context: Context,
    state: State<ConnectionState>,
) {
    // This is an unchecked cast, so the item may only be composed while the state is Failed; any
    // other state throws ClassCastException.
    val error = (state.value as ConnectionState.Failed).error
    ErrorCard(error, { viewModel.retry() }, { viewModel.reset() }, context)
}
