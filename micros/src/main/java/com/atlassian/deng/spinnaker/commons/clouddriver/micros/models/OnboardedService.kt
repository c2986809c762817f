/*
 * Converts onboarded service records between cache entries, service-central entries and
 * application models. The companion builds instances either from a cache entry's string attributes
 * through fromData, or from service-central entry lists through extension functions that take each
 * entry's namespace for the given environment. toCacheData writes the attribute map that fromData
 * reads back, with the services list flattened to a comma-joined string and restored by
 * stringToServices. toMicrosApplication turns an instance into the application model for one
 * account.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.atlassian.deng.spinnaker.commons.servicecentral.ArchetypeAttribute
import com.atlassian.deng.spinnaker.commons.servicecentral.ArchetypeServiceAttribute
import com.atlassian.deng.spinnaker.commons.servicecentral.ServiceCentralEntry
import com.atlassian.deng.spinnaker.commons.servicecentral.SpinnakerAttribute
import com.atlassian.deng.spinnaker.commons.servicecentral.SpinnakerServiceCentralClient
import com.atlassian.deng.spinnaker.commons.util.SpinnakerOnboardingEnv
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.netflix.spinnaker.cats.cache.CacheData
import com.netflix.spinnaker.cats.cache.DefaultCacheData
import org.slf4j.LoggerFactory
import java.time.Instant

/**
 * This data class has 1-to-1 representation on cache
 */
data class OnboardedService(
    val serviceId: String,
    val configRegistryNamespace: String,
    val type: MicrosApplicationType = MicrosApplicationType.MICROS_SERVICE,
    val services: List<String>? = null
) {
    companion object {
        private val log = LoggerFactory.getLogger(this::class.java)
        private val objectMapper = jacksonObjectMapper()

        /**
         * Reads configRegistryNamespace, falling back to namespace, and fails when both are
         * absent. The type must match an enum name exactly, so a missing or unmatched value such
         * as "archetype" in lower case yields MICROS_SERVICE.
         */
        fun fromData(serviceId: String, data: Map<String, String>): OnboardedService? {
            return try {
                OnboardedService(
                    serviceId = serviceId.lowercase(),
                    configRegistryNamespace = data["configRegistryNamespace"]
                        ?: data["namespace"]
                        ?: throw IllegalArgumentException("""property 'configRegistryNamespace' AND 'namespace' are nulls"""),
                    type = data["type"]?.let { type ->
                        MicrosApplicationType.values().find { it.name == type }
                    } ?: MicrosApplicationType.MICROS_SERVICE,
                    services = data["services"].stringToServices()
                )
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is caught, so a missing namespace ends in a logged
                // error and a null result rather than a thrown exception.
                log.error("Failed to convert to OnboardedService for $serviceId with data: $data", e)
                null
            }
        }

        /**
         * Every attribute value is stringified. The numeric lastUpdated written by toCacheData
         * therefore comes back as text, and fromData does not read it. The cache entry id becomes
         * the serviceId, lowercased.
         */
        fun toOnboardedService(data: CacheData) = fromData(data.id, data.attributes.mapValues { it.value.toString() })

        /**
         * A null list becomes an empty string, and stringToServices turns that back into null, so
         * null survives a cache round trip.
         */
        fun List<String>?.servicesToString() = this?.joinToString(",") ?: ""

        /**
         * Blank input gives null. Otherwise the text is split on commas and each part trimmed, so
         * " a, b" becomes ["a", "b"]. Empty segments are kept, so "a,,b" gives ["a", "", "b"].
         */
        fun String?.stringToServices() = this?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }

        /**
         * Convert given list of service central entries that are onboarded to the given [env] to OnboardedService objects.
         * @return list of OnboardedService's. Each including the namespace configured for the given [env]
         */
        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getOnboardedMicrosServices(
            env: SpinnakerOnboardingEnv,
            allArchetypes: Set<String>
        ) =
            with(SpinnakerServiceCentralClient) {
                // The label is needed because inside with a bare this refers to
                // SpinnakerServiceCentralClient, not the receiver list.
                this@getOnboardedMicrosServices.getMicrosServices(env, allArchetypes)
            }.map {
                // The !! throws NullPointerException for an entry with no namespace for env.
                // Nothing here catches it, so one such entry fails the whole call.
                OnboardedService(
                    serviceId = it.service.name.lowercase(),
                    configRegistryNamespace = it.value.spinnakerEnvironments?.get(env)?.namespace!!,
                    type = MicrosApplicationType.MICROS_SERVICE
                )
            }

        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getOnboardedSpinnakerApps(
            env: SpinnakerOnboardingEnv,
        ) =
            with(SpinnakerServiceCentralClient) {
                this@getOnboardedSpinnakerApps.getSpinnakerApplications(env)
            }.map {
                // Unlike micros services, the entry's child service list is carried over.
                OnboardedService(
                    serviceId = it.service.name.lowercase(),
                    configRegistryNamespace = it.value.spinnakerEnvironments?.get(env)?.namespace!!,
                    type = MicrosApplicationType.SPINNAKER_APPLICATION,
                    services = it.value.services
                )
            }

        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getOnboardedArchetypes(
            env: SpinnakerOnboardingEnv,
            archetypes: List<ServiceCentralEntry<ArchetypeAttribute>>,
            archetypeServices: List<ServiceCentralEntry<ArchetypeServiceAttribute>>
        ) =
            with(SpinnakerServiceCentralClient) {
                this@getOnboardedArchetypes.getArchetypes(env, archetypes, archetypeServices)
            }.map {
                // Same mapping as for Spinnaker applications, differing only in the ARCHETYPE
                // type.
                OnboardedService(
                    serviceId = it.service.name.lowercase(),
                    configRegistryNamespace = it.value.spinnakerEnvironments?.get(env)?.namespace!!,
                    type = MicrosApplicationType.ARCHETYPE,
                    services = it.value.services
                )
            }
    }

    /**
     * Gives callers a non-null view of services, computed on first access.
     */
    val childrenServices: List<String> by lazy {
        services
            ?: emptyList()
    }

    fun toCacheData(): CacheData {
        val attributes = mapOf(
            "serviceId" to serviceId,
            "configRegistryNamespace" to configRegistryNamespace,
            "type" to type.toString(),
            "services" to services.servicesToString(),
            "lastUpdated" to Instant.now().toEpochMilli()
        )
        // serviceId is the cache key, and no relationships are attached. lastUpdated is stamped at
        // call time, so two calls on equal objects yield different attributes.
        return DefaultCacheData(serviceId, attributes, mapOf())
    }

    fun toMicrosApplication(accountName: String): MicrosApplication {
        // Jackson turns the attribute object into a string map, with services again comma-joined.
        val attributes: Map<String, String> =
            objectMapper.convertValue(
                MicrosApplicationAttributes(
                    configRegistryNamespace,
                    type,
                    this.services.servicesToString()
                )
            )
        // When services is null the account maps to one cluster named after the service, so
        // account "prod" and serviceId "foo" give {"prod": ["foo"]}. An empty services list gives
        // an empty set instead.
        return MicrosApplication(
            name = serviceId,
            clusterNames = mapOf(accountName to (services?.toSet() ?: setOf(serviceId))),
            attributes = attributes
        )
    }
}
