/*
 * Wraps WebTools.parseLite as a function value, so a parsed Document can be handed in wherever a
 * results parser is expected.
 */
package com.alteria.app.net

import org.jsoup.nodes.Document

internal class DuckParseLite : (Document) -> List<Triple<String, String, String>> {
    override fun invoke(d: Document) = WebTools.parseLite(d)
}
