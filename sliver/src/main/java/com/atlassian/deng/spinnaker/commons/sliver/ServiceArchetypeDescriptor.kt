/*
 * Models a service archetype document as nested immutable data classes whose init blocks check id
 * lengths, name patterns and list sizes with require. A constructor given a bad value therefore
 * throws IllegalArgumentException. Because nested objects are built before the object holding
 * them, inner checks run first and an outer object never holds an inner one that failed. Two
 * shared regexes in the companion object are reused by every nested class.
 */
package com.atlassian.deng.spinnaker.commons.sliver

import net.pwall.json.validation.JSONValidation

/**
 * Service archetype descriptor; every nested value is validated on construction.
 */
data class ServiceArchetypeDescriptor(
    val schemaVersion: String,
    val id: String,
    val resources: Resources? = null,
    val definitions: Map<String, Any>? = null,
    val capabilities: List<CapabilityList>? = null,
    val services: List<Service>,
    val serviceSets: List<ServiceSet>? = null
) {
    init {
        // Only the versions in validSchemaVersions are accepted, currently just "1.0.0".
        require(schemaVersion in validSchemaVersions) { "schemaVersion not in enumerated values - $schemaVersion" }
        require(id.length in 2..80) { "id length not in range 2..80 - ${id.length}" }
        // The pattern is anchored at both ends, so containsMatchIn acts as a whole-string match.
        // For example, "web-archetype" (13 characters) passes, while "archetype" fails because it
        // lacks the leading dash before the suffix.
        require(validArchetypeName.containsMatchIn(id)) { "id does not match pattern $validArchetypeName - $id" }
        // The message lambda runs only when the check fails, which here means capabilities is
        // non-null but empty, so the !! cannot throw. A null list is allowed; an empty one is not.
        require(capabilities == null || capabilities.isNotEmpty()) { "capabilities length < minimum 1 - ${capabilities!!.size}" }
        require(services.isNotEmpty()) { "services length < minimum 1 - ${services.size}" }
        require(serviceSets == null || serviceSets.isNotEmpty()) { "serviceSets length < minimum 1 - ${serviceSets!!.size}" }
    }

    companion object {
        private val validSchemaVersions = setOf("1.0.0")
        private val validArchetypeName = "^[-\\w\\.]*-archetype$".toRegex()
        /**
         * \w covers letters, digits and underscore. The star also matches an empty string, so
         * minimum lengths come only from the separate length checks.
         */
        private val validMicrosCharacters = "^[-\\w\\.]*$".toRegex()
    }

    data class Resources(
        val asapGroup: AsapGroup? = null
    )

    data class AsapGroup(
        val enabled: Boolean,
        val customName: String? = null
    )

    data class CapabilityList(
        val key: String,
        val value: Any
    ) {
        init {
            // Keys share the micros character pattern but allow a single character, unlike service
            // ids, which need at least five.
            require(key.length in 1..80) { "key length not in range 1..80 - ${key.length}" }
            require(validMicrosCharacters.containsMatchIn(key)) { "key does not match pattern $validMicrosCharacters - $key" }
        }
    }

    data class Service(
        val id: String,
        val capabilities: List<CapabilityList>? = null,
        val serviceDescriptor: Map<String, Any>,
        val environmentType: EnvironmentType? = null
    ) {

        init {
            require(id.length in 5..80) { "id length not in range 5..80 - ${id.length}" }
            require(validMicrosCharacters.containsMatchIn(id)) { "id does not match pattern $validMicrosCharacters - $id" }
            require(capabilities == null || capabilities.isNotEmpty()) { "capabilities length < minimum 1 - ${capabilities!!.size}" }
        }
    }

    data class EnvironmentType(
        val development: EnvironmentTypeConfiguration? = null,
        val staging: EnvironmentTypeConfiguration? = null,
        val production: EnvironmentTypeConfiguration? = null
    )

    data class EnvironmentTypeConfiguration(
        val microsEnvironments: List<String>,
        val allocationOptions: List<ArchetypeAllocationOption>? = null,
        val capabilities: List<CapabilityList>? = null
    ) {
        init {
            // Items are checked before the list size. An empty list skips the loop and is then
            // rejected by the non-empty check below.
            for (microsEnvironment in microsEnvironments) {
                require(microsEnvironment.length in 3..80) { "microsEnvironments item length not in range 3..80 - ${microsEnvironment.length}" }
                require(validMicrosCharacters.containsMatchIn(microsEnvironment)) { "microsEnvironments item does not match pattern $validMicrosCharacters - $microsEnvironment" }
            }
            require(microsEnvironments.isNotEmpty()) { "microsEnvironments length < minimum 1 - ${microsEnvironments.size}" }
            require(allocationOptions == null || allocationOptions.isNotEmpty()) { "allocationOptions length < minimum 1 - ${allocationOptions!!.size}" }
            require(capabilities == null || capabilities.isNotEmpty()) { "capabilities length < minimum 1 - ${capabilities!!.size}" }
        }
    }

    data class ArchetypeAllocationOption(
        val name: String,
        val hostname: String? = null,
        val microsEnvironments: List<String>,
        val capabilities: List<CapabilityList>
    ) {
        init {
            require(name.length <= 255) { "name length > maximum 255 - ${name.length}" }
            require(validMicrosCharacters.containsMatchIn(name)) { "name does not match pattern $validMicrosCharacters - $name" }
            // Hostname format is tested before length, so a long malformed hostname reports the
            // format error first.
            require(hostname == null || JSONValidation.isHostname(hostname)) { "hostname does not match format hostname - $hostname" }
            require(hostname == null || hostname.length <= 255) { "hostname length > maximum 255 - ${hostname!!.length}" }
            for (microsEnvironment in microsEnvironments) {
                require(microsEnvironment.length in 3..80) { "microsEnvironments item length not in range 3..80 - ${microsEnvironment.length}" }
                require(validMicrosCharacters.containsMatchIn(microsEnvironment)) { "microsEnvironments item does not match pattern $validMicrosCharacters - $microsEnvironment" }
            }
            require(microsEnvironments.isNotEmpty()) { "microsEnvironments length < minimum 1 - ${microsEnvironments.size}" }
            // Unlike the optional capabilities lists elsewhere, this one is required and must hold
            // at least one entry.
            require(capabilities.isNotEmpty()) { "capabilities length < minimum 1 - ${capabilities.size}" }
        }
    }

    data class ServiceSet(
        val name: String,
        val services: List<String>? = null,
        val query: String? = null
    ) {

        init {
            require(validMicrosCharacters.containsMatchIn(name)) { "name does not match pattern $validMicrosCharacters - $name" }
            // Entries follow the same 5..80 length and pattern rules as Service.id. When services
            // is absent, nothing about it is checked.
            if (services != null) {
                for (service in services) {
                    require(service.length in 5..80) { "services item length not in range 5..80 - ${service.length}" }
                    require(validMicrosCharacters.containsMatchIn(service)) { "services item does not match pattern $validMicrosCharacters - $service" }
                }
                require(services.isNotEmpty()) { "services length < minimum 1 - ${services.size}" }
            }
            // The query is bounded only in length; its content is not parsed here.
            require(query == null || query.length <= 255) { "query length > maximum 255 - ${query!!.length}" }
        }
    }
}
