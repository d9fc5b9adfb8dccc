/*
 * Shows a full-screen, centered notice on the BG color with an arrow glyph, a title and a body
 * from string resources, and a single full-width button. The button hands the resolved address to
 * the system as a view intent. Any failure is only logged, so the notice stays in place and the
 * user can press again.
 */
package com.example.hbanddiagnostic.ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hbanddiagnostic.R

/**
 * 업데이트가 필요할 때 앱을 막는 전체-화면 안내. 시스템 백 키로는
 * 빠져나갈 수 없게 막고, 버튼은 업데이트 URL(비어 있으면 기본 주소)을
 * 외부 앱으로 연다.
 */
@Composable
fun UpdateRequiredScreen(updateUrl: String) {
    val context = LocalContext.current
    // isBlank also catches whitespace-only input, so an argument such as "  " falls back to the
    // built-in address.
    val resolvedUrl = if (updateUrl.isBlank()) "https://updates.example/android/" else updateUrl
    // The handler stays enabled for as long as this composable is in composition, so each back
    // press is consumed here and never reaches the activity.
    BackHandler(enabled = true) {
        // 백 키로 이 화면을 빠져나가지 못하게 — 아무 동작 없음.
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = BG,
    ) {
        // Padding is applied after fillMaxSize, which insets the centered content by 32 dp on
        // every side.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "⬆",
                color = Color(0xFF5FE6CB),
                fontSize = 56.sp,
            )
            Text(
                text = stringResource(R.string.update_required_title),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 20.dp),
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.update_required_body),
                color = Color(0xFF94A3B8),
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = {
                    try {
                        // Uri.parse does not validate its input, so a malformed address still
                        // builds an intent and only fails at startActivity.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl))
                        // This throws ActivityNotFoundException when no installed app can handle
                        // the address.
                        context.startActivity(intent)
                    } catch (e: Throwable) {
                        // The failure is written only to the log under this tag, and no message is
                        // shown to the user.
                        Log.w("PSAIM-Update", "open update url failed: ${e.message}")
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF5FE6CB),
                    contentColor = Color(0xFF080D18),
                ),
                contentPadding = PaddingValues(vertical = 16.dp),
            ) {
                Text(stringResource(R.string.update_required_open_store))
            }
        }
    }
}
