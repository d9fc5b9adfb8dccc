/*
 * Draws one completed ECG capture onto a single A4-landscape PDF page and returns a FileProvider
 * URI for the saved file. The page holds a header, up to eight 10-second waveform strips over a
 * millimetre grid, a row of metrics and a disclaimer, each at fixed vertical positions. Every
 * element is drawn on one page canvas. The page must be finished before the document is written to
 * the cache file, and the document is closed only after writing.
 */
package com.example.hbanddiagnostic

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.min

/**
 * Renders an [EcgResult] into a PSAIM-branded A4-landscape PDF in the app cache
 * and returns its FileProvider URI.
 */
object EcgPdfExporter {

    fun export(context: Context, r: EcgResult, deviceLabel: String?): Uri {
        val doc = PdfDocument()
        val pageWidth = 842   // A4 landscape, in points
        val pageHeight = 595
        val page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
        val c = page.canvas
        val left = 28f
        val right = pageWidth - 28f

        c.drawColor(Color.WHITE)

        // ── Header ──────────────────────────────────────────────
        c.drawText("PSAIM · ${context.getString(R.string.ecg_title)}", left, 36f,
            paint("#0b1220", 22f, bold = true))
        // A zero timestamp gives an empty date, which the takeIf below drops along with a null or
        // blank device label, so the subtitle never starts or ends with a separator.
        val dateText = if (r.timestampSec > 0)
            SimpleDateFormat("EEE, d MMM yyyy · HH:mm", Locale.getDefault())
                .format(Date(r.timestampSec * 1000)) else ""
        c.drawText(listOfNotNull(
            dateText.takeIf { it.isNotBlank() },
            deviceLabel?.takeIf { it.isNotBlank() }
        ).joinToString("   ·   "), left, 54f, paint("#475569", 11f))
        c.drawText("25 mm/s", right - 56f, 36f, paint("#94a3b8", 11f))
        c.drawLine(left, 64f, right, 64f, paint("#009b7e").apply { strokeWidth = 2f })

        // ── 10-second ECG strips on a 1 mm / 5 mm grid ──────────
        val waveY = 78f
        // A zero duration is treated as 40 s, giving four rows. A 35 s capture gives ceil(3.5) = 4
        // rows, and 100 s gives 10 rows capped to 8, so samples past 80 s are not drawn.
        val totalSec = if (r.durationSec > 0) r.durationSec else 40
        val rows = ceil(totalSec / 10f).toInt().coerceIn(1, 8)
        // The strips share 431 pt starting at y 78, ending by 509 above the metric labels at 527.
        // With 4 rows, each row is 107.75 pt tall.
        val rowGap = 431f / rows
        // 25 mm is about 70.866 pt, so one second of trace spans 25 mm.
        val stripW = 10 * 70.86614f   // 10 s at 25 mm/s, in points
        // Holds samples per second of capture: 5000 samples over 40 s gives 125.
        val secPerPx = if (totalSec > 0) r.waveform.size / totalSec.toFloat() else 25f

        val minV = r.waveform.minOrNull() ?: 0
        val maxV = r.waveform.maxOrNull() ?: 0
        // A flat waveform would give a zero range, so 1 is used to avoid dividing by zero.
        val rangeV = (maxV - minV).takeIf { it != 0 } ?: 1
        // The trace's peak-to-peak height is the smaller of 62% of the row and 14 mm. With 4 rows,
        // 66.8 pt is capped to 39.685 pt.
        val amp = min(0.62f * rowGap, 39.68504f)

        val fine = paint("#f4cccc").apply { strokeWidth = 0.5f }
        val bold = paint("#e39a9a").apply { strokeWidth = 1f }

        val waveP = paint("#0b1220").apply {
            strokeWidth = 1f
            style = Paint.Style.STROKE
        }
        repeat(rows) { i ->
            val sy = waveY + i * rowGap
            val y0 = sy + rowGap / 2
            val startMs = i * 10 * 1000
            var k = 0
            var t = left
            // Lines are placed 1 mm apart, with every fifth line bold for the 5 mm grid. The 0.5
            // pt slack keeps the last line despite float drift.
            while (t <= left + stripW + 0.5f) {
                val isBig = k % 5 == 0
                c.drawLine(t, sy, t, sy + rowGap, if (isBig) bold else fine)
                t += 2.8346457f; k++   // 1 mm
            }
            k = 0
            var y = sy
            while (y <= sy + rowGap + 0.5f) {
                c.drawLine(left, y, left + stripW, y, if (k % 5 == 0) bold else fine)
                y += 2.8346457f; k++
            }
            // Picks the samples for this row's 10 s window. At 125 per second, row 1 covers 1250
            // until 2500. Clamping leaves later rows of a short waveform partial or empty.
            val i0 = (startMs / 1000f * secPerPx).toInt().coerceIn(0, r.waveform.size)
            val i1 = ((startMs + 10 * 1000) / 1000f * secPerPx)
                .toInt().coerceIn(0, r.waveform.size)
            // A path needs at least two points.
            if (i1 - i0 > 1) {
                val step = stripW / (10 * secPerPx)
                val path = Path()
                for (j in i0 until i1) {
                    val x = left + (j - i0) * step
                    val norm = (r.waveform[j] - minV).toFloat() / rangeV
                    // The minimum sample sits amp/2 below the row centre and the maximum sits
                    // amp/2 above it.
                    val py = y0 + (0.5f - norm) * amp
                    if (j == i0) path.moveTo(x, py) else path.lineTo(x, py)
                }
                c.drawPath(path, waveP)
            }
            c.drawText("%ds".format(startMs / 1000), left + 2f, sy + 11f,
                paint("#b0808a", 9f))
        }

        // ── Metrics row ─────────────────────────────────────────
        data class M(val label: String, val value: String)
        // A zero or negative value is shown as an em dash.
        val metrics = listOf(
            M(context.getString(R.string.m_ecg_hr), r.avgHeart.takeIf { it > 0 }?.let { "$it bpm" } ?: "—"),
            M(context.getString(R.string.m_ecg_hrv), r.avgHrv.takeIf { it > 0 }?.let { "$it ms" } ?: "—"),
            M(context.getString(R.string.m_ecg_qt), r.avgQt.takeIf { it > 0 }?.let { "$it ms" } ?: "—"),
            M(context.getString(R.string.m_ecg_dur), r.durationSec.takeIf { it > 0 }?.let { "$it s" } ?: "—")
        )
        // The 786 pt between the margins is split into four columns of 196.5 pt.
        val colW = (pageWidth - 2 * left) / metrics.size
        val metricLabelPaint = paint("#64748b", 10f)
        val metricValuePaint = paint("#0b1220", 18f, bold = true)
        metrics.forEachIndexed { i, m ->
            val x = left + i * colW
            c.drawText(m.label, x, 527f, metricLabelPaint)
            c.drawText(m.value, x, 549f, metricValuePaint)
        }

        // ── Disclaimer ──────────────────────────────────────────
        c.drawText(context.getString(R.string.ecg_pdf_disclaimer), left, pageHeight - 14f,
            paint("#94a3b8", 9f))

        // The page must be finished before writeTo.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Without a capture time, the current epoch second names the file. Exporting the same
        // capture again overwrites its earlier file.
        val stamp = if (r.timestampSec > 0) r.timestampSec else System.currentTimeMillis() / 1000
        val file = File(dir, "PSAIM-ECG-$stamp.pdf")
        file.outputStream().use { doc.writeTo(it) }
        doc.close()

        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * A size of 0 keeps the default text size, for paints that only draw lines.
     */
    private fun paint(hex: String, size: Float = 0f, bold: Boolean = false): Paint {
        return Paint().apply {
            color = Color.parseColor(hex)
            isAntiAlias = true
            if (size > 0f) textSize = size
            isFakeBoldText = bold
        }
    }
}
