package com.atlassian.deng.spinnaker.commons.orca.micros

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosServerGroupStatus
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackName
import com.atlassian.deng.spinnaker.commons.clouddriver.micros.models.MicrosStackType

/**
 * All fields are derived once, at construction, from data.
 */
data class MicrosServerGroup(val name: MicrosStackName, val data: Map<*, *>) {

    val status: MicrosServerGroupStatus? =
        data["status"]?.let { MicrosServerGroupStatus.valueOfOrDefault(it.toString()) }
    val tags: Map<*, *>? =
        data["tags"] as Map<*, *>?
    val traffic: Int? =
        tags?.let {
            // A missing traffic entry or "unknown" gives null. Any other value must parse as an
            // integer, or toInt throws NumberFormatException.
            val traffic = it["traffic"]?.toString()
            if (traffic == null || traffic == "unknown") null else traffic.toInt()
        }
    val type: MicrosStackType? =
        tags?.let { it["type"]?.let { MicrosStackType.valueOfOrDefault(it.toString().toUpperCase()) } }
}
