/*
 * Tests the task template that keeps a stage RUNNING while other executions of the same pipeline
 * config still have unfinished stages. A fake ExecutionRepository answers
 * retrievePipelinesForPipelineConfigId with a fixed list. WaitForDeploys counts each incomplete
 * deploy stage as blocking, and the template reports the executions it waits for in the result
 * context. Further tests cover the backoff, the timeouts and the summary built from a previous
 * stage.
 */
package com.atlassian.deng.spinnaker.commons.orca.templates.tasks

import com.atlassian.deng.spinnaker.commons.orca.execution
import com.atlassian.deng.spinnaker.commons.orca.fake
import com.atlassian.deng.spinnaker.commons.orca.models.PipelineExecutionDetails
import com.atlassian.deng.spinnaker.commons.orca.models.TaskSummary
import com.atlassian.deng.spinnaker.commons.orca.models.TriggerSummary
import com.atlassian.deng.spinnaker.commons.orca.objectMapper
import com.atlassian.deng.spinnaker.commons.orca.stage
import com.netflix.spinnaker.orca.api.pipeline.models.ExecutionStatus
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import com.netflix.spinnaker.orca.pipeline.model.TaskExecutionImpl
import com.netflix.spinnaker.orca.pipeline.persistence.ExecutionRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rx.Observable
import java.util.concurrent.TimeUnit

class WaitForPrecedingExecutionStagesTaskTemplateTest {
    /**
     * extractContext builds a new one on each call, so both sets start empty.
     */
    class WaitContext(
        override val waitingForExecutions: MutableSet<PipelineExecutionDetails> = mutableSetOf(),
        override val waitForExecutions: MutableSet<PipelineExecutionDetails> = mutableSetOf()
    ) : WaitForPrecedingExecutionStagesContext()

    class WaitForDeploys(executions: List<PipelineExecution>) : WaitForPrecedingExecutionStagesTaskTemplate<WaitContext>(
        fake<ExecutionRepository>("retrievePipelinesForPipelineConfigId" to { Observable.from(executions) }), objectMapper
    ) {
        override fun extractContext(stage: StageExecution) = WaitContext()
        // Only deploy stages whose status is not complete make an execution one to wait for.
        override fun findIncompleteExecutionStagesOf(stage: StageExecution, context: WaitContext, pipelineExecution: PipelineExecution) =
            pipelineExecution.stages.filter { it.type == "deploy" && !it.status.isComplete }
    }

    @Test
    fun `waits while a preceding execution has an incomplete stage`() {
        // Build times order the executions: finished (0) and older (1) come before current (2),
        // and newer (3) comes after it. Only older still has a running deploy stage.
        val older = execution(id = "exec-0", buildTime = 1).apply { stage("deploy").status = ExecutionStatus.RUNNING }
        val finished = execution(id = "exec-00", buildTime = 0).apply { stage("deploy").status = ExecutionStatus.SUCCEEDED }
        val current = execution(id = "exec-1", buildTime = 2)
        val newer = execution(id = "exec-2", buildTime = 3).apply { stage("deploy") }
        val stage = current.stage("wait")

        val result = WaitForDeploys(listOf(finished, newer, older, current)).execute(stage)
        assertEquals(ExecutionStatus.RUNNING, result.status)
        @Suppress("UNCHECKED_CAST")
        val waiting = result.context["waitingForExecutions"] as List<Map<String, Any?>>
        assertEquals(listOf("exec-0"), waiting.map { it["executionId"] })
        assertEquals(result.context["waitForExecutions"], waiting)

        // With older left out nothing blocks, so the task succeeds at once.
        assertEquals(ExecutionStatus.SUCCEEDED, WaitForDeploys(listOf(finished, newer, current)).execute(stage).status)
    }

    @Test
    fun `timeouts`() {
        val task = WaitForDeploys(emptyList())
        val stage = execution().stage("wait")
        // The backoff is 5 seconds and the timeout 14 days, which getDynamicTimeout also returns
        // while the context holds no timeout.
        assertEquals(listOf(5000L, TimeUnit.DAYS.toMillis(14), TimeUnit.DAYS.toMillis(14)), listOf(task.backoffPeriod, task.timeout, task.getDynamicTimeout(stage)))
        stage.context["timeout"] = 60000L
        assertEquals(60000L, task.getDynamicTimeout(stage))
        // An Int timeout in the context is taken as a Long with the same millisecond count.
        stage.context["timeout"] = 30000
        assertEquals(30000L, task.getDynamicTimeout(stage))
    }

    @Test
    fun `a previous stage is summarised with the given context and tasks`() {
        val stage = execution().stage("deploy").apply { name = "Deploy"; status = ExecutionStatus.TERMINAL }
        val task = TaskExecutionImpl().apply { id = "1"; name = "deployTask"; status = ExecutionStatus.TERMINAL }

        // The summary takes the application, execution id, stage id, type and name from the stage.
        // It keeps the passed context as is, gives the status as its name and each task as id,
        // name and status. It ends with a summary of the execution's manual trigger by user-1.
        assertEquals(PipelineExecutionDetails("app", "exec-1", "ref-deploy", "deploy", "Deploy", mapOf("k" to "v"), "TERMINAL",
            listOf(TaskSummary("1", "deployTask", "TERMINAL")), TriggerSummary("manual", "user-1", emptyMap(), emptyList())),
            PipelineExecutionDetails.buildFromPreviousStage(stage, mapOf("k" to "v"), listOf(task)))
    }
}
