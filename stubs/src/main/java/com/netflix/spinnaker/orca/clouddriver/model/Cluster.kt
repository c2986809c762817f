/*
 * Stand-in for orca-clouddriver's Cluster model, which Maven Central does not serve: a cluster as
 * clouddriver returns it, with only its server groups read.
 */
package com.netflix.spinnaker.orca.clouddriver.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Cluster(var serverGroups: List<ServerGroup> = emptyList())
