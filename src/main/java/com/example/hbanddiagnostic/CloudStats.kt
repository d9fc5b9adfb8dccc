package com.example.hbanddiagnostic

import android.content.Context
import android.util.Log
import com.example.hbanddiagnostic.sync.CloudConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pulls the user's stats and profile from the cloud backend and pushes the stats
 * to the paired watch as a [CustomMetricPayload] via [CustomMetricSender].
 *
 * All network work is skipped when cloud sync isn't configured (no [CloudConfig]
 * base URL or token).
 */
object CloudStats {

    private const val TAG = "PSAIM-Stats"
    private const val PREFS = "psaim_stats"
    private const val SYNC_PREFS = "psaim_syncconfig"

    /**
     * Foreground-open handler: a pull of server-side profile edits into the local
     * store, then an interval-gated stats push.
     */
    suspend fun onForeground(ctx: Context) {
        // The pull finishes before the push starts and never throws, so a failed pull doesn't stop
        // the push.
        pullProfileAndCache(ctx)
        refreshAndPush(ctx, force = false)
    }

    /**
     * Pull the server's `/v1/profile` and, if it has data, overwrite the local store.
     * Returns early when cloud sync isn't configured. Best-effort: a failed pull
     * keeps the local profile and swallows the error.
     */
    suspend fun pullProfileAndCache(ctx: Context) = withContext(Dispatchers.IO) {
        val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext
        val token = CloudConfig.token(ctx) ?: return@withContext
        try {
            val conn = (URL("$base/v1/profile").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(text)
            conn.disconnect()
            val p = root.optJSONObject("profile") ?: return@withContext // no profile: keep local
            // Absent fields fall back to the current local value, so a partial profile
            // never wipes data.
            val local = UserProfile.load(ctx)
            // Any sex string other than "female", in any case, maps to MALE. For example, "Female"
            // gives FEMALE and "other" gives MALE. The server's age field is chronAge.
            UserProfile(
                heightCm = p.optInt("heightCm", local.heightCm),
                weightKg = p.optInt("weightKg", local.weightKg),
                age = p.optInt("chronAge", local.age),
                sex = if (p.optString("sex", if (local.sex == UserProfile.Sex.FEMALE) "female" else "male")
                    .equals("female", ignoreCase = true)) UserProfile.Sex.FEMALE else UserProfile.Sex.MALE,
                stepGoal = p.optInt("stepGoal", local.stepGoal),
            ).save(ctx)
            Log.i(TAG, "profile pulled from cloud")
        } catch (e: Exception) {
            // Best-effort: a failed pull keeps the local profile. Don't let it block
            // the stats push that follows.
            Log.w(TAG, "profile pull failed: ${e.message}")
        }
    }

    /**
     * Save the profile locally, write it to the cloud when [CloudConfig] exists, and
     * send it to the watch when one is paired. [language] is sent to the cloud
     * together with the profile. Best-effort: a failed cloud write is swallowed and
     * logged.
     */
    suspend fun saveProfile(ctx: Context, profile: UserProfile, language: String? = null) =
        withContext(Dispatchers.IO) {
            // The local save comes first, so the profile persists even when the cloud write or
            // watch sync fails.
            profile.save(ctx)
            val base = CloudConfig.apiBaseUrl(ctx)
            val token = CloudConfig.token(ctx)
            if (base != null && token != null) {
                // The lowercased enum name ("female"/"male") matches what pullProfileAndCache
                // parses back.
                val sex = profile.sex.name.lowercase()
                val body = JSONObject()
                    .put("chronAge", profile.age)
                    .put("sex", sex)
                    .put("heightCm", profile.heightCm)
                    .put("weightKg", profile.weightKg)
                    .put("stepGoal", profile.stepGoal)
                // When language is null the key is left out of the body entirely rather than sent
                // as null.
                if (language != null) body.put("language", language)
                try {
                    val conn = (URL("$base/v1/profile").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        // Remember the profile values the server now stores.
                        val hash = "${profile.age}|$sex|${profile.heightCm}|${profile.weightKg}"
                        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putString("lastProfileHash", hash).apply()
                        Log.i(TAG, "profile saved to cloud")
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.w(TAG, "profile save failed: ${e.message}")
                }
            }
            // Push the profile to the watch; no-op when unpaired.
            if (WatchLink.mac.value != null) {
                // The watch profile sync runs on the main thread, and its result is ignored.
                withContext(Dispatchers.Main) {
                    WatchSettings.shared.syncProfile(profile) { /* best-effort */ }
                }
            }
        }

    /**
     * Fetch `/v1/stats` and push a computed [CustomMetricPayload] to the watch.
     * Unless [force] is set, the push is skipped while the configured interval since
     * the last successful push hasn't elapsed. Unreachable, unauthenticated or
     * stats-less clouds simply skip the push.
     */
    suspend fun refreshAndPush(ctx: Context, force: Boolean) = withContext(Dispatchers.IO) {
        // Nothing to do while no watch is attached — WatchLink tracks peer presence.
        if (WatchLink.mac.value == null) return@withContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!force) {
            // The interval comes from the sync config store, not from PREFS.
            val intervalSec = ctx.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
                .getInt("statsPushIntervalSec", 86_400)
            val lastPush = prefs.getLong("lastPushAtMs", 0L)
            // lastPushAtMs defaults to 0, so the first run always passes this gate. Multiplying by
            // 1000L keeps the product in Long; with the default of 86_400 s the gap is 86_400_000
            // ms, one day. If the clock moves backwards, the difference goes negative and pushes
            // wait until it catches up.
            if (System.currentTimeMillis() - lastPush < intervalSec * 1000L) return@withContext
        }

        // No stats, a missing or false hasData included, skips the push without touching
        // lastPushAtMs, so a later open can still push once data exists.
        val stats = fetchStats(ctx) ?: return@withContext

        val payload = payloadFrom(stats)
        // The sender runs on Main, and its callback writes prefs from there.
        withContext(Dispatchers.Main) {
            CustomMetricSender(ctx).send(payload) { pushed ->
                if (pushed) {
                    // The timestamp is only written after the watch confirms the send. A failed
                    // send leaves the old value, so the next foreground open tries again.
                    prefs.edit().putLong("lastPushAtMs", System.currentTimeMillis()).apply()
                    Log.i(TAG, "stats pushed to watch")
                }
            }
        }
    }

    // MARK: - Payload mapping

    private fun flat(): MetricTrend = MetricTrend.from(0.0)

    /**
     * Three placeholder symptom rows with an empty name, score 0 and flat trends.
     */
    private fun zeroSymptoms(): List<SymptomData> = List(3) {
        SymptomData(name = "", score = 0, monthTrend = flat(), yearTrend = flat(), level = "Low")
    }

    private fun payloadMetric(
        healthVar: String, phoneAge: Int,
        riskVar: String, riskPercentile: Int, riskBucket: String,
    ) = CustomMetric(
        label = healthVar, value = phoneAge.toDouble(),
        monthTrend = flat(), yearTrend = flat(),
        risk = RiskData(
            name = riskVar, score = riskPercentile,
            monthTrend = flat(), yearTrend = flat(),
            level = riskBucket, symptoms = zeroSymptoms(),
        ),
    )

    /** The account's `/v1/stats` object, or null when the cloud is unreachable or has none (hasData missing or false). */
    suspend fun fetchStats(ctx: Context): JSONObject? = withContext(Dispatchers.IO) {
        val base = CloudConfig.apiBaseUrl(ctx) ?: return@withContext null
        val token = CloudConfig.token(ctx) ?: return@withContext null
        try {
            // No requestMethod is set, so HttpURLConnection uses its default, GET.
            val conn = (URL("$base/v1/stats").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext null
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(text).also { conn.disconnect() }.optJSONObject("stats")
                ?.takeIf { it.optBoolean("hasData", false) } ?: return@withContext null
        } catch (e: Exception) {
            // Best-effort: a stats-less profile or network hiccup just skips the push.
            Log.w(TAG, "stats fetch failed: ${e.message}")
            return@withContext null
        }
    }

    /** Map a `/v1/stats` `stats` object onto the card set the watch renders. */
    fun payloadFrom(s: JSONObject): CustomMetricPayload {
        val metrics = listOf(
            payloadMetric("BIOS Age", s.optInt("biosAge", 0), "Dementia", 0, "Low"),
            payloadMetric(
                "Heart Age", s.optInt("heartAge", 0),
                "Cardiovascular", Math.round(s.optDouble("cvRiskPct", 0.0)).toInt(),
                s.optString("cvRiskLevel", "Low"),
            ),
            payloadMetric(
                "Fitness Age", s.optInt("fitnessAge", 0),
                "Diabetes", Math.round(s.optDouble("diabetesRiskPct", 0.0)).toInt(),
                s.optString("diabetesRiskLevel", "Low"),
            ),
        )
        return CustomMetricPayload(metrics)
    }
}
