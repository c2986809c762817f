/*
 * Rollout settings defaulting to PARALLEL strategy, with no custom order or progressive steps.
 */
package com.atlassian.deng.spinnaker.commons.sliver

data class RolloutConfig(
    val strategy: StrategyType = StrategyType.PARALLEL,
    val customOrder: List<DeploymentOrder>? = null,
    val progressiveRollout: List<ProgressiveStateStep>? = null
)
