/*
 * One event of an asynchronous deploy; every field may be absent, and unknown JSON keys are
 * ignored.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosDeployEvent(
    val id: String? = null,
    val time: Long? = null,
    val status: String? = null,
    val message: String? = null
)
