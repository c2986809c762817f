/*
 * Name helpers for archetype entries and their deployer role groups.
 */
package com.atlassian.deng.spinnaker.commons.servicecentral

/**
 * Repeated service names count only once in the set.
 */
fun List<ServiceCentralEntry<ArchetypeAttribute>>.names(): Set<String> = map { it.service.name }.toSet()

/**
 * The role group whose members may deploy the archetype application.
 */
fun archetypeRoleGroup(applicationName: String) = "$applicationName-deployers"
