/*
 * Models a Micros application as a Spinnaker Application and round-trips it through the cache.
 * toCachedData serializes the whole object to JSON under a lowercased key. from reads that JSON
 * back only when the cache id parses to something with an application part.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.MicrosKeyParser
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.MutableCacheData
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.spinnaker.cats.cache.CacheData
import com.netflix.spinnaker.clouddriver.core.provider.agent.Namespace
import com.netflix.spinnaker.clouddriver.model.Application
import java.time.Instant

data class MicrosApplication(
    @JsonIgnore private val name: String,
    @JsonIgnore private val clusterNames: Map<String, Set<String>> = emptyMap(),
    @JsonIgnore private val attributes: Map<String, String> = emptyMap()
) : Application {
    /**
     * The constructor fields are hidden from Jackson and exposed through these annotated getters,
     * so the JSON written by toCachedData carries name, clusterNames and attributes.
     */
    @JsonProperty
    override fun getName(): String = name

    @JsonProperty
    override fun getClusterNames(): Map<String, Set<String>> = clusterNames

    /**
     * This name entry replaces any "name" key already in attributes, because the right-hand side
     * of Kotlin's map plus wins.
     */
    @JsonProperty
    override fun getAttributes(): Map<String, String> = attributes + ("name" to name)

    fun toCachedData(
        relationships: Map<String, Collection<String> >,
        objectMapper: ObjectMapper
    ): MutableCacheData = MutableCacheData(
        cacheKey(name),
        mapOf(
            "name" to name,
            "json" to objectMapper.writeValueAsString(this),
            "lastUpdated" to Instant.now().toEpochMilli()
        ),
        relationships
    )
    fun toOnboardedService(): OnboardedService? {
        return OnboardedService.fromData(name, attributes)
    }

    companion object {
        fun from(cache: CacheData?, objectMapper: ObjectMapper): MicrosApplication? {
            cache ?: return null

            // A key that fails to parse or has no application part yields null, and the json
            // attribute is not read.
            val keyParsed = MicrosKeyParser().parseKey(cache.id)
            return keyParsed?.get("application")?.let {
                objectMapper.readValue(cache.attributes["json"].toString(), MicrosApplication::class.java)
            }
        }

        fun cacheKey(application: String) = "micros:${Namespace.APPLICATIONS}:${application.toLowerCase()}"
    }
}
