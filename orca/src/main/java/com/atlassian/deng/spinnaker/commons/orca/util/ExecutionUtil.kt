/*
 * Lists executions of the same pipeline configuration that were built before a given one, newest
 * first, by loading them synchronously from the repository, sorting them and trimming newer
 * entries, then applying a caller filter.
 */
package com.atlassian.deng.spinnaker.commons.orca.util

import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.pipeline.persistence.ExecutionRepository
import rx.schedulers.Schedulers

object ExecutionUtil {
    fun ExecutionRepository.getPrecedingExecutions(
            execution: PipelineExecution,
            criteria: ExecutionRepository.ExecutionCriteria = ExecutionRepository.ExecutionCriteria().setStatuses(ExecutionStatus.RUNNING),
            filter: (PipelineExecution) -> Boolean = { true }
    ): List<PipelineExecution> {
        // Blocks the calling thread until the whole stream is collected; by default, only running
        // executions are fetched.
        val all = retrievePipelinesForPipelineConfigId(execution.pipelineConfigId, criteria)
                .subscribeOn(Schedulers.io())
                .toList()
                .toBlocking()
                .single()

        // Newest first; skip executions built after this one and this execution itself
        val allPrecedingExecutions = all
                .sortedWith(compareByDescending<PipelineExecution> { it.buildTime }
                        .thenByDescending { it.id })
                .dropWhile { (it.buildTime ?: 0L) > (execution.buildTime ?: 0L) || it.id == execution.id }

        // The filter runs after trimming, so it cannot change which newer executions are skipped.
        return allPrecedingExecutions.filter(filter)
    }
}
