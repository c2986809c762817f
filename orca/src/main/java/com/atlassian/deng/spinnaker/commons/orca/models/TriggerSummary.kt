/*
 * Holds the trigger fields that PipelineExecutionDetails takes from a pipeline execution.
 */
package com.atlassian.deng.spinnaker.commons.orca.models

import com.netflix.spinnaker.kork.artifacts.model.Artifact

data class TriggerSummary(
    val type: String,
    val user: String?,
    val parameters: Map<String, Any>,
    val artifacts: List<Artifact>
)
