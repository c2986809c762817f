/*
 * Covers the cache helpers. It converts an OnboardedService to a MicrosApplication and to cache
 * data, then back again. It also checks expiry read from the lastUpdated attribute,
 * mergeAllNoClean on in-memory and SQL caches, and how MicrosKeyParser splits colon-separated keys
 * by type.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.getNotExpired
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.isExpired
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.isUpdatedAfter
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.lastUpdated
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.mergeAllNoClean
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.toMicrosApplication
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosApplicationType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardedService
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.netflix.spinnaker.cats.cache.DefaultCacheData
import com.netflix.spinnaker.cats.mem.InMemoryCache
import com.netflix.spinnaker.cats.provider.DefaultProviderCache
import com.netflix.spinnaker.cats.sql.cache.SqlCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Instant

class CachingTest {
    private val objectMapper = jacksonObjectMapper()

    @Test
    fun `an onboarded service is cached as an application and read back`() {
        val service = OnboardedService("svc-a", "ns-a", MicrosApplicationType.SPINNAKER_APPLICATION, listOf("c1", "c2"))
        val app = service.toMicrosApplication("prod")
        // The argument of toMicrosApplication becomes the clusterNames key, and the child services
        // become that key's clusters.
        assertEquals(mapOf("prod" to setOf("c1", "c2")), app.clusterNames)

        val data = app.toCachedData(emptyMap(), objectMapper)
        // Keys.getApplicationKey lower-cases the name, as the parse of App's key below shows, so
        // SVC-A gives the same key as svc-a.
        assertEquals(Keys.getApplicationKey("SVC-A"), data.id)
        val cache = InMemoryCache()
        cache.mergeAllNoClean("applications", listOf(data))

        // Conversion returns null for non-application data, hence the !!.
        val read = cache.get("applications", data.id).toMicrosApplication(objectMapper)!!
        assertEquals(listOf(app.name, app.clusterNames, app.attributes), listOf(read.name, read.clusterNames, read.attributes))
        assertEquals(service, read.toOnboardedService())
        // An instances key is not an application, so conversion yields null.
        assertNull(DefaultCacheData("micros:instances:a:b:c", emptyMap(), emptyMap()).toMicrosApplication(objectMapper))
    }

    @Test
    fun `expiry follows lastUpdated`() {
        val now = Instant.now()
        // lastUpdated is stored as epoch milliseconds under ATTR_LAST_UPDATED.
        val data = DefaultCacheData("a", mapOf(Extensions.ATTR_LAST_UPDATED to now.toEpochMilli()), emptyMap())
        val never = DefaultCacheData("b", emptyMap(), emptyMap())
        // A missing attribute reads as 0, the epoch.
        assertEquals(0, never.lastUpdated())
        assertFalse(data.isExpired(300, now.plusSeconds(299)))
        // With a ttl of 300 seconds, the entry is still fresh 299 seconds later and expired 301
        // seconds later.
        assertTrue(data.isExpired(300, now.plusSeconds(301)))
        assertTrue(data.isUpdatedAfter(now.minusSeconds(1)))
        // Never updated means 0, which is not after a recent instant.
        assertFalse(never.isUpdatedAfter(now.minusSeconds(1)))

        val providerCache = DefaultProviderCache(InMemoryCache())
        providerCache.putCacheData("t", data)
        providerCache.putCacheData("t", never)
        // getNotExpired drops b, whose lastUpdated of 0 is far older than 300 seconds.
        assertEquals(listOf("a"), providerCache.getNotExpired("t", 300).map { it.id })
    }

    @Test
    fun `an SQL cache merges without cleaning up`() {
        val cache = SqlCache()
        cache.mergeAllNoClean("t", listOf(DefaultCacheData("a", mapOf("k" to 1), emptyMap())))
        cache.mergeAllNoClean("t", listOf(DefaultCacheData("b", mapOf("k" to 2), emptyMap())))
        // The second merge keeps a even though its batch held only b; ids missing from a later
        // batch are not cleaned up.
        assertEquals(setOf("a", "b"), cache.getIdentifiers("t").toSet())
        // A null cache is accepted, and the call returns null.
        assertNull(null.mergeAllNoClean("t", emptyList()))
    }

    @Test
    fun `cache keys are parsed by type`() {
        val parser = MicrosKeyParser()
        // Server group keys read provider:type:cluster:account:region:name.
        assertEquals(
            mapOf("provider" to "micros", "type" to "serverGroups", "cluster" to "c", "account" to "a", "region" to "r", "name" to "n"),
            parser.parseKey("micros:serverGroups:c:a:r:n")
        )
        assertEquals(mapOf("provider" to "micros", "type" to "applications", "application" to "app"), parser.parseKey(Keys.getApplicationKey("App")))
        // Instance keys end with account, region and id, so the id is the fifth segment.
        assertEquals("i", parser.parseKey("micros:instances:a:r:i")!!["id"])
        // Keys of another provider give null.
        assertNull(parser.parseKey("aws:instances:a:r:i"))
        // images keys give null, although canParseType accepts images.
        assertNull(parser.parseKey("micros:images:x"))
        assertNull(parser.parseKey(null))
        // An instance key that is short of segments throws instead of giving null.
        assertThrows<IndexOutOfBoundsException> { parser.parseKey("micros:instances:a") }
        assertTrue(parser.canParseType("images"))
        // canParseType takes a type name, so the provider name micros is rejected.
        assertFalse(parser.canParseType("micros"))
        assertFalse(parser.canParseField("name"))
        assertEquals("micros", parser.cloudProvider)
    }
}
