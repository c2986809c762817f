/*
 * Checks that buildTaskGraph fills the SLF4J MDC with pipeline and stage keys while the subclass's
 * doTaskGraph runs, empties it afterwards and passes a subclass failure on. CheckStage copies the
 * MDC into seen and fails through check when the stage context has fail set to true.
 */
package com.atlassian.deng.spinnaker.commons.orca.stages

import com.atlassian.deng.spinnaker.commons.orca.execution
import com.atlassian.deng.spinnaker.commons.orca.stage
import com.atlassian.deng.spinnaker.commons.util.SpinnakerEnv
import com.atlassian.deng.spinnaker.commons.util.SpinnakerHostEnv
import com.netflix.spinnaker.orca.api.pipeline.graph.TaskNode
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.slf4j.MDC

class LoggingStageBuilderTest {
    private val seen = mutableListOf<Map<String, String>>()

    /**
     * Inner, so each call can append to the test's seen list.
     */
    inner class CheckStage : LoggingStageBuilder() {
        override fun doTaskGraph(stage: StageExecution, builder: TaskNode.Builder) {
            seen += MDC.getCopyOfContextMap()
            check(stage.context["fail"] != true) { "failed" }
        }
    }

    @Test
    fun `each phase runs with its MDC keys, cleared afterwards, and failures are rethrown`() {
        // The host config supplies the UI base URL that executionLink starts with.
        val builder = CheckStage().apply { setSpinnakerHostConfig(SpinnakerHostEnv(SpinnakerEnv.SPINNAKER_PROD_EAST)) }
        val stage = execution().stage("check")

        builder.buildTaskGraph(stage)
        assertEquals(mapOf(
            "pipelineId" to "exec-1",
            "executionLink" to SpinnakerEnv.SPINNAKER_PROD_EAST.uiBaseUrl + "/#/applications/app/executions/details/exec-1",
            "stageId" to "ref-check",
            "stageType" to "check",
            "stagePhase" to "taskGraph"
        ), seen.single())
        assertNull(MDC.get("pipelineId"))

        stage.context["fail"] = true
        // The keys are removed even when doTaskGraph throws.
        assertThrows<IllegalStateException> { builder.buildTaskGraph(stage) }
        assertNull(MDC.get("stagePhase"))
    }
}
