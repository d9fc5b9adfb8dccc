/*
 * Renders a back-arrow icon button that calls the supplied onBack callback when tapped, using the
 * app's foreground tint and a localized content description.
 */
package com.example.hbanddiagnostic.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.hbanddiagnostic.R

/** Back navigation button for use as the top-bar back icon. */
@Composable
internal fun BackIconContent(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips direction in right-to-left layouts, and size 19.dp shrinks
        // the glyph inside the button's larger touch target.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.cd_back),
            tint = Fg,
            modifier = Modifier.size(19.dp)
        )
    }
}
