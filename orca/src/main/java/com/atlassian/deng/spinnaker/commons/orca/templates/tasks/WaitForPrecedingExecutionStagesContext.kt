/*
 * Holds the state of a task that waits on earlier pipeline executions and turns that state into a
 * task result.
 */
package com.atlassian.deng.spinnaker.commons.orca.templates.tasks

import com.atlassian.deng.spinnaker.commons.orca.models.PipelineExecutionDetails
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.spinnaker.orca.api.pipeline.TaskResult
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus

abstract class WaitForPrecedingExecutionStagesContext() {

  abstract val waitingForExecutions: MutableSet<PipelineExecutionDetails>
  abstract val waitForExecutions: MutableSet<PipelineExecutionDetails>

  /**
   * Jackson converts the whole object, subclass properties included, into a string-keyed map that
   * becomes the result's stage context.
   */
  fun toResult(status: ExecutionStatus, objectMapper: ObjectMapper): TaskResult =
    TaskResult.builder(status)
      .context(objectMapper.convertValue(this, object : TypeReference<Map<String, Any>>() {}))
      .build()

}
