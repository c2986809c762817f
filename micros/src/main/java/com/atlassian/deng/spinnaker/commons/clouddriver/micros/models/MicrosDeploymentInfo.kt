/*
 * Holds one deployment record for a service in an environment; version defaults to "UNKNOWN" and
 * upgradeMode to DEFAULT only when the argument is omitted, not when null is passed.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

data class MicrosDeploymentInfo(
    val service: String,
    val deploymentId: String,
    val env: String,
    val version: String? = "UNKNOWN",
    val stack: String,
    val stackId: String,
    val status: String,
    val upgradeMode: MicrosUpgradeMode? = MicrosUpgradeMode.DEFAULT,
    val persistent: Boolean,
    val time: Long,
    val outputs: MicrosDeploymentInfoOutputs? = null
)
