package com.alteria.app

import com.alteria.app.data.DocIndex

// Access-ordered LRU map of doc indexes, holding at most four entries.
internal class DocIndexMap : LinkedHashMap<String, DocIndex>(8, 0.75f, true) {
    /**
     * Checked after each insertion; returning true evicts the least recently accessed entry.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DocIndex>?): Boolean =
        size > 4
}
