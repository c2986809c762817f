/*
 * Carries an optional TriggeredBy JSON value through Jackson, defaulting to null when absent.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonProperty

data class MicrosDeploymentInfoPostdeployParams(
        @JsonProperty("TriggeredBy")
        val triggeredBy: String? = null
)
