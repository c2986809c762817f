/*
 * Models a canary analysis pipeline stage as data and hands values derived from its fields to the
 * Stage base constructor. The failure options decide both continuePipeline and failPipeline. The
 * deprecated enableStage and configDescription are skipped by Jackson, but when set from code they
 * still supply the defaults for stageEnabled and name.
 */
package com.atlassian.deng.spinnaker.commons.orca.templating.primitive

import com.atlassian.deng.spinnaker.commons.templating.primitive.CanaryAnalysisFailureOptions
import com.atlassian.deng.spinnaker.commons.templating.primitive.Notification
import com.atlassian.deng.spinnaker.commons.templating.primitive.Stage
import com.atlassian.deng.spinnaker.commons.templating.primitive.StageEnabled
import com.fasterxml.jackson.annotation.JsonIgnore
import com.netflix.spinnaker.orca.kayenta.KayentaCanaryContext

/**
 * Defaults read earlier parameters, so configDescription null and canaryConfigId "abc" yield the
 * name "Canary analysis for abc".
 */
data class MicrosCanaryStage(
  val clusterName: String?,
  val region: String,
  val gracePeriodMins: Int?,
  val canaryConfig: KayentaCanaryContext,
  val mockCanary: String?,
  val onCanaryAnalysisFailure: CanaryAnalysisFailureOptions,
  val allowSiblingStagesToContinueOnFailure: Boolean = true,
  val canarySlackChannel: String?,
  val sendNotifications: Boolean,
  val sendSyntheticNotifications: Boolean,
  val notifications: List<Notification>,

  @Deprecated(message = "Use stageEnabled instead")
  @JsonIgnore
  val enableStage: StageEnabled? = null,
  override val stageEnabled: StageEnabled? = enableStage,

  @Deprecated(message = "Pass in name directly instead of using configDescription")
  @JsonIgnore
  val configDescription: String? = null,
  override val name: String = "Canary analysis for ${configDescription ?: canaryConfig.canaryConfigId}"
) : Stage(
  type = if (mockCanary == null) MICROS_CANARY_STAGE_TYPE else MOCK_MICROS_CANARY_STAGE_TYPE,
  name = name,
  stageEnabled = stageEnabled,
  continuePipeline = onCanaryAnalysisFailure.willNotFailCanaryAnalysis(),
  failPipeline = onCanaryAnalysisFailure.willFailCanaryAnalysis()
) {
  /**
   * Any non-null mockCanary selects the mock type; null selects the real one.
   */
  companion object {
    const val MICROS_CANARY_STAGE_TYPE = "microsCanary"
    const val MOCK_MICROS_CANARY_STAGE_TYPE = "mockMicrosCanary"
  }
}
