/*
 * Bundles a service with its environment containers and per-stack deployment lists, each keyed by
 * string.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

data class ServiceShowResult(
    val service: Service,
    val environments: Map<String, ServiceDeploymentContainer>,
    val stacks: Map<String, List<ServiceDeployment>>
)
