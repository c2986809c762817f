/*
 * Checks the cloud provider's id, its display name, and the annotation that marks its operation
 * converters.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MicrosCloudProviderTest {
    @Test
    fun `the provider is micros and matches MicrosOperation converters`() {
        val provider = MicrosCloudProvider()
        assertEquals(listOf("micros", "Micros"), listOf(provider.id, provider.displayName))
        // operationAnnotationType must be exactly the MicrosOperation class.
        assertEquals(MicrosOperation::class.java, provider.operationAnnotationType)
    }
}
