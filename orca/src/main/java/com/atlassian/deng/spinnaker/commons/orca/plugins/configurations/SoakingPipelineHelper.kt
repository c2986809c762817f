/*
 * Builds one WaitStage for a risk level, naming it "<level> soak" unless a name is given and
 * treating a missing duration as zero.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.primitive.StageEnabled
import com.atlassian.deng.spinnaker.commons.templating.primitive.WaitStage

/**
 * For example, riskLevel "low-risk" with soakTime null gives a stage named "low-risk soak" with
 * waitTime 0.
 */
internal fun renderSoakStage(
    riskLevel: String,
    soakTime: Long?,
    stageEnabled: StageEnabled? = null,
    name: String = "$riskLevel soak"
): WaitStage {
    return WaitStage(
        name = name,
        waitTime = soakTime ?: 0L,
        stageEnabled = stageEnabled
    )
}
