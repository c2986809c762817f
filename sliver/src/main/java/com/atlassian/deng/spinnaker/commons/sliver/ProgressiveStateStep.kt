/*
 * Holds one progressive rollout step: a percent and minutes, defaulting to 10.
 */
package com.atlassian.deng.spinnaker.commons.sliver

data class ProgressiveStateStep(

    val percent: Int,
    val minutes: Int = 10

)
