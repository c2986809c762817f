package com.atlassian.deng.spinnaker.commons.templating.primitive

/**
 * A stage that waits waitTime seconds.
 */
data class WaitStage(
    val name: String,
    val waitTime: Long,
    val stageEnabled: StageEnabled? = null
)
