/*
 * Reads a valid archetype descriptor, then breaks one rule at a time by text replacement. It
 * checks the message of each rule's IllegalArgumentException, whether thrown while Jackson reads
 * or from copy. A second test resolves the descriptor held in a SpinnakerRelease and looks up
 * services by service-set name.
 */
package com.atlassian.deng.spinnaker.commons.sliver

import com.atlassian.deng.spinnaker.commons.artifact.SpinnakerRelease
import com.atlassian.deng.spinnaker.commons.sliver.ServiceArchetypeDescriptorHelper.Companion.getServicesForSet
import com.atlassian.deng.spinnaker.commons.sliver.ServiceArchetypeDescriptorHelper.Companion.resolveArchetypeDescriptor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceArchetypeDescriptorTest {
    private val objectMapper = jacksonObjectMapper()
    /**
     * Every refusal below edits this text, so a replacement only takes effect while its search
     * string still occurs here exactly.
     */
    private val descriptor = """{"schemaVersion": "1.0.0", "id": "shop-archetype", "resources": {"asapGroup": {"enabled": true}},
        "services": [{"id": "shop-api", "serviceDescriptor": {"name": "shop-api"}, "environmentType": {"staging": {"microsEnvironments": ["stg-east"],
            "allocationOptions": [{"name": "eu", "hostname": "shop.example.com", "microsEnvironments": ["stg-eu"], "capabilities": [{"key": "k", "value": 1}]}]}}},
            {"id": "shop-store", "serviceDescriptor": {}}],
        "serviceSets": [{"name": "all", "services": ["shop-api", "shop-store"]}, {"name": "queried", "query": "tier=1"}]}"""

    /**
     * Applies each replacement in turn to all matching text and expects reading to fail. It
     * follows the cause chain to the deepest throwable, which must be an IllegalArgumentException,
     * and returns that throwable's message.
     */
    private fun refusal(vararg change: Pair<String, String>): String? {
        val json = change.fold(descriptor) { json, (from, to) -> json.replace(from, to) }
        val e = assertThrows<Exception> { objectMapper.readValue<ServiceArchetypeDescriptor>(json) }
        return generateSequence<Throwable>(e) { it.cause }.last().let { assertInstanceOf(IllegalArgumentException::class.java, it).message }
    }

    @Test
    fun `a descriptor is read from JSON and each rule refuses with its message`() {
        val read = objectMapper.readValue<ServiceArchetypeDescriptor>(descriptor)
        assertEquals("shop.example.com", read.services[0].environmentType?.staging?.allocationOptions?.single()?.hostname)

        assertEquals("schemaVersion not in enumerated values - 1.1.0", refusal("1.0.0" to "1.1.0"))
        assertEquals("id does not match pattern ^[-\\w\\.]*-archetype$ - shop", refusal("shop-archetype" to "shop"))
        // 80 "s" characters plus "-archetype" make 90, more than the 80 allowed for the archetype
        // id.
        assertEquals("id length not in range 2..80 - 90", refusal("shop-archetype" to "s".repeat(80) + "-archetype"))
        // This targets only the second service's id. Service ids need 5 to 80 characters, and
        // "shop" has 4.
        assertEquals("id length not in range 5..80 - 4", refusal("\"shop-store\", \"serviceDescriptor\"" to "\"shop\", \"serviceDescriptor\""))
        assertEquals("microsEnvironments length < minimum 1 - 0", refusal("[\"stg-east\"]" to "[]"))
        // Edits the all set's list so that an entry holds a space. The pattern accepts only
        // hyphens, word characters and dots.
        assertEquals("services item does not match pattern ^[-\\w\\.]*$ - shop api", refusal("\"shop-api\", \"shop-store\"]" to "\"shop api\"]"))
        assertEquals("hostname does not match format hostname - shop_example", refusal("shop.example.com" to "shop_example"))
        assertEquals("capabilities length < minimum 1 - 0", refusal("[{\"key\": \"k\", \"value\": 1}]" to "[]"))
        // The rule also holds when the object is built by copy, so the check is not tied to
        // reading JSON.
        assertEquals("serviceSets length < minimum 1 - 0", assertThrows<IllegalArgumentException> { read.copy(serviceSets = emptyList()) }.message)
    }

    @Test
    fun `a release's descriptor is resolved and a service set's services listed`() {
        // The unknown version key is ignored, and the descriptor comes in as a plain map.
        val release = objectMapper.readValue<SpinnakerRelease>("""{"version": "1.2", "archetypeDescriptor": $descriptor}""")
        val resolved = release.resolveArchetypeDescriptor(objectMapper)!!
        assertEquals(listOf("shop-api", "shop-store"), resolved.getServicesForSet("all"))
        // The queried set, which has a query instead of a services list, gives null.
        assertEquals(null, resolved.getServicesForSet("queried"))
        val e = assertThrows<IllegalArgumentException> { resolved.getServicesForSet("none") }
        // An unknown set name is refused with a message listing all defined set names, joined by
        // commas.
        assertEquals("The service set none was not defined in the Archetype Descriptor. Found: all,queried", e.message)

        // A descriptor map without the required fields ends in an IllegalStateException here, not
        // in a broken rule's IllegalArgumentException.
        assertThrows<IllegalStateException> { SpinnakerRelease(mapOf("id" to "x")).resolveArchetypeDescriptor(objectMapper) }
    }
}
