/*
 * Holds the operation id returned by an asynchronous deploy.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The answer to an asynchronous deploy: the operation whose events are polled afterwards.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosAsyncDeployResponse(val operationId: String) {
    companion object {
        /**
         * True only when operationId holds a string; a missing, null or numeric value gives false.
         */
        fun isAsyncDeployResponse(response: Map<*, *>) = response["operationId"] is String
    }
}
