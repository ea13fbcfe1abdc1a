package com.alteria.app.net

import org.json.JSONArray
import org.json.JSONObject

/** The array's object elements; other elements are skipped. */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Missing keys, JSON null and empty strings all read as null. */
internal fun JSONObject.optStringOrNull(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }

internal fun JSONObject.optStringOrEmpty(k: String): String = optStringOrNull(k) ?: ""
