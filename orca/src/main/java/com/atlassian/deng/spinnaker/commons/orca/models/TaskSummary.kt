/*
 * Reduces an Orca task execution to its id, name and status, with the status kept as its enum
 * constant name.
 */
package com.atlassian.deng.spinnaker.commons.orca.models

import com.netflix.spinnaker.orca.api.pipeline.models.TaskExecution

data class TaskSummary(
    val id: String?,
    val name: String,
    val status: String
) {
    companion object {
        fun buildFromTaskExecution(taskExecution: TaskExecution): TaskSummary {
            return TaskSummary(taskExecution.id, taskExecution.name, taskExecution.status.name)
        }
    }
}
