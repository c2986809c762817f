/*
 * The stack id and optional upgrade mode returned by a synchronous deploy.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The answer to a synchronous deploy: the id of the new stack and the upgrade mode used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MicrosDeployResponse(
    val id: String,
    val upgradeMode: MicrosUpgradeMode? = null
) {
    companion object {
        /**
         * True only when id is a string, so an asynchronous answer holding only operationId fails.
         */
        fun isSyncDeployResponse(response: Map<*, *>) = response["id"] is String
    }
}
