package com.atlassian.deng.spinnaker.commons.orca.templates.tasks

import com.atlassian.deng.spinnaker.commons.orca.models.PipelineExecutionDetails
import com.atlassian.deng.spinnaker.commons.orca.util.ExecutionUtil
import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.spinnaker.orca.api.pipeline.RetryableTask
import com.netflix.spinnaker.orca.api.pipeline.TaskResult
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.pipeline.persistence.ExecutionRepository
import java.util.concurrent.TimeUnit

/**
 * Waits, retrying, until no preceding execution still has incomplete stages.
 */
abstract class WaitForPrecedingExecutionStagesTaskTemplate<C : WaitForPrecedingExecutionStagesContext>(
  private val executionRepository: ExecutionRepository,
  private val objectMapper: ObjectMapper
) : RetryableTask {

  override fun execute(stage: StageExecution): TaskResult {
    val context = extractContext(stage)

    validateContext(context)

    // each invoke we want to reset the list so we don't get stale details
    context.waitingForExecutions.clear()

    val execution = stage.execution

    val precedingDeployments = with(ExecutionUtil) { executionRepository.getPrecedingExecutions(
      execution = execution,
      filter = filterIncompleteDeployment(stage, context)
    ) }

    // no preceding execution still has incomplete stages
    if (precedingDeployments.isEmpty()) {
      return context.toResult(ExecutionStatus.SUCCEEDED, objectMapper)
    }

    // Only the first matching execution is recorded per run. Because the task then returns
    // RUNNING, the rest are seen on later retries.
    context.waitingForExecutions.addAll(
      findIncompleteExecutionStagesOf(stage, context, precedingDeployments.first())
        .map { PipelineExecutionDetails.buildFromPreviousStage(it, filterPreviousStageContext(it)) }
    )

    // keep a cumulative record of every execution waited on
    context.waitForExecutions.addAll(context.waitingForExecutions)

    return context.toResult(ExecutionStatus.RUNNING, objectMapper)
  }

  abstract fun extractContext(stage: StageExecution): C

  /**
   * Hook for implementation to execute additional validation on the parsed context. This is where
   * you validate task specific configuration.
   */
  protected open fun validateContext(context: C) {
    // intentionally blank - allows override
  }

  /**
   * By default, keeps only previous runs with at least one incomplete stage. An empty result ends
   * the wait with SUCCEEDED.
   */
  protected open fun filterIncompleteDeployment(stage: StageExecution, context: C): (PipelineExecution) -> Boolean {
    return { findIncompleteExecutionStagesOf(stage, context, it).isNotEmpty() }
  }

  abstract fun findIncompleteExecutionStagesOf(
    stage: StageExecution,
    context: C,
    pipelineExecution: PipelineExecution
  ): List<StageExecution>

  protected open fun filterPreviousStageContext(prevStageExecution: StageExecution): Map<String, Any> {
    // override to keep only relevant, minimal info from the previous stage context
    // NOTE: make sure to remove circular dependencies
    return emptyMap()
  }

  /**
   * Retries are 5 seconds apart (5000 ms).
   */
  override fun getBackoffPeriod(): Long = TimeUnit.SECONDS.toMillis(5)

  override fun getTimeout(): Long = TimeUnit.DAYS.toMillis(14)

  /**
   * A "timeout" value in the stage context, in milliseconds, overrides the 14-day default. The
   * value may be any number.
   */
  override fun getDynamicTimeout(stage: StageExecution): Long = (stage.context["timeout"] as Number?)?.toLong()
    ?: timeout
}
