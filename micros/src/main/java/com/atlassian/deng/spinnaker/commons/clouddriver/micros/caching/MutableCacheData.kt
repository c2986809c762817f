/*
 * Holds one cache entry's id, attributes, relationships and TTL as a data class that implements
 * CacheData. Each getter carries @JsonProperty so Jackson serializes the private constructor
 * properties through the interface getters.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.fasterxml.jackson.annotation.JsonProperty
import com.netflix.spinnaker.cats.cache.CacheData

data class MutableCacheData(
        private val id: String,
        private val attributes: Map<String, Any> = emptyMap(),
        private val relationships: Map<String, Collection<String>> = emptyMap(),
        private val ttlSeconds: Int = -1
) : CacheData {
    @JsonProperty
    override fun getId(): String = id

    @JsonProperty
    override fun getTtlSeconds(): Int = ttlSeconds

    @JsonProperty
    override fun getAttributes(): Map<String, Any> = attributes

    @JsonProperty
    override fun getRelationships(): Map<String, Collection<String>> = relationships
}
