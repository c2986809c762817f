/*
 * Companion extension functions that turn a release's descriptor into a ServiceArchetypeDescriptor
 * and look up the services of a named service set.
 */
package com.atlassian.deng.spinnaker.commons.sliver

import com.atlassian.deng.spinnaker.commons.artifact.SpinnakerRelease
import com.fasterxml.jackson.databind.ObjectMapper

class ServiceArchetypeDescriptorHelper {
    companion object {
        /**
         * Any Jackson conversion failure is rethrown as IllegalStateException, keeping the cause.
         */
        fun SpinnakerRelease.resolveArchetypeDescriptor(objectMapper: ObjectMapper): ServiceArchetypeDescriptor? {
            try {
                return objectMapper.convertValue(
                    archetypeDescriptor, ServiceArchetypeDescriptor::class.java
                )
            } catch (e: Exception) {
                throw IllegalStateException("Cannot resolve archetype descriptor from Spinnaker Release", e)
            }
        }

        fun ServiceArchetypeDescriptor.getServicesForSet(serviceSetName: String): List<String>? {
            // The first set with a matching name wins; if serviceSets is null, the exception's
            // found list prints "null".
            val set = serviceSets?.firstOrNull { it.name == serviceSetName }
            if (set == null) {
                throw IllegalArgumentException(
                    """The service set $serviceSetName was not defined in the Archetype Descriptor. Found: ${serviceSets?.map { it.name }?.joinToString(
                        ","
                    )}"""
                )
            }
            return set.services;
        }
    }

}
