/*
 * Exercises MicrosServicesProviderImpl in its two modes. With Service Central disabled it reads a
 * JSON file; with it enabled it queries ServiceCentralStandIn, whose put calls set the attributes
 * served at its baseUrl. The tests cover how entries are split into services, applications and
 * archetypes. They also cover when a cached entry is reused or refetched, and show that cached
 * data still answers once ServiceCentralStandIn is stopped.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosApplicationType.ARCHETYPE
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosApplicationType.SPINNAKER_APPLICATION
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironmentType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardedService
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardingConfig
import com.atlassian.deng.spinnaker.commons.configregistry.ConfigRegistryConfig
import com.atlassian.deng.spinnaker.commons.http.HttpClientConfig
import com.atlassian.deng.spinnaker.commons.launchdarkly.LaunchDarklyConfig
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.servicecentral.ServiceCentralConfig
import com.atlassian.deng.spinnaker.commons.servicecentral.SpinnakerServiceCentralClient
import com.atlassian.deng.spinnaker.commons.servicecentral.standin.ServiceCentralStandIn
import com.atlassian.deng.spinnaker.commons.vault.VaultConfig
import com.fasterxml.jackson.core.JsonProcessingException
import com.netflix.spinnaker.cats.mem.InMemoryNamedCacheFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class MicrosServicesProviderImplTest {
    /**
     * Started at construction. JUnit builds a new instance per test method, so each test gets its
     * own server, stopped after the test.
     */
    private val standIn = ServiceCentralStandIn().start()
    /**
     * Every provider built in one test shares this factory, which is how a second provider sees
     * entries the first one cached.
     */
    private val cacheFactory = InMemoryNamedCacheFactory()

    @TempDir
    lateinit var dir: File

    @AfterEach
    fun stop() = standIn.stop()

    /**
     * ttl is the maximum age in seconds of a cached onboarding entry; -1 makes every entry stale
     * at once. The onboarding env here is always prod.
     */
    private fun provider(serviceCentralEnabled: Boolean, file: String? = null, ttl: Long = 300): MicrosServicesProviderImpl {
        val config = object : MicrosConfig {
            override val onboardedServicesFilePath = file
            override val clients = emptyMap<MicrosPerimeter, MicrosClientConfigPair>()
            override val allowedEnvTypes = MicrosEnvironmentType.ALL
            override val vault = VaultConfig()
            override val serviceCentral = ServiceCentralConfig(serviceCentralEnabled, HttpClientConfig(standIn.baseUrl), "prod")
            override val launchDarkly = LaunchDarklyConfig()
            override val configRegistry = ConfigRegistryConfig()
            override val onboardingConfig = OnboardingConfig(cacheEnabled = true, onboardingInfoMaxTtlSec = ttl)
        }
        return MicrosServicesProviderImpl(config, SpinnakerServiceCentralClient(config.serviceCentral), cacheFactory)
    }

    /**
     * Writes json to services.json in the temp dir. The provider reads the file when it is built,
     * so bad content fails here.
     */
    private fun fileProvider(json: String) = provider(false, File(dir, "services.json").apply { writeText(json) }.path)

    /**
     * services stays null unless given, which makes the entry a plain service.
     */
    private fun onboard(service: String, namespace: String, env: String = "prod", services: List<String>? = null) =
        standIn.put("spinnaker", service, mapOf("spinnakerEnvironments" to mapOf(env to mapOf("namespace" to namespace)), "services" to services))

    @Test
    fun `services come from the file when Service Central is disabled`() {
        // An omitted type or services falls back to OnboardedService's defaults, as the expected
        // list shows.
        val provider = fileProvider("""[{"serviceId": "svc-a", "configRegistryNamespace": "ns-a"},
            {"serviceId": "app-b", "configRegistryNamespace": "ns-b", "type": "SPINNAKER_APPLICATION", "services": ["svc-c"]}]""")

        val expected = listOf(OnboardedService("svc-a", "ns-a"), OnboardedService("app-b", "ns-b", SPINNAKER_APPLICATION, listOf("svc-c")))
        assertEquals(expected, provider.getOnboardedServices())
        assertEquals(expected, provider.getCachedOnboardedServices())
        assertEquals(expected[1], provider.getOnboardedService("app-b"))
    }

    @Test
    fun `a file with repeated ids or bad JSON is refused`() {
        // Two entries with serviceId a are rejected even though their namespaces differ.
        assertThrows<IllegalArgumentException> {
            fileProvider("""[{"serviceId": "a", "configRegistryNamespace": "x"}, {"serviceId": "a", "configRegistryNamespace": "y"}]""")
        }
        val e = assertThrows<IllegalArgumentException> { fileProvider("[{") }
        // A JSON parse error is wrapped in IllegalArgumentException and kept as its cause.
        assertInstanceOf(JsonProcessingException::class.java, e.cause)
    }

    @Test
    fun `Service Central services are split, merged into the cache and kept when it fails`() {
        onboard("svc-a", "ns-a")
        onboard("app-b", "ns-b", services = listOf("svc-a", "svc-c"))
        onboard("x-archetype", "ns-x")
        // Onboarded only to dev, so the prod provider leaves it out.
        onboard("svc-dev", "ns-d", env = "dev")
        standIn.put("archetype", "x-archetype", emptyMap<String, Any>())
        // svc-x1 has no spinnaker attribute, yet it becomes a member of x-archetype through this
        // entry.
        standIn.put("archetype-service", "svc-x1", mapOf("archetype" to "x-archetype"))
        val provider = provider(true)

        // The asserted order is plain services, then applications, then archetypes.
        val expected = listOf(
            OnboardedService("svc-a", "ns-a"),
            OnboardedService("app-b", "ns-b", SPINNAKER_APPLICATION, listOf("svc-a", "svc-c")),
            OnboardedService("x-archetype", "ns-x", ARCHETYPE, listOf("svc-x1"))
        )
        assertEquals(expected, provider.getOnboardedServices())
        // svc-a is both a standalone service and a child of app-b, so it maps to the application
        // that lists it.
        assertEquals(mapOf("svc-a" to listOf(expected[1])),
            MicrosServicesProviderImpl.OnboardedServices(expected.take(1), expected.subList(1, 2)).detectDuplicateServices())

        standIn.stop()
        // With Service Central gone, the cached entries still answer. Only sets are compared, so
        // order is not asserted.
        assertEquals(expected.toSet(), provider.getOnboardedServices().toSet())
    }

    @Test
    fun `one service is taken from a fresh cache entry, else from Service Central, else the stale entry`() {
        onboard("svc-a", "ns-1")
        // The first lookup fetches ns-1 and caches it.
        assertEquals("ns-1", provider(true).getOnboardedService("svc-a")?.configRegistryNamespace)

        onboard("svc-a", "ns-2")
        // A new provider reads the shared cache. The entry is younger than 300 seconds, so ns-2 is
        // not fetched.
        assertEquals("ns-1", provider(true).getOnboardedService("svc-a")?.configRegistryNamespace)

        val expiring = provider(true, ttl = -1)
        // With ttl -1 the entry is stale, so Service Central is asked again and ns-2 comes back.
        assertEquals("ns-2", expiring.getOnboardedService("svc-a")?.configRegistryNamespace)

        standIn.stop()
        // With Service Central down, the stale ns-2 entry is returned rather than an error.
        assertEquals("ns-2", expiring.getOnboardedService("svc-a")?.configRegistryNamespace)
        // No cache entry and no Service Central give null.
        assertEquals(null, expiring.getOnboardedService("svc-unknown"))
    }
}
