/*
 * Describes a generic micros request against one service in one environment: an operation name
 * plus the HTTP method, path and body to send. Only the pipeline context has a default.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.description

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServiceName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosEnvironment
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.netflix.spinnaker.clouddriver.deploy.DeployDescription

data class MicrosOperationDescription(
        val environment: MicrosEnvironment,
        val serviceName: MicrosServiceName,
        val microsOperation: String,
        val requestMethod: String,
        val requestPath: String,
        val requestBody: Map<*,*>?,
        val pipelineExecutionContext: PipelineExecutionContext? = null
) : AbstractMicrosDescription(), DeployDescription
