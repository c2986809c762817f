/*
 * Deployment info outputs; only the post-deploy parameters are read, and any other JSON keys are
 * ignored.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosDeploymentInfoOutputs(
    val postdeployParams: MicrosDeploymentInfoPostdeployParams? = null
)
