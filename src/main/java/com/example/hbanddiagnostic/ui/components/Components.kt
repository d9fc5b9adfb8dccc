/*
 * Provides two small shared composables. The first is a language menu that lists the app's
 * supported languages and applies a choice through applyAppLanguage. The second is a brand header
 * that decodes a raw logo image once and shows it above the name and a localized tagline.
 */
package com.example.hbanddiagnostic.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.AppLanguage
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.ui.TEXT_MUTED
import com.example.hbanddiagnostic.ui.applyAppLanguage

/** A compact language menu: the app's languages, applied as on the language screen. */
@Composable
fun LanguageSwitcher() {
    val context = LocalContext.current
    // Tied to this composable, so work launched by a language change is cancelled if the switcher
    // leaves composition.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Read on every recomposition rather than remembered, so the label follows the language once
    // it changes.
    val current = AppLanguage.current(context)
    Box {
        // Shows only the part before the first hyphen, uppercased: "en-US" becomes "EN", and a
        // code without a hyphen is shown whole.
        TextButton(onClick = { open = true }) { Text("🌐 ${current.substringBefore('-').uppercase()}", color = TEXT_MUTED) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((code, label) in AppLanguage.SUPPORTED) {
                // The active language is marked with a check, and picking it only closes the menu.
                DropdownMenuItem(text = { Text(if (code == current) "$label ✓" else label) }, onClick = {
                    open = false
                    if (code != current) applyAppLanguage(context, scope, code)
                })
            }
        }
    }
}

/** The brand: the logo and the tagline. */
@Composable
fun AppLogo() {
    val context = LocalContext.current
    // Decoded once per composition; use closes the raw stream, and a stream that cannot be decoded
    // yields null instead of a bitmap.
    val logo = remember { context.resources.openRawResource(R.raw.psaim_logo).use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // When decoding failed, the image is skipped and the header shows text only.
        if (logo != null) Image(logo, contentDescription = "PSAIM", modifier = Modifier.size(56.dp))
        Text("PSAIM", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text(stringResource(R.string.brand_tagline), color = TEXT_MUTED, fontSize = 13.sp)
    }
}
