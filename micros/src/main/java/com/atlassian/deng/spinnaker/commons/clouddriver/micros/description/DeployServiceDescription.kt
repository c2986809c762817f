/*
 * Carries the inputs for deploying one service to a micros environment: the target environment,
 * the service name, and the service descriptor as a config registry object. Implementing
 * DeployDescription lets clouddriver treat it as a deploy operation description.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.description

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServiceName
import com.atlassian.deng.spinnaker.commons.configregistry.ConfigRegistryObject
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironment
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.netflix.spinnaker.clouddriver.deploy.DeployDescription

data class DeployServiceDescription(
        val environment: MicrosEnvironment,
        val serviceName: MicrosServiceName,
        val serviceDescriptor: ConfigRegistryObject,
        val upgradeMode: String? = null,
        val pipelineExecutionContext: PipelineExecutionContext? = null,
        val persistent: Boolean = false,
        val ignoreDeepCheck: Boolean = false,
        val ignoreSemanticCheck: Boolean = false,
        val ignoreRunOnceChecks: Boolean = false
) : AbstractMicrosDescription(), DeployDescription
