/*
 * Models the Service Central attribute values that SpinnakerServiceCentralClient decodes. Its
 * mapper ignores unknown JSON fields, and absent fields default to null.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral

import com.atlassian.deng.spinnaker.commons.util.SpinnakerOnboardingEnv

/**
 * How a service is onboarded to Spinnaker: its namespace per onboarding env and, for a Spinnaker
 * application or archetype, its child services.
 */
data class SpinnakerAttribute(
    val spinnakerEnvironments: Map<SpinnakerOnboardingEnv, SpinnakerEnvironment>? = null,
    val services: List<String>? = null
)

/**
 * A null namespace makes onboardedTo drop the entry for that env.
 */
data class SpinnakerEnvironment(val namespace: String? = null)

/**
 * Marks a service as an archetype.
 */
class ArchetypeAttribute

/**
 * Marks a service as one that belongs to the named archetype.
 */
data class ArchetypeServiceAttribute(val archetype: String)
