package com.atlassian.deng.spinnaker.commons.pipeline

/**
 * Identifies the pipeline execution, stage and task on whose behalf a Micros operation runs.
 */
data class PipelineExecutionContext(
    val application: String,
    val pipelineConfigId: String?,
    val executionId: String,
    val stageId: String,
    val taskId: String,
    val user: String,
    val compliant: Boolean
)
