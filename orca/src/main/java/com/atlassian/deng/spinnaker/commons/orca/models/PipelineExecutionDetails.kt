/*
 * Builds a summary of a stage execution from Orca's model objects. buildFromPreviousStage reads
 * identifiers, status and trigger from the given stage and its pipeline execution. The context and
 * task list come from the caller rather than from the stage. Each task becomes a TaskSummary and
 * the trigger becomes a TriggerSummary.
 */
package com.atlassian.deng.spinnaker.commons.orca.models

import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.api.pipeline.models.TaskExecution

/**
 * Summary of a stage execution: the identifiers of its pipeline execution and stage,
 * its context, status and tasks, and a summary of the pipeline's trigger.
 */
data class PipelineExecutionDetails(
    val application: String,
    val executionId: String,
    val stageRefId: String? = null,
    val stageType: String? = null,
    val stageName: String? = null,
    val stageContext: Map<String, Any> = emptyMap(),
    val stageStatus: String? = null,
    val stageTasks: List<TaskSummary> = emptyList(),
    val trigger: TriggerSummary? = null

) {
    companion object {


        /**
         * If nothing is passed for filteredContext or filteredTasks, the result has an empty
         * context and task list, because the stage's own context and tasks are never read here.
         */
        fun buildFromPreviousStage(
            prevStage: StageExecution,
            filteredContext: Map<String, Any> = emptyMap(),
            filteredTasks: List<TaskExecution> = emptyList()
        ): PipelineExecutionDetails {
            return PipelineExecutionDetails(
                prevStage.execution.application,
                prevStage.execution.id,
                prevStage.refId,
                prevStage.type,
                prevStage.name,
                filteredContext,
                prevStage.status.name,
                filteredTasks.map { TaskSummary.buildFromTaskExecution(it) },
                summariseExecutionTrigger(prevStage.execution)
            )
        }

        private fun summariseExecutionTrigger(pipelineExecution: PipelineExecution): TriggerSummary? {
            // A null trigger gives a null summary instead of an error; otherwise its type, user,
            // parameters and artifacts are passed on as they are.
            return pipelineExecution.trigger?.run {
                TriggerSummary(this.type, this.user, this.parameters, this.artifacts)
            }
        }
    }
}
