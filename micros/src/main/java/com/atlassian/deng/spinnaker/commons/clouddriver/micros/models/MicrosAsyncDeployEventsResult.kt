package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The state of an asynchronous deploy operation and its events so far.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosAsyncDeployEventsResult(
    val status: String? = null,
    val events: List<MicrosDeployEvent> = emptyList()
)
