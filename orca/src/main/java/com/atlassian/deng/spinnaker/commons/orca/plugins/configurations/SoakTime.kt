/*
 * Holds soak durations, read through TimeStringToSecondsDeserializer, for an optional default and
 * for low, medium and high risk levels.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.serializer.TimeStringToSecondsDeserializer
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Kotlin defaults cascade upward: a constructor call given only lowRisk = 300 leaves mediumRisk
 * and highRisk at 300 too.
 */
data class SoakTime (
    @JsonDeserialize(using = TimeStringToSecondsDeserializer::class)
    val default: Long? = null,

    @JsonDeserialize(using = TimeStringToSecondsDeserializer::class)
    @JsonProperty("low-risk")
    val lowRisk: Long? = null,

    @JsonDeserialize(using = TimeStringToSecondsDeserializer::class)
    @JsonProperty("medium-risk")
    val mediumRisk: Long? = lowRisk,

    @JsonDeserialize(using = TimeStringToSecondsDeserializer::class)
    @JsonProperty("high-risk")
    val highRisk: Long? = mediumRisk
)
