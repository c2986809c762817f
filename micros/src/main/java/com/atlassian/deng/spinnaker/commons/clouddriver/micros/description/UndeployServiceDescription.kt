package com.atlassian.deng.spinnaker.commons.clouddriver.micros.description

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServiceName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironment
import com.netflix.spinnaker.clouddriver.deploy.DeployDescription

/**
 * Describes the context for an "undeploy service" operation in Micros.
 */
data class UndeployServiceDescription(
    val environment: MicrosEnvironment,
    val serviceName: MicrosServiceName
) : AbstractMicrosDescription(), DeployDescription
