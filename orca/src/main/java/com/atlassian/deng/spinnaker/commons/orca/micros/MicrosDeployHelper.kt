/*
 * Keeps a Micros deploy stage's progress in the stage context, which every method here reads or
 * writes. A deploy operation's result comes in through handleStartDeployOperationCompleted and is
 * stored under context keys. The lazy properties read those keys back and look up the server
 * groups through Oort or the Micros clouddriver service. Each lazy value is computed once per
 * helper instance, so context written after the first read does not change it. Polling tasks call
 * taskRetry, which counts attempts in the context and forces a cache refresh partway through.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.MicrosException
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosAsyncDeployResponse
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosDeployResponse
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackType
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosUpgradeMode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import com.netflix.spectator.api.Registry
import com.netflix.spinnaker.moniker.Moniker
import com.netflix.spinnaker.orca.api.pipeline.TaskResult
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.clouddriver.CloudDriverCacheService
import com.netflix.spinnaker.orca.clouddriver.OortService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * a helper class containing common functions for micros deploy tasks
 */
open class MicrosDeployHelper(
        private val objectMapper: ObjectMapper,
        private val oort: OortService,
        private val microsClouddriverService: MicrosClouddriverService,
        private val deployStage: StageExecution,
        private val registry: Registry,
        private val cacheService: CloudDriverCacheService? = null
) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(MicrosDeployHelper::class.java)

        // context key used to store MicrosDeployResponse
        const val PROP_OP_DEPLOY_RESPONSE = "micros.deploy.response"

        // context key used to store MicrosAsyncDeployResponse
        const val PROP_OP_DEPLOY_RESPONSE_ASYNC = "micros.deploy.response.async"

        // context key used to store stack id. deprecated, used as a fallback
        @Deprecated("old way of getting current stack id, please use micros.deploy.response instead")
        const val DEPRECATED_PROP_CURR_STACK = "micros.deployment.stackId"

        /**
         * Name of the metric counter that taskRetry increments, tagged with the subject, when a
         * poll runs out of attempts.
         */
        const val DEPLOYMENTS_POLL_RETRY_EXCEEDED = "spinnaker.deployments.poll.retries.exceeded"
    }

    /**
     * true if the upgrade mode is progressive for cfn upgrade
     * or if the deploying server group is a canary with traffic set
     */
    val isProgressive: Boolean by lazy {
        // Only a deploy response with a progressive CloudFormation mode counts here; otherwise
        // reading deployingServerGroup may trigger a server group fetch.
        if (startDeployResponse?.upgradeMode == MicrosUpgradeMode.CFN_PROGRESSIVE ||
                startDeployResponse?.upgradeMode == MicrosUpgradeMode.CFN_PROGRESSIVE_SPINNAKER) {
            true
        } else deployingServerGroup?.let {
            // A canary counts as progressive only when its traffic field is set.
            it.traffic != null && it.type == MicrosStackType.CANARY
        } ?: false
    }

    open val startAsyncDeployResponse: MicrosAsyncDeployResponse? by lazy {
        // The stored value is either a Map, converted through Jackson, or the object put there by
        // handleStartDeployAsyncResponse; any other type makes the cast throw ClassCastException.
        when (deployStage.context[PROP_OP_DEPLOY_RESPONSE_ASYNC]) {
            null -> null
            is Map<*, *> -> objectMapper.convertValue<MicrosAsyncDeployResponse>(deployStage.context[PROP_OP_DEPLOY_RESPONSE_ASYNC]!!)
            else -> deployStage.context[PROP_OP_DEPLOY_RESPONSE_ASYNC] as MicrosAsyncDeployResponse
        }
    }

    /**
     * Read like the async response, but a missing value falls back to the deprecated stack id key.
     */
    open val startDeployResponse: MicrosDeployResponse? by lazy {
        (when (deployStage.context[PROP_OP_DEPLOY_RESPONSE]) {
            null -> null
            is Map<*, *> -> objectMapper.convertValue<MicrosDeployResponse>(deployStage.context[PROP_OP_DEPLOY_RESPONSE]!!)
            else -> deployStage.context[PROP_OP_DEPLOY_RESPONSE] as MicrosDeployResponse
        }) ?: // fall back to the deprecated stack id stored as a string
        deployStage.context[DEPRECATED_PROP_CURR_STACK]?.let {
            // The fallback response carries only the id; a non-String value there throws
            // ClassCastException.
            MicrosDeployResponse(id = it as String)
        }
    }

    /**
     * The response id is parsed as a stack name. If that lookup returns null, the deprecated key
     * is tried. Because handleStartDeployResponse writes the same id to both keys, the fallback
     * often repeats the same lookup.
     */
    open val deployingServerGroup: MicrosServerGroup? by lazy {
        startDeployResponse?.let { getServerGroup(MicrosStackName.from(it.id)) } ?:
        deployStage.context[DEPRECATED_PROP_CURR_STACK]?.let {
            getServerGroup(MicrosStackName.from(it.toString()))
        }
    }

    /**
     * Reads source.serverGroupName; if "source" is present but not a Map, the cast throws.
     */
    open val sourceServerGroup: MicrosServerGroup? by lazy {
        ((deployStage.context.get("source") as Map<*, *>?)?.get("serverGroupName"))?.let {
            getStableServerGroup(MicrosStackName.from(it.toString()))
        }
    }

    /**
     * Payloads that match neither the async nor the sync shape are ignored, so nothing is stored.
     */
    fun handleStartDeployOperationCompleted(opResp: Map<Any, Any>) {
        when {
            MicrosAsyncDeployResponse.isAsyncDeployResponse(opResp) ->
                handleStartDeployAsyncResponse(objectMapper.convertValue<MicrosAsyncDeployResponse>(opResp))
            MicrosDeployResponse.isSyncDeployResponse(opResp) ->
                handleStartDeployResponse(objectMapper.convertValue<MicrosDeployResponse>(opResp))
        }
    }

    /**
     * Writes both the full response and the deprecated stack id, so older readers of that key keep
     * working.
     */
    fun handleStartDeployResponse(response: MicrosDeployResponse) {
        deployStage.context[PROP_OP_DEPLOY_RESPONSE] = response
        // Note: assuming deployment id is same as new server group stack id
        deployStage.context[DEPRECATED_PROP_CURR_STACK] = response.id
    }

    fun handleStartDeployAsyncResponse(response: MicrosAsyncDeployResponse) {
        deployStage.context[PROP_OP_DEPLOY_RESPONSE_ASYNC] = response
    }

    /**
     * The app name comes from the moniker's app, then the "application" string, then the stack
     * name's service. A moniker that fails to convert is treated as absent. If the stable lookup
     * returns nothing, it falls back to a direct fetch of sgName. The result is renamed from the
     * returned data's "name" field.
     */
    private fun getStableServerGroup(sgName: MicrosStackName): MicrosServerGroup? {
        val moniker = try {
            deployStage.context["moniker"]?.let { objectMapper.convertValue<Moniker>(it) }
        } catch (e:Exception) {
            null
        }
        val appName = moniker?.app
                ?: (deployStage.context["application"] as? String)
                ?: sgName.service

        val response = ignoreNotFoundExceptions("stable server group $sgName") {
            microsClouddriverService.getStableServerGroup(appName, sgName.environment, cluster = sgName.service)
        }

        val serverGroup = response?.let { objectMapper.readValue(it.body.`in`(), Map::class.java) }
                ?: getServerGroup(sgName)?.data

        return serverGroup?.let {
            MicrosServerGroup(MicrosStackName.from(it["name"] as String), it)
        }
    }

    fun continueRunning(): TaskResult {
        return TaskResult.builder(ExecutionStatus.RUNNING).context(deployStage.context).build()
    }

    /**
     * The attempt count is kept under "<subject>.retryCount". With maxAttempts 10, attempts 5 and
     * 8 force a cache refresh, and attempt 11 throws. The count is saved only after these checks,
     * so a throwing attempt is not recorded. With maxAttempts 1, both thresholds truncate to 0,
     * which the count (at least 1) never equals, so no refresh happens.
     */
    fun taskRetry(subject: String, maxAttempts: Int, errMsg: String): TaskResult {
        val propRetryCount = "$subject.retryCount"
        val notFoundRetries = ((deployStage.context.get(propRetryCount) as Int?) ?: 0) + 1
        if (notFoundRetries > maxAttempts) {
            registry.counter(DEPLOYMENTS_POLL_RETRY_EXCEEDED, "subject", subject).increment()
            throw MicrosException("$errMsg after $notFoundRetries retries")
        }
        // force refresh caches at 50% and 80% of the attempts
        if (notFoundRetries == (maxAttempts * 0.5).toInt() ||
            notFoundRetries == (maxAttempts * 0.8).toInt()) {
            forceRefreshDeployingServerGroup()
        }
        deployStage.context.put(propRetryCount, notFoundRetries)
        return TaskResult.builder(ExecutionStatus.RUNNING).context(deployStage.context).build()
    }

    /**
     * get micros server group by name, using account and region in context.
     */
    fun getServerGroup(sgName: MicrosStackName): MicrosServerGroup? {
        // Both keys are required; a missing value throws MicrosException, and a non-String value
        // fails the cast.
        val account = deployStage.context["account"] as String? ?: throw MicrosException("could not get account")
        val region = deployStage.context["region"] as String? ?: throw MicrosException("could not get region")
        return getServerGroup(account, region, sgName)
    }

    /**
     * Oort is queried by the stack's short name, and the raw JSON body becomes the server group
     * data.
     */
    private fun getServerGroup(account: String, region: String, sgName: MicrosStackName): MicrosServerGroup? = ignoreNotFoundExceptions("fetch server group $sgName") {
        val response = oort.getServerGroup(account, region, sgName.shortName)
        val data = objectMapper.readValue(response.body.`in`(), Map::class.java)
        MicrosServerGroup(name = sgName, data = data)
    }

    /**
     * Both a 404 and any other RetrofitError give null, but only errors other than a 404 are
     * logged. Exceptions that are not RetrofitError propagate.
     */
    private fun <T> ignoreNotFoundExceptions(action: String = "", call: () -> T) = try {
        call()
    } catch (e: RetrofitError) {
        if (e.kind != RetrofitError.Kind.HTTP || e.response.status != 404) {
            log.warn("Failed to fetch $action", e)
        }
        null
    }

    /**
     * Prefers the deploying group, falls back to the source group, and does nothing after logging
     * when cacheService is null.
     */
    fun forceRefreshDeployingServerGroup() {
        val group = deployingServerGroup ?: sourceServerGroup
        if (group == null) {
            log.info("Both deployingServerGroup and sourceServerGroup are null. Skipping force cache refresh call.")
            return
        }
        log.info("Forcing cache refresh for server group ${group.name.shortName}")
        cacheService?.forceCacheUpdate(
            "micros",
            "ServerGroup",
            mapOf("serverGroupName" to group.name.shortName)
        )
    }
}
