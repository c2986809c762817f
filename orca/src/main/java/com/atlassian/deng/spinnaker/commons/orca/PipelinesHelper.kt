/*
 * Declares the operations that stages use on pipelines and stage executions: comparing a pipeline
 * with its stored copy, adding roles, encoding, skipping a stage, and reading a stage's artifact
 * metadata and execution context. The file also adds a Map extension that reads a pipeline's roles
 * list.
 */
package com.atlassian.deng.spinnaker.commons.orca

import com.atlassian.deng.spinnaker.commons.pipeline.ArtifactMetadata
import com.atlassian.deng.spinnaker.commons.pipeline.PipelineExecutionContext
import com.netflix.spinnaker.orca.api.pipeline.TaskResult
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import javax.annotation.Nonnull

interface PipelinesHelper {
    /**
     * In PipelinesHelperImplTest this returns null for an unchanged pipeline and the callback's
     * result for a changed one. When no stored pipeline matches, it returns the input itself
     * without calling the callback.
     */
    fun checkIfChanged(
        newPipeline: Map<String, Any?>,
        callback: (Map<String, Any?>, Map<String, Any?>) -> Map<String, Any?>,
    ): Map<String, Any?>?

    fun attachAdditionalSliverRoles(
        pipeline: Map<String, Any?>,
        applicationName: String,
        accountName: String,
        cloudProvider: String,
    ): Map<String, Any?>

    /**
     * The tests decode the result as Base64 of the pipeline's JSON.
     */
    fun encodePipeline(pipeline: Map<String, Any>): String

    fun skipStageGracefully(@Nonnull stage: StageExecution): TaskResult

    fun resolveArtifactMetadata(stage: StageExecution): ArtifactMetadata?

    fun toPipelineExecutionContext(stage: StageExecution): PipelineExecutionContext

    fun getRunningStage(execution: PipelineExecution): StageExecution
}

/**
 * The pipeline's roles, null when it has none.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.roles(): List<String>? = this["roles"] as List<String>?
