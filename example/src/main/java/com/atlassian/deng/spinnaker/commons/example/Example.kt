/*
 * Runs the library end to end against the JSON files in the directory named by the first argument,
 * and prints what each step yields. It builds a MicrosConfig with Service Central disabled, so
 * MicrosServicesProviderImpl reads onboarded services from onboarded-services.json. The last
 * service then makes a round trip through the cache: it is written with mergeAllNoClean and read
 * back. Finally, release.json is resolved to an archetype descriptor, and deployment.json supplies
 * soak stages and a deploy-window check.
 */
package com.atlassian.deng.spinnaker.commons.example

import com.atlassian.deng.spinnaker.commons.artifact.SpinnakerRelease
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.MicrosClientConfigPair
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.MicrosConfig
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.MicrosServicesProviderImpl
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.mergeAllNoClean
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching.Extensions.toMicrosApplication
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironmentType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.OnboardingConfig
import com.atlassian.deng.spinnaker.commons.configregistry.ConfigRegistryConfig
import com.atlassian.deng.spinnaker.commons.http.HttpClientConfig
import com.atlassian.deng.spinnaker.commons.launchdarkly.LaunchDarklyConfig
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.servicecentral.ServiceCentralConfig
import com.atlassian.deng.spinnaker.commons.servicecentral.SpinnakerServiceCentralClient
import com.atlassian.deng.spinnaker.commons.sliver.ServiceArchetypeDeployment
import com.atlassian.deng.spinnaker.commons.sliver.ServiceArchetypeDescriptorHelper.Companion.getServicesForSet
import com.atlassian.deng.spinnaker.commons.sliver.ServiceArchetypeDescriptorHelper.Companion.resolveArchetypeDescriptor
import com.atlassian.deng.spinnaker.commons.vault.VaultConfig
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.netflix.spinnaker.cats.mem.InMemoryCache
import com.netflix.spinnaker.cats.mem.InMemoryNamedCacheFactory
import java.io.File
import java.util.TimeZone

/**
 * Uses the library as a plugin would, on the files in the directory given as the first argument.
 */
fun main(args: Array<String>) {
    // Throws ArrayIndexOutOfBoundsException when no argument is given; all three input files are
    // resolved against this directory.
    val dataDir = File(args[0])
    val objectMapper = jacksonObjectMapper()

    val config = object : MicrosConfig {
        override val onboardedServicesFilePath = File(dataDir, "onboarded-services.json").path
        override val clients = emptyMap<MicrosPerimeter, MicrosClientConfigPair>()
        override val allowedEnvTypes = MicrosEnvironmentType.ALL
        override val vault = VaultConfig()
        // With enabled false, the provider reads its services from the onboarded-services file, as
        // its test shows.
        override val serviceCentral = ServiceCentralConfig(enabled = false, client = HttpClientConfig("http://127.0.0.1:8089"))
        override val launchDarkly = LaunchDarklyConfig()
        override val configRegistry = ConfigRegistryConfig()
        override val onboardingConfig = OnboardingConfig()
    }
    val provider = MicrosServicesProviderImpl(config, SpinnakerServiceCentralClient(config.serviceCentral), InMemoryNamedCacheFactory())
    val services = provider.getOnboardedServices()
    println("Onboarded services: ${services.joinToString { "${it.serviceId} (${it.type}, namespace ${it.configRegistryNamespace})" }}")

    // last() throws NoSuchElementException if the file lists no services. The argument becomes the
    // clusterNames key, mapped to the service's child services.
    val application = services.last().toMicrosApplication("production-micros")
    val cache = InMemoryCache()
    // mergeAllNoClean adds the entry without removing other ids already stored under applications.
    cache.mergeAllNoClean("applications", listOf(application.toCachedData(emptyMap(), objectMapper)))
    // single() expects exactly one entry, which holds for this fresh cache. The conversion returns
    // a nullable value, hence the safe calls below.
    val cached = cache.getAll("applications").single().toMicrosApplication(objectMapper)
    println("Cached application ${cached?.name}: clusters ${cached?.clusterNames}, read back as ${cached?.toOnboardedService()}")

    val release = objectMapper.readValue<SpinnakerRelease>(File(dataDir, "release.json"))
    // The !! throws NullPointerException when the release resolves to no archetype descriptor.
    val descriptor = release.resolveArchetypeDescriptor(objectMapper)!!
    println("Archetype ${descriptor.id}: service set 'frontend' deploys ${descriptor.getServicesForSet("frontend")}")

    val deployment = objectMapper.readValue<ServiceArchetypeDeployment>(File(dataDir, "deployment.json"))
    // stageEnabled is nullable, so a stage without one prints null for its expression.
    deployment.renderSoakStages().forEach { println("Soak stage '${it.name}': wait ${it.waitTime}s when ${it.stageEnabled?.expr}") }
    val timeZone = TimeZone.getDefault()
    // Uses the JVM default time zone, and prints null when the deployment has no deployDuring
    // window.
    println("Now (${timeZone.id}) is inside the deploy window: ${deployment.deployDuring?.isWithinWindow(timeZone)}")
}
