/*
 * Tests three utilities: ConcurrentUtil's async and getNotNull on a fixed thread pool, EnumUtil's
 * name lookups against MicrosStackType, and the Jackson round trip of MutableCacheData. Each test
 * builds its own inputs, so the tests share no state and can run in any order.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.util

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.MutableCacheData
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.util.ConcurrentUtil.async
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.util.ConcurrentUtil.getNotNull
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UtilTest {
    @Test
    fun `async results are collected without nulls and failures throw`() {
        val executor = Executors.newFixedThreadPool(2)
        try {
            // Of three futures, one yields null; getNotNull keeps the list order and drops the
            // null, giving [1, 3] rather than [1, null, 3].
            assertEquals(listOf(1, 3), listOf<Future<Int?>>(executor.async { 1 }, executor.async { null }, executor.async { 3 }).getNotNull())
            // The IllegalStateException thrown by error() inside the task reaches the caller
            // wrapped in the ExecutionException of Future.get.
            assertThrows<ExecutionException> { listOf(executor.async { error("boom") }).getNotNull() }
        } finally {
            // The pool is shut down in finally so its threads are released even when an assertion
            // fails.
            executor.shutdown()
        }
    }

    @Test
    fun `enum names are looked up without throwing`() {
        assertTrue(EnumUtil.enumContains<MicrosStackType>("CANARY"))
        // Matching is case-sensitive, so the lower-case name is not found.
        assertFalse(EnumUtil.enumContains<MicrosStackType>("canary"))
        assertEquals(MicrosStackType.PERSISTENT, EnumUtil.toEnum<MicrosStackType>("PERSISTENT"))
        // A null name gives null instead of throwing.
        assertNull(EnumUtil.toEnum<MicrosStackType>(null))
    }

    @Test
    fun `mutable cache data goes to JSON and back`() {
        val objectMapper = jacksonObjectMapper()
        val data = MutableCacheData("id", mapOf("k" to "v"), mapOf("r" to listOf("x")), 60)
        val json = objectMapper.writeValueAsString(data)
        // The JSON uses the constructor's property names, and ttlSeconds is written as a number.
        assertEquals(mapOf("id" to "id", "attributes" to mapOf("k" to "v"), "relationships" to mapOf("r" to listOf("x")), "ttlSeconds" to 60),
            objectMapper.readValue<Map<String, Any>>(json))
        // Reading the JSON back gives an equal object, using only the Kotlin module's mapper.
        assertEquals(data, objectMapper.readValue<MutableCacheData>(json))
    }
}
