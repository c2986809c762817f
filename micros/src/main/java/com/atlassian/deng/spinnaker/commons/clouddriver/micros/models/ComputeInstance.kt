package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

/**
 * One instance of a web server's auto scaling group, with its AWS lifecycle and health states.
 */
data class ComputeInstance(
    val instanceId: String,
    val lifecycleState: String,
    val healthStatus: String,
    val availabilityZone: String
)
