/*
 * Stand-in for cats-sql's SqlCache, which Maven Central does not serve: cats-core's in-memory cache
 * does the storing, and cleanup evicts what an authoritative merge no longer holds.
 */
package com.netflix.spinnaker.cats.sql.cache

import com.netflix.spinnaker.cats.cache.CacheData
import com.netflix.spinnaker.cats.mem.InMemoryCache

class SqlCache : InMemoryCache() {
    /**
     * agentHint is ignored here, while cats-sql's SqlCache stores it with each item.
     */
    fun mergeAll(
        type: String,
        agentHint: String?,
        items: MutableList<CacheData>?,
        authoritative: Boolean,
        cleanup: Boolean
    ) {
        val merged = items ?: mutableListOf()
        if (authoritative && cleanup) {
            val kept = merged.map { it.id }.toSet()
            evictAll(type, getIdentifiers(type).filterNot { it in kept })
        }
        mergeAll(type, merged)
    }
}
