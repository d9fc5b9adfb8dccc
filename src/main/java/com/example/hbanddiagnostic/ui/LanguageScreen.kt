package com.example.hbanddiagnostic.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import com.example.hbanddiagnostic.AppLanguage
import com.example.hbanddiagnostic.CloudStats
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.UserProfile
import com.example.hbanddiagnostic.WatchDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Full-screen language picker. Lists every supported language, highlights
 * the active one, and applies a pick right away.
 *
 * On selection we do three things:
 *  1. persist via [AppLanguage.set]
 *  2. apply per-app locales via AppCompatDelegate
 *  3. recreate the activity so the Compose tree picks up the fresh locale.
 */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf(AppLanguage.current(context)) }

    // verticalScroll comes before padding, so the 22.dp inset scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) {
            Text(stringResource(R.string.back))
        }
        Text(
            stringResource(R.string.language_title),
            color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
        )
        for ((code, label) in AppLanguage.SUPPORTED) {
            // If AppLanguage.current returns a code not listed in SUPPORTED, no row is
            // highlighted.
            val isSelected = code == selected
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = .03f), RoundedCornerShape(14.dp))
                    .border(
                        1.dp,
                        if (isSelected) Color(0xFF5FE6CB) else BORDER,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable {
                        selected = code
                        applyAppLanguage(context, scope, code)
                    }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the label take the remaining width, pushing the check mark to
                // the row's end.
                Text(
                    label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (isSelected) Text("✓", color = Color(0xFF5FE6CB), fontSize = 18.sp)
            }
        }
        Text(
            stringResource(R.string.language_footnote),
            color = Color(0xFF94A3B8), fontSize = 13.sp,
        )
    }
}

/** Applies the chosen app language: stored, pushed to the watch and the profile, and the activity recreated. */
fun applyAppLanguage(context: Context, scope: CoroutineScope, code: String) {
    // Persist before recreate(). The remembered selection does not survive
    // recreation, so the new screen reads the choice back through
    // AppLanguage.current at startup.
    AppLanguage.set(context, code)
    // Re-resolve the watch defaults in the new locale and
    // push them to the connected watch.
    WatchDefaults.invalidate(context)
    // This scope belongs to the composition, and its jobs are cancelled once
    // the composition is disposed. recreate() below disposes it, so this save
    // and push run NonCancellable, alongside the activity teardown.
    scope.launch(NonCancellable) {
        val profile = UserProfile.load(context)
        CloudStats.saveProfile(context, profile, code)
        // Runs after invalidate() above, so the defaults pushed to the watch
        // are re-resolved for the new language.
        WatchDefaults.applyForConnectedWatch(context)
    }
    // Per-app locales; the recreate below refreshes the
    // rest of the Compose tree.
    AppCompatDelegate.setApplicationLocales(
        LocaleListCompat.forLanguageTags(AppLanguage.bcp47(code)),
    )
    (context as? Activity)?.recreate()
}
