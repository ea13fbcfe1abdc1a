/*
 * Runs duckSearchAttempt once against WebTools.searchEndpoint and parses the page with
 * DuckParseSearch; the caller's challenged flag is handed on.
 */
package com.alteria.app.net

import kotlin.jvm.internal.Ref

internal suspend fun duckSearchResults(
    form: String,
    challenged: Ref.BooleanRef,
): List<Triple<String, String, String>> =
    duckSearchAttempt(form, challenged, WebTools.searchEndpoint, DuckParseSearch())
