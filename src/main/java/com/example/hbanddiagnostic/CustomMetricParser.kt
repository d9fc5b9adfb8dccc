/*
 * Turns a JSON payload into a CustomMetricPayload of exactly three metrics, each carrying a risk
 * with its list of symptoms, and also supplies a sample payload in that shape. parse walks the
 * metrics array in order and hands each nested risk object to parseRisk. Every month and year
 * delta, at all three levels, is converted through MetricTrend.from. A missing required key makes
 * the org.json getters throw, so a bad payload fails as a whole rather than yielding partial data.
 */
package com.example.hbanddiagnostic

import org.json.JSONObject

object CustomMetricParser {
    fun parse(json: String): CustomMetricPayload {
        val root = JSONObject(json)
        val metricsArr = root.getJSONArray("metrics")
        // The date key is optional; when it is absent, the payload is dated with the device's
        // current day at the moment of parsing.
        val dateStr = if (root.has("date")) root.getString("date") else null
        // Exactly three entries are required; for example, a two-entry array throws
        // IllegalArgumentException with the message "Expected 3 metrics, got 2".
        require(metricsArr.length() == 3) { "Expected 3 metrics, got ${metricsArr.length()}" }

        val metrics = (0 until metricsArr.length()).map { i ->
            val m = metricsArr.getJSONObject(i)
            // getDouble accepts integer JSON numbers, so "value": 34 becomes 34.0, and the unit
            // falls back to an empty string when absent.
            CustomMetric(
                label = m.getString("label"),
                value = m.getDouble("value"),
                unit = m.optString("unit", ""),
                monthTrend = MetricTrend.from(m.getDouble("monthDelta")),
                yearTrend = MetricTrend.from(m.getDouble("yearDelta")),
                risk = parseRisk(m.getJSONObject("risk"))
            )
        }

        // LocalDate.parse expects ISO year-month-day text and throws DateTimeParseException for
        // any other form.
        val date = if (dateStr != null) java.time.LocalDate.parse(dateStr) else java.time.LocalDate.now()
        return CustomMetricPayload(metrics, date)
    }

    private fun parseRisk(obj: JSONObject): RiskData {
        val symsArr = obj.getJSONArray("symptoms")
        // The symptom count is not checked: an empty array gives an empty list, and the order
        // follows the JSON array.
        val symptoms = (0 until symsArr.length()).map { j ->
            val s = symsArr.getJSONObject(j)
            // score goes through getInt, which truncates a fractional number, so 22.7 becomes 22;
            // level is kept as raw text.
            SymptomData(
                name = s.getString("name"),
                score = s.getInt("score"),
                monthTrend = MetricTrend.from(s.getDouble("monthDelta")),
                yearTrend = MetricTrend.from(s.getDouble("yearDelta")),
                level = s.getString("level")
            )
        }
        // The risk needs the same five keys as a symptom plus the symptoms array; any missing key
        // throws JSONException.
        return RiskData(
            name = obj.getString("name"),
            score = obj.getInt("score"),
            monthTrend = MetricTrend.from(obj.getDouble("monthDelta")),
            yearTrend = MetricTrend.from(obj.getDouble("yearDelta")),
            level = obj.getString("level"),
            symptoms = symptoms
        )
    }

    /** Sample payload dated today, for in-process simulation / testing. */
    fun sampleJson(): String = """
        {
          "date": "${java.time.LocalDate.now()}",
          "metrics": [
            {
              "label": "BIOS Age", "value": 34, "monthDelta": -2, "yearDelta": -5,
              "risk": {
                "name": "Dementia", "score": 28, "monthDelta": -3, "yearDelta": -8, "level": "Low",
                "symptoms": [
                  { "name": "Memory Loss Risk",       "score": 22, "monthDelta": -1, "yearDelta": -4, "level": "Low"      },
                  { "name": "Fall and Injury Risk",      "score": 41, "monthDelta":  2, "yearDelta": -2, "level": "Moderate" },
                  { "name": "Loss of Independence Risk",  "score": 18, "monthDelta":  0, "yearDelta": -6, "level": "Low"      }
                ]
              }
            },
            {
              "label": "Heart Age", "value": 41, "monthDelta": 1, "yearDelta": -3,
              "risk": {
                "name": "Cardiovascular", "score": 55, "monthDelta": 2, "yearDelta": -5, "level": "High",
                "symptoms": [
                  { "name": "Heart Attack Risk",     "score": 62, "monthDelta":  3, "yearDelta": -4, "level": "High"     },
                  { "name": "Stroke Risk", "score": 48, "monthDelta":  1, "yearDelta": -6, "level": "Moderate" },
                  { "name": "Heart Failure Risk",  "score": 51, "monthDelta":  2, "yearDelta": -3, "level": "Moderate" }
                ]
              }
            },
            {
              "label": "Fitness Age", "value": 29, "monthDelta": 0, "yearDelta": -7,
              "risk": {
                "name": "Diabetes", "score": 19, "monthDelta": 0, "yearDelta": -9, "level": "Low",
                "symptoms": [
                  { "name": "Kidney Disease Risk", "score": 15, "monthDelta": -2, "yearDelta": -8, "level": "Low"      },
                  { "name": "Nerve Damage Risk",        "score": 24, "monthDelta":  1, "yearDelta": -5, "level": "Low"      },
                  { "name": "Vision Loss Risk",       "score": 38, "monthDelta":  0, "yearDelta": -7, "level": "Moderate" }
                ]
              }
            }
          ]
        }
    """.trimIndent()
}
