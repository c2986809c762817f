package com.atlassian.deng.spinnaker.commons.orca.micros

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * The details about service in a particular environment
 *
 * @param persistent will only be non-null if there is a 'persistent' stack.
 * @param stable will only be non-null if there is a 'stable' stack.
 * @param previous will only be non-null if there is a 'previous' stack present.
 * @param canary will only be non-null if there is a 'canary' stack present.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class ServiceEnvironmentDetails(
    val persistent: List<StackDetails>?,
    val stable: StackDetails?,
    val previous: StackDetails?,
    val canary: StackDetails?,
    val url: String?
)
