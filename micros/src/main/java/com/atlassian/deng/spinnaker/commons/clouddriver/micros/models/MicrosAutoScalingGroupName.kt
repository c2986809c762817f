/*
 * Pairs an auto scaling group name with the instant it was deployed.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import java.time.Instant

data class MicrosAutoScalingGroupName(val name: String, val deployDate: Instant)
