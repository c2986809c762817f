/*
 * Wraps each Orca stage-definition callback (task graph, before, after and on-failure stages) so
 * that it runs inside SLF4J MDC entries naming the pipeline, its link, the stage and the phase,
 * with an info line before and after. The four overrides are final and delegate to open do* hooks
 * that do nothing by default, so subclasses add behaviour only through those hooks. Exceptions
 * from a hook are logged with the stage context and rethrown. The execution link comes from the
 * SpinnakerEnv that Spring injects.
 */
package com.atlassian.deng.spinnaker.commons.orca.stages

import com.atlassian.deng.spinnaker.commons.orca.util.AutoMDCCloseable
import com.atlassian.deng.spinnaker.commons.util.SpinnakerEnv
import com.atlassian.deng.spinnaker.commons.util.SpinnakerHostEnv
import com.netflix.spinnaker.orca.api.pipeline.graph.StageDefinitionBuilder
import com.netflix.spinnaker.orca.api.pipeline.graph.StageGraphBuilder
import com.netflix.spinnaker.orca.api.pipeline.graph.TaskNode
import com.netflix.spinnaker.orca.api.pipeline.models.PipelineExecution
import com.netflix.spinnaker.orca.api.pipeline.models.StageExecution
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

abstract class LoggingStageBuilder : StageDefinitionBuilder {
    companion object {
        /**
         * Inside the companion, this is the companion object, so the logger is named after it and
         * shared by every subclass.
         */
        val LOG: Logger = LoggerFactory.getLogger(this::class.java)
    }

    /**
     * Used until Spring calls the setter below, and it only affects the executionLink MDC value.
     */
    private var spinnakerEnv: SpinnakerEnv = SpinnakerEnv.SPINNAKER_PROD_EAST

    @Autowired
    fun setSpinnakerHostConfig(spinnakerHostEnv: SpinnakerHostEnv) {
        this.spinnakerEnv = spinnakerHostEnv.env
    }

    private fun generatePipelineUrl(execution: PipelineExecution): String {
        return spinnakerEnv.generatePipelineUrl(execution.application, execution.id)
    }

    /**
     * useMDC closes its entries before the catch runs, so the error line carries no MDC keys, and
     * rethrowing keeps the failure visible to the caller.
     */
    private fun executeStagePhaseWithLogs(stage: StageExecution, stagePhase: String, block: () -> Unit) {
        try {
            AutoMDCCloseable.useMDC(
                "pipelineId" to stage.execution.id,
                "executionLink" to generatePipelineUrl(stage.execution),
                "stageId" to stage.refId.orEmpty(),
                "stageType" to type,
                "stagePhase" to stagePhase,
            ) {
                LOG.info("${stage.refId} Executing stage $stagePhase $type ${this::class.simpleName}")
                block.invoke()
                LOG.info("${stage.refId} Stage $stagePhase $type ${this::class.simpleName} executed successfully")
            }
        } catch (e: Exception) {
            LOG.error("${stage.refId} Stage $stagePhase $type ${this::class.simpleName} FAILED with context: ${stage.context}", e)
            throw e
        }
    }

    /**
     * Final so the logging wrapper cannot be bypassed, and subclasses override doTaskGraph
     * instead.
     */
    final override fun taskGraph(stage: StageExecution, builder: TaskNode.Builder) {
        executeStagePhaseWithLogs(stage, "taskGraph") { doTaskGraph(stage, builder) }
    }

    open fun doTaskGraph(stage: StageExecution, builder: TaskNode.Builder) {
    }

    final override fun beforeStages(parent: StageExecution, graph: StageGraphBuilder) {
        executeStagePhaseWithLogs(parent, "beforeStages") { doBeforeStages(parent, graph) }
    }

    open fun doBeforeStages(parent: StageExecution, graph: StageGraphBuilder) {
    }

    final override fun afterStages(parent: StageExecution, graph: StageGraphBuilder) {
        executeStagePhaseWithLogs(parent, "afterStages") { doAfterStages(parent, graph) }
    }

    open fun doAfterStages(parent: StageExecution, graph: StageGraphBuilder) {
    }

    final override fun onFailureStages(parent: StageExecution, graph: StageGraphBuilder) {
        executeStagePhaseWithLogs(parent, "onFailureStages") { doOnFailureStages(parent, graph) }
    }

    open fun doOnFailureStages(parent: StageExecution, graph: StageGraphBuilder) {
    }
}
