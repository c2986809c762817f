/*
 * Holds the four identifiers that together locate a single stage execution.
 */
package com.atlassian.deng.spinnaker.commons.orca

data class StageExecutionIdentifiers(
    val application: String,
    val pipelineConfigId: String,
    val executionId: String,
    val stageExecutionId: String
)
