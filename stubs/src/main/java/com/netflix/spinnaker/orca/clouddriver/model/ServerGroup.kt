/*
 * Stand-in for orca-clouddriver's ServerGroup model, which Maven Central does not serve: a server
 * group as clouddriver returns it, with only its moniker read.
 */
package com.netflix.spinnaker.orca.clouddriver.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.netflix.spinnaker.moniker.Moniker

@JsonIgnoreProperties(ignoreUnknown = true)
data class ServerGroup(var moniker: Moniker = Moniker())
