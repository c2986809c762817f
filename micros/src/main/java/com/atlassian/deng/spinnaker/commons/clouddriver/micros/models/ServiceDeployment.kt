/*
 * Describes one deployment by id, URI and optional traffic, along with a deployment id derived
 * from the id.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnore

data class ServiceDeployment(
        val id: String,
        val uri: String,
        val traffic: Int?) {
    /**
     * Computed by toDeploymentId only on first access, then reused, and left out of JSON output.
     */
    @get:JsonIgnore
    val deploymentId: String by lazy {
        toDeploymentId(id)
    }
}
