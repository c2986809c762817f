package com.atlassian.deng.spinnaker.commons.sliver

import com.atlassian.deng.spinnaker.commons.templating.serializer.SecondsToTimeStringSerializer
import com.atlassian.deng.spinnaker.commons.templating.serializer.TimeStringToSecondsDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * One rollout group. soakTime is held in seconds but read from and written as a time string; null
 * means no soak time.
 */
data class DeploymentOrder(
    /**
     * order of environments within a service set
     */
    val environments: List<String>,
    /**
     * Soak time in seconds for this rollout group
     */
    @JsonDeserialize(using = TimeStringToSecondsDeserializer::class)
    @JsonSerialize(using = SecondsToTimeStringSerializer::class)
    val soakTime: Long? = null
)
