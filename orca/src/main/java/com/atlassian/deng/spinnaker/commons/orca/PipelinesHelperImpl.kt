/*
 * Supports Orca pipeline stages. It compares a generated pipeline with the copy stored in Front50
 * to decide whether a save is needed, and can append an archetype role group taken from the
 * clouddriver cluster when a LaunchDarkly flag is on. It also base64-encodes pipelines and marks
 * stages skipped. For a running stage it pulls config-registry artifact metadata and builds a
 * PipelineExecutionContext. toPipelineExecutionContext depends on resolveArtifactMetadata, which
 * turns every failure into null, so compliance then defaults to false.
 */
package com.atlassian.deng.spinnaker.commons.orca

import com.atlassian.deng.spinnaker.commons.pipeline.ArtifactMetadata
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.atlassian.deng.spinnaker.commons.servicecentral.archetypeRoleGroup
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import com.launchdarkly.sdk.LDUser
import com.launchdarkly.sdk.server.interfaces.LDClientInterface
import com.netflix.spinnaker.kork.artifacts.model.Artifact
import com.netflix.spinnaker.kork.artifacts.model.ExpectedArtifact
import com.netflix.spinnaker.orca.api.pipeline.TaskResult
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.clouddriver.OortService
import com.netflix.spinnaker.orca.clouddriver.model.Cluster
import com.netflix.spinnaker.orca.clouddriver.model.ServerGroup
import com.netflix.spinnaker.orca.clouddriver.pipeline.artifacts.FindArtifactFromExecutionStage
import com.netflix.spinnaker.orca.front50.Front50Service
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import retrofit.RetrofitError
import retrofit.mime.TypedByteArray
import java.util.Base64
import javax.annotation.Nonnull

/**
 * ldClient may be null; the flag then counts as off and attachAdditionalSliverRoles returns the
 * pipeline unchanged.
 */
class PipelinesHelperImpl(
    private val objectMapper: ObjectMapper,
    private val front50ServiceProvider: ObjectProvider<Front50Service>,
    private val oortService: OortService,
    private val ldClient: LDClientInterface?,
) : PipelinesHelper {

    /**
     * Returns null when the stored pipeline with the same name, after the callback, matches the
     * new one apart from service keys. Otherwise it returns the pipeline to save, carrying the
     * stored id when one exists. The callback receives (stored pipeline, new pipeline with id).
     */
    override fun checkIfChanged(
        newPipeline: Map<String, Any?>,
        callback: (Map<String, Any?>, Map<String, Any?>) ->
        Map<String, Any?>,
    ): Map<String, Any?>? {
        val appName = newPipeline["application"] as String?
            ?: throw IllegalStateException("pipeline must have 'application' field!")

        val pipelineName = newPipeline["name"] as String?
            ?: throw IllegalStateException("pipeline must have 'name' field!")

        // Front50 is resolved lazily, so a missing bean fails here, before any lookup.
        val front50 = front50ServiceProvider.ifAvailable
            ?: throw RuntimeException("Front50 service provider was not available!")

        try {
            // Without an id the ownership check compares appName with itself and always passes.
            val newPipelineId = newPipeline["id"] as? String

            // A RetrofitError from this lookup (for example an unknown id) is only logged below.
            // The IllegalArgumentException is not a RetrofitError, so it propagates to the caller.
            val existingApp = newPipelineId
                ?.let { id -> front50.getPipeline(id)["application"] }
                ?: appName

            if (existingApp != appName) {
                throw IllegalArgumentException(
                    "Pipeline with ID $newPipelineId already exists and belongs " +
                        "to $existingApp, cannot check if it's changed for requested service $appName!",
                )
            }
        } catch (e: RetrofitError) {
            LOG.warn(
                "Failed to get pipeline by id '${newPipeline["id"]}' " +
                    "for service $appName. Most likely it is a new pipeline with ID specified",
                e,
            )
        }

        // Matching is by name only, and the first match wins.
        val applicationPipelines = front50.getPipelines(appName)
        val existingPipeline = applicationPipelines.firstOrNull { it["name"] == pipelineName }

        var returnPipeline = newPipeline

        if (existingPipeline != null) {
            if (!existingPipeline.containsKey("id")) {
                LOG.warn("Unexpected pipeline object returned without an id: $appName")
            }

            // The stored id replaces any id in the new pipeline. If the stored id is absent or
            // null, !! throws after the warning above.
            returnPipeline = returnPipeline + ("id" to existingPipeline["id"]!!)
            returnPipeline = callback(existingPipeline, returnPipeline)

            // Example: if only updateTs and lastModifiedBy differ, both stripped maps are equal
            // and null signals that nothing needs saving.
            if (returnPipeline.withoutServiceFields() == existingPipeline.withoutServiceFields()) {
                return null
            }
        } else {
            val names = applicationPipelines.map { "(${it["id"]}) ${it["name"]}" }
            LOG.warn("Could not find pipeline '$pipelineName' for service $appName. Found: $names. Most likely it is a new Pipeline.")
        }

        return returnPipeline
    }

    /**
     * Early returns and logged failures all yield the original pipeline. Roles change only when a
     * cluster server group belongs to an -archetype app.
     */
    override fun attachAdditionalSliverRoles(
        pipeline: Map<String, Any?>,
        applicationName: String,
        accountName: String,
        cloudProvider: String,
    ): Map<String, Any?> {
        if (!isAddArchetypeRoleFeatureOn(applicationName)) {
            return pipeline
        }

        try {
            // Applications ending in these suffixes never get the extra role.
            val excludedSuffixes = listOf("-archetype", "-monolith-deploy")
            if (excludedSuffixes.any { applicationName.endsWith(it) }) {
                return pipeline
            }

            val rawJsonCluster = try {
                // The application name is passed both as the application and as the cluster name.
                oortService.getCluster(
                    applicationName,
                    accountName,
                    applicationName,
                    cloudProvider,
                )
            } catch (retrofitError: RetrofitError) {
                // A 404 means no cluster exists, so nothing is added. Other errors are rethrown
                // and caught by the outer handler.
                if (retrofitError.kind == RetrofitError.Kind.HTTP && retrofitError.response.status == 404) {
                    return pipeline
                }
                throw retrofitError
            }.body as TypedByteArray

            // The response body is read as raw bytes. A body of another type fails the cast and
            // ends in the outer catch.
            val body = rawJsonCluster.bytes.decodeToString()
            val cluster = objectMapper.readValue(body, object : TypeReference<Cluster>() {})
            // Uses the first server group whose moniker app ends in -archetype. With none, the
            // pipeline is returned as is.
            val archetypeApplication = cluster.serverGroups.firstOrNull {
                it.uniqueAppNameOfServerGroup().endsWith("-archetype")
            } ?: return pipeline

            val roles = pipeline.roles()?.toMutableList() ?: mutableListOf()
            roles.add(archetypeRoleGroup(archetypeApplication.uniqueAppNameOfServerGroup()))

            // Builds a new map, so the caller's pipeline is not mutated.
            return pipeline.toMutableMap().apply {
                set("roles", roles)
            }
        } catch (e: Exception) {
            LOG.warn("Failed to add sliver roles to the pipeline: ${e.message}", e)
        }

        return pipeline
    }

    /**
     * Evaluated per application name as the user key. Defaults to false when the client is absent.
     */
    private fun isAddArchetypeRoleFeatureOn(applicationName: String): Boolean {
        return ldClient?.boolVariation(
            ENABLE_ARCHETYPE_ROLE_FOR_SLIVER_FF,
            LDUser(applicationName),
            false,
        ) ?: false
    }

    private fun ServerGroup.uniqueAppNameOfServerGroup(): String = this.moniker.app

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(PipelinesHelper::class.java)
        /**
         * Output key under which find-artifact stages store their resolved expected artifacts.
         */
        private const val RESOLVED_EXPECTED_ARTIFACTS = "resolvedExpectedArtifacts"
        const val ENABLE_ARCHETYPE_ROLE_FOR_SLIVER_FF = "enable-archetype-role-for-sliver-applications-on-generation"
    }

    /**
     * Serializes to JSON, encodes as UTF-8 bytes, then base64.
     */
    override fun encodePipeline(pipeline: Map<String, Any>) =
        objectMapper.writeValueAsString(pipeline)
            .toByteArray()
            .let { Base64.getEncoder().encodeToString(it) }

    /**
     * Marks every task of the stage SUCCEEDED, then reports the stage as SKIPPED with
     * unchanged=true in its context. forEach returns Unit, so let only sequences the two steps.
     */
    override fun skipStageGracefully(@Nonnull stage: StageExecution): TaskResult =
        stage.tasks.forEach { it.status = ExecutionStatus.SUCCEEDED }.let {
            TaskResult
                .builder(ExecutionStatus.SKIPPED)
                .context(mapOf("unchanged" to true))
                .build()
        }

    override fun resolveArtifactMetadata(stage: StageExecution): ArtifactMetadata? {
        // Artifacts are looked up in three places, in order:
        // 1. bound artifacts of the trigger's resolved expected artifacts
        // 2. artifacts of the trigger
        // 3. resolved expected artifacts in the outputs of find-artifact stages
        try {
            // Counts only bound artifacts of type config-registry/object that carry non-empty
            // metadata.
            val boundArtifacts: List<Artifact?> = stage.execution.trigger.resolvedExpectedArtifacts
                .filter { it.boundArtifact?.type == "config-registry/object" && it.boundArtifact?.metadata?.isNotEmpty() == true }
                .map { it.boundArtifact }

            // The fallback runs when step 1 finds zero or several artifacts. If step 1 finds two
            // and step 2 finds one, the single trigger artifact is used.
            val artifacts2ndWay = if (boundArtifacts.size != 1) {
                // no single bound artifact, fall back to the trigger's artifacts
                stage.execution.trigger.artifacts.filter { it.type == "config-registry/object" }
            } else {
                boundArtifacts
            }
            // Step 3 does not require metadata. Null bound artifacts drop out because null?.type
            // never equals the type string.
            val artifacts3rdWay = if (artifacts2ndWay.size != 1) {
                // still no single artifact, look into the find-artifact stages
                stage.execution.stages
                    .filter { it.type == FindArtifactFromExecutionStage().type }
                    .flatMap { objectMapper.convertValue<List<ExpectedArtifact>>(it.outputs.getOrDefault(RESOLVED_EXPECTED_ARTIFACTS, emptyList<Any>())) }
                    .map { it.boundArtifact }
                    .filter { it?.type == "config-registry/object" }
            } else {
                artifacts2ndWay
            }

            // Example: two matches at step 3 fail the check below, and the exception is caught,
            // returning null.
            if (artifacts3rdWay.isEmpty()) {
                throw IllegalStateException("No bound artifacts were found")
            }
            check(artifacts3rdWay.size == 1) { "Only one bound artifact is supported" }

            // Returns null when the single artifact has no metadata.
            return artifacts3rdWay
                .firstOrNull()
                ?.metadata
                ?.let { metadata -> ArtifactMetadata.toArtifactMetadata(metadata, objectMapper) }
        } catch (e: Exception) {
            // Logs only the message, without a stack trace. Any failure in the lookup or
            // conversion yields null.
            LOG.warn("Failed to extract metadata from trigger for \"${stage.name}\" - ${e.message}")
            return null
        }
    }

    override fun toPipelineExecutionContext(stage: StageExecution): PipelineExecutionContext {
        return try {
            // The task id is the first incomplete task's id, or empty. The user falls back to
            // empty. compliant is false when no metadata resolves.
            PipelineExecutionContext(
                stage.execution.application,
                stage.execution.pipelineConfigId,
                stage.execution.id,
                stage.id,
                stage.tasks.firstOrNull { !it.status.isComplete }?.id ?: "",
                stage.execution.trigger.user ?: "",
                resolveArtifactMetadata(stage)?.compliant ?: false,
            )
        } catch (e: Exception) {
            throw IllegalStateException("Failed to create PipelineExecutionContext for stage \"${stage.name}\"", e)
        }
    }

    /**
     * Returns the first stage that is not complete. first throws NoSuchElementException when every
     * stage is complete.
     */
    override fun getRunningStage(execution: PipelineExecution): StageExecution {
        return execution.stages.first { !it.status.isComplete }
    }

    /**
     * Strips service keys at the top level and from each trigger. The cast assumes "triggers" is a
     * list of maps, so a null or differently shaped value throws.
     */
    private fun Map<String, Any?>.withoutServiceFields(): Map<String, Any?> =
        (this - serviceKeys).mapValues { (key, value) ->
            if (key == "triggers") {
                @Suppress("UNCHECKED_CAST")
                (value as List<Map<String, Any?>>).map { it - serviceKeys }
            } else {
                value
            }
        }

    /**
     * Keys ignored when comparing the stored and generated pipelines.
     */
    private val serviceKeys = setOf(
        "lastModifiedBy",
        "index",
        "updateTs",
        "runAsUser",
        "schema",
    )
}
