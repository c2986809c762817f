/*
 * Environment record of id, type and AWS region, where name returns the id.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

data class MicrosEnvironment(
    val id : String,
    val type: MicrosEnvironmentType,
    val awsRegion: String
) {
    val name
        get() = id
}
