/*
 * Defines the contract for talking to Micros: resolving environments, reading service, compute and
 * deployment state, undeploying, starting an asynchronous deployment and reading its events,
 * making arbitrary REST calls and producing a build token. Most read calls return a MicrosResult
 * wrapper, while undeploy, deployment start and operation-event calls return their own result
 * types directly.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.description.DeployServiceDescription
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.ComputeShowResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.HeartbeatResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployEventsResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployResponse
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeployEvent
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeploymentInfo
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServiceName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.ServiceShowResult
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.ServiceUndeployResult
import com.atlassian.deng.spinnaker.commons.http.AsapAuthContext
import com.atlassian.deng.spinnaker.commons.micros.MicrosEnvironment
import com.atlassian.deng.spinnaker.commons.micros.MicrosPerimeter
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import java.time.Instant

interface MicrosExecutor {
    val environments: Set<MicrosEnvironment>
    val validEnvironments: Set<MicrosEnvironment>
    /**
     * The nullable return leaves each caller to handle a name that matches no environment.
     */
    fun envByName(name: String): MicrosEnvironment?

    fun serviceShow(serviceId: String): MicrosResult<ServiceShowResult>

    fun computeShow(serviceId: String, env: String, deploymentId: String): MicrosResult<ComputeShowResult>

    /**
     * Unlike the lookups above, this takes typed environment and service name values rather than
     * strings.
     */
    fun serviceUndeploy(env: MicrosEnvironment, name: MicrosServiceName): ServiceUndeployResult

    fun deploymentInfo(serviceId: String, env: String, deploymentId: String): MicrosResult<MicrosDeploymentInfo>

    fun startAsyncDeployment(deployDesc: DeployServiceDescription): MicrosAsyncDeployResponse

    /**
     * The paging filters all default to null so callers may omit them; in Kotlin an overriding
     * implementation inherits these defaults and cannot redeclare them.
     */
    fun deploymentEvents(
        deploymentId: String,
        env: String,
        serviceName: String,
        after: Instant? = null,
        limit: Int? = null,
        afterEvent: String? = null
    ): MicrosResult<Array<MicrosDeployEvent>>

    /**
     * Needs the pipeline context and the operation id, not just the service and environment, to
     * fetch events.
     */
    fun asyncOperationEvents(
        serviceId: String,
        env: String,
        pipelineContext: PipelineExecutionContext,
        operationId: String
    ): MicrosAsyncDeployEventsResult

    /*
     * Performs a health check of the Micros system.
     */
    fun heartbeat(): HeartbeatResult

    /**
     * Make a REST call to Micros. Dependent on the call path, the object returned could be any type.
     */
    fun execRequest(
        pipeline: PipelineExecutionContext?,
        requestBody: Map<String, Any?> = emptyMap(),
        requestMethod: org.springframework.http.HttpMethod,
        requestPath: String,
        perimeter: MicrosPerimeter
    ): MicrosResult<Any>

    /**
     * Although it is named requestMethod, the first parameter is a whole Apache HttpRequest; a
     * call that passes only that uses a null auth context and the Commercial perimeter.
     */
    fun generateBuildToken(
        requestMethod: org.apache.http.HttpRequest,
        authContext: AsapAuthContext? = null,
        perimeter: MicrosPerimeter = MicrosPerimeter.Commercial
    ): String?
}
