/*
 * Fetches Service Central attributes over HTTP, decodes them with Jackson, and sorts
 * Spinnaker-attribute entries for one onboarding env into plain services, parent applications and
 * archetypes. The list methods and getAttributeForService all go through get. get maps a 200
 * answer to a decoded value and a 404 to null, and throws IllegalStateException for any other
 * status. The companion extensions are pure filters over lists already fetched. getArchetypes also
 * needs the archetype and archetype-service lists so it can fill in each archetype's members.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral

import com.atlassian.deng.spinnaker.commons.util.SpinnakerOnboardingEnv
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Reads service attributes from Service Central: GET `attributes/<attribute>` lists every service's
 * entry, GET `attributes/<attribute>/<service>` gives one, or 404.
 */
class SpinnakerServiceCentralClient(private val config: ServiceCentralConfig) {
    /**
     * One client is reused for every request. send blocks until the answer arrives, and its
     * connection errors reach the caller.
     */
    private val httpClient = HttpClient.newHttpClient()
    /**
     * Unknown JSON fields are skipped, so extra attribute data does not break decoding.
     */
    private val objectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * A 404 for a whole list gives an empty list instead of null; the two calls below behave the
     * same way.
     */
    fun listAllSpinnakerServices(): List<ServiceCentralEntry<SpinnakerAttribute>> = get(SPINNAKER) ?: emptyList()

    fun listAllArchetypes(): List<ServiceCentralEntry<ArchetypeAttribute>> = get(ARCHETYPE) ?: emptyList()

    fun listAllArchetypeServices(): List<ServiceCentralEntry<ArchetypeServiceAttribute>> = get(ARCHETYPE_SERVICE) ?: emptyList()

    /**
     * Null when the service has no Spinnaker attribute.
     */
    fun getAttributeForService(name: String): SpinnakerAttribute? =
        get<ServiceCentralEntry<SpinnakerAttribute>>("$SPINNAKER/$name")?.value

    /**
     * reified keeps generic types such as List<ServiceCentralEntry<SpinnakerAttribute>> visible to
     * Jackson. Trailing slashes on the base URL are dropped, so path spinnaker/svc-a becomes
     * <base>/attributes/spinnaker/svc-a.
     */
    private inline fun <reified T> get(path: String): T? {
        val uri = URI.create("${config.client.baseUrl.trimEnd('/')}/attributes/$path")
        val response = httpClient.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        return when (response.statusCode()) {
            // Malformed JSON throws from readValue straight to the caller.
            200 -> objectMapper.readValue<T>(response.body())
            404 -> null
            else -> throw IllegalStateException("Service Central answered ${response.statusCode()} for $uri")
        }
    }

    companion object {
        const val SPINNAKER = "spinnaker"
        const val ARCHETYPE = "archetype"
        const val ARCHETYPE_SERVICE = "archetype-service"

        /**
         * Services onboarded to env that are neither archetypes nor parents of other services.
         */
        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getMicrosServices(env: SpinnakerOnboardingEnv, allArchetypes: Set<String>) =
            onboardedTo(env).filter { it.value.services.isNullOrEmpty() && it.service.name !in allArchetypes }

        /**
         * Services onboarded to env that list child services.
         */
        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getSpinnakerApplications(env: SpinnakerOnboardingEnv) =
            onboardedTo(env).filter { !it.value.services.isNullOrEmpty() }

        /**
         * Archetypes onboarded to env, each with the services that belong to it as its services.
         */
        fun List<ServiceCentralEntry<SpinnakerAttribute>>.getArchetypes(
            env: SpinnakerOnboardingEnv,
            archetypes: List<ServiceCentralEntry<ArchetypeAttribute>>,
            archetypeServices: List<ServiceCentralEntry<ArchetypeServiceAttribute>>
        ): List<ServiceCentralEntry<SpinnakerAttribute>> {
            val archetypeNames = archetypes.names()
            // Members come only from archetype-service entries and replace any services listed in
            // the Spinnaker attribute. For example, x-archetype with member svc-x1 gets services
            // [svc-x1], and an archetype with no members gets an empty list.
            return onboardedTo(env).filter { it.service.name in archetypeNames }.map { archetype ->
                val services = archetypeServices.filter { it.value.archetype == archetype.service.name }.map { it.service.name }
                archetype.copy(value = archetype.value.copy(services = services))
            }
        }

        /**
         * An entry counts only when it has a non-null namespace for env, so svc-dev, onboarded
         * only to dev, drops out for prod.
         */
        private fun List<ServiceCentralEntry<SpinnakerAttribute>>.onboardedTo(env: SpinnakerOnboardingEnv) =
            filter { it.value.spinnakerEnvironments?.get(env)?.namespace != null }
    }
}
