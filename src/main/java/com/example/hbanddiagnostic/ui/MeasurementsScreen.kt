/*
 * Shows the watch's last one-step, ECG and body composition results, each fetched only when the
 * user taps its button. Each kind has a remembered Reading that holds whether a read is in flight,
 * whether one has completed, and the result. Reading.start runs the WatchDataReader call, and that
 * call's callback fills the Reading in. Section draws one card from that state: an unsupported
 * note, a reading message, the result, an empty message, or nothing. Without a connected watch,
 * the screen shows a prompt to connect instead of the three cards.
 */
package com.example.hbanddiagnostic.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import com.example.hbanddiagnostic.BodyCompResult
import com.example.hbanddiagnostic.EcgPdfExporter
import com.example.hbanddiagnostic.EcgResult
import com.example.hbanddiagnostic.OneStepResult
import com.example.hbanddiagnostic.R
import com.example.hbanddiagnostic.WatchDataReader
import com.example.hbanddiagnostic.WatchLink
import java.text.DateFormat
import java.util.Date

/** A read's state: not read yet, reading, read (the value, null when the watch holds none). */
private class Reading<T> {
    /**
     * True from start until the loader's callback runs. While it is true Section hides the button,
     * so a loader that never calls back leaves the card showing the reading message.
     */
    var reading by mutableStateOf(false)
    /**
     * Becomes true after the first completed read and stays true. It switches the button to
     * refresh and lets a null result show the empty message.
     */
    var read by mutableStateOf(false)
    /**
     * Overwritten by every completed read, so a refresh that finds nothing replaces an earlier
     * result with null.
     */
    var value by mutableStateOf<T?>(null)

    /**
     * Hands load a callback. When the callback fires it ends the read, marks it done and stores
     * the result, all in Compose state so the card recomposes.
     */
    fun start(load: ((T?) -> Unit) -> Unit) {
        reading = true
        load { reading = false; read = true; value = it }
    }
}

/** The watch's last one-step, ECG and body composition readings, each retrieved on demand. */
@Composable
fun MeasurementsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // A null mac counts as no connected watch and hides all three sections.
    val mac by WatchLink.mac.collectAsState()
    val reader = remember { WatchDataReader(context) }
    // Remembered so results survive recomposition of this screen.
    val oneStep = remember { Reading<OneStepResult>() }
    val ecg = remember { Reading<EcgResult>() }
    val bodyComp = remember { Reading<BodyCompResult>() }
    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        Text(stringResource(R.string.measurements_title), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text(stringResource(R.string.measurements_subtitle), color = TEXT_MUTED, fontSize = 14.sp)
        if (mac == null) {
            Text(stringResource(R.string.measure_connect_first), color = Color(0xFFF59E0B), fontSize = 16.sp)
        } else {
            // The capability flag from WatchLink gates the card; the load lambda passes Reading's
            // callback on to the reader.
            Section(R.string.onestep_title, R.string.onestep_desc, WatchLink.supportsMiniCheckup, R.string.measure_not_available,
                oneStep, R.string.measure_onestep_empty, { reader.readLastOneStep(it) }) { r ->
                MeasuredAt(r.timestampSec)
                Value(R.string.m_heart, "${r.heart} bpm")
                Value(R.string.m_oxygen, "${r.oxygen} %")
                Value(R.string.m_bp, "${r.systolic}/${r.diastolic} mmHg")
                Value(R.string.m_temp, "${r.temperature} °C")
                Value(R.string.m_skin_temp, "${r.skinTemp} °C")
                Value(R.string.m_stress, "${r.stress}")
                Value(R.string.m_emotion, "${r.emotion}")
                Value(R.string.m_fatigue, "${r.fatigue}")
                Value(R.string.m_glucose, "${r.bloodGlucose} mmol/L")
                Value(R.string.m_hrv, "${r.hrv} ms")
                Value(R.string.m_glucose_risk, "${r.bloodGlucoseRisk}")
            }
            Section(R.string.ecg_title, R.string.ecg_desc, WatchLink.supportsEcg, R.string.caps_ecg_unsupported,
                ecg, R.string.measure_ecg_empty, { reader.readLastEcg(it) }) { r ->
                MeasuredAt(r.timestampSec)
                Value(R.string.m_ecg_hr, "${r.avgHeart} bpm")
                Value(R.string.m_ecg_hrv, "${r.avgHrv} ms")
                Value(R.string.m_ecg_qt, "${r.avgQt} ms")
                Value(R.string.m_ecg_dur, "${r.durationSec} s")
                Value(R.string.m_ecg_resp, "${r.respRate}")
                Value(R.string.m_ecg_stress, "${r.mentalStress}")
                Value(R.string.m_ecg_fatigue, "${r.fatigueIndex}")
                Value(R.string.m_ecg_qrs, "${r.qrsTime} ms")
                Value(R.string.m_ecg_pwv, "${r.pwv}")
                Value(R.string.m_ecg_st, "${r.stAmp}")
                Value(R.string.m_ecg_sdnn, "${r.sdnn} ms")
                Value(R.string.m_ecg_rmssd, "${r.rmssd} ms")
                Text(stringResource(R.string.ecg_risk_title), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Value(R.string.m_risk_arrhythmia, "${r.arrhythmiaRisk}")
                Value(R.string.m_risk_myocarditis, "${r.myocarditisRisk}")
                Value(R.string.m_risk_coronary, "${r.coronaryRisk}")
                Value(R.string.m_risk_arteriosclerosis, "${r.arteriosclerosisRisk}")
                Text(stringResource(R.string.ecg_risk_note), color = TEXT_DIMMER, fontSize = 12.sp)
                // EcgPdfExporter writes the PDF, which is shared as a content stream. The read-URI
                // grant lets the chosen app open it, and FLAG_ACTIVITY_NEW_TASK lets startActivity
                // run from a context that is not an Activity. The MAC is read from WatchLink at
                // click time.
                OutlinedButton(onClick = {
                    val uri = EcgPdfExporter.export(context, r, WatchLink.mac.value)
                    val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }) { Text(stringResource(R.string.ecg_export_pdf), color = Good) }
            }
            Section(R.string.bodycomp_title, R.string.bodycomp_desc, WatchLink.supportsBodyComponent, R.string.measure_not_available,
                bodyComp, R.string.measure_bodycomp_empty, { reader.readLastBodyComp(it) }) { r ->
                MeasuredAt(r.timestampSec)
                Value(R.string.m_bmi, "${r.bmi}")
                Value(R.string.m_bodyfat, "${r.bodyFatRate} %")
                Value(R.string.m_fatrate, "${r.fatRate} %")
                Value(R.string.m_subfat, "${r.subcutaneousFat} %")
                Value(R.string.m_muscle, "${r.muscleRate} %")
                Value(R.string.m_musclemass, "${r.muscleMass} kg")
                Value(R.string.m_skmuscle, "${r.skeletalMuscleRate} %")
                Value(R.string.m_ffm, "${r.fatFreeMass} kg")
                Value(R.string.m_water, "${r.bodyWater} %")
                Value(R.string.m_water_kg, "${r.waterContentKg} kg")
                Value(R.string.m_bonemass, "${r.boneMass} kg")
                Value(R.string.m_protein, "${r.proteinProportion} %")
                Value(R.string.m_protein_kg, "${r.proteinMass} kg")
                Value(R.string.m_bmr, "${r.basalMetabolicRate} kcal")
            }
        }
        Text(stringResource(R.string.measurements_footer), color = TEXT_DIMMER, fontSize = 12.sp)
    }
}

/**
 * Draws one measurement card; the when takes the first matching case. Unsupported hides everything
 * else. An in-flight read shows the reading text even over an earlier value. Next comes the value,
 * then the empty text once a read has found nothing. Before any read, only the title, description
 * and button show.
 */
@Composable
private fun <T> Section(
    title: Int, desc: Int, supported: Boolean, unsupported: Int, state: Reading<T>, empty: Int,
    load: ((T?) -> Unit) -> Unit, content: @Composable (T) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().background(SURFACE, RoundedCornerShape(14.dp)).border(1.dp, BORDER, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(desc), color = TEXT_MUTED, fontSize = 13.sp)
        // Copied to a local so the null check smart-casts for content.
        val value = state.value
        when {
            !supported -> Text(stringResource(unsupported), color = Color(0xFFF59E0B), fontSize = 14.sp)
            state.reading -> Text(stringResource(R.string.measure_reading), color = TEXT_MUTED, fontSize = 14.sp)
            value != null -> content(value)
            state.read -> Text(stringResource(empty), color = TEXT_MUTED, fontSize = 14.sp)
        }
        // The button is offered only on supported watches and not during a read. Its label changes
        // from retrieve to refresh after the first completed read.
        if (supported && !state.reading) {
            OutlinedButton(onClick = { state.start(load) }) {
                Text(stringResource(if (state.read) R.string.measure_refresh else R.string.measure_retrieve), color = Good)
            }
        }
    }
}

@Composable
private fun MeasuredAt(epochSec: Long) {
    // The watch time is in seconds and Date takes milliseconds, so 90 s becomes 90,000 ms. It is
    // formatted with a medium date and a short time in the device's locale.
    Text(stringResource(R.string.measured_at, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(epochSec * 1000))),
        color = TEXT_DIMMER, fontSize = 12.sp)
}

@Composable
private fun Value(label: Int, value: String) {
    // The label takes the leftover width, pushing the monospace value to the right edge.
    Row(Modifier.fillMaxWidth()) {
        Text(stringResource(label), color = TEXT_MUTED, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.White, fontSize = 14.sp, fontFamily = MONO)
    }
}
