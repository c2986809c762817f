/*
 * Parses and rebuilds Micros stack names, keeping only the first three separator-delimited parts.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

/**
 * A Micros stack name reads `<service>--<environment>--<deploymentId>`, e.g. `my-service--ddev--a1b2c3`;
 * any further `--` segments are extra metadata. The short name leaves that metadata out.
 */
data class MicrosStackName(val service: String, val environment: String, val deploymentId: String) {
    /**
     * Rejoins only the three kept parts, so parsing svc--ddev--d1--meta yields svc--ddev--d1 here.
     */
    val shortName: String
        get() = listOf(service, environment, deploymentId).joinToString(SEPARATOR)

    override fun toString() = shortName

    companion object {
        const val SEPARATOR = "--"

        fun from(name: String): MicrosStackName {
            // split keeps empty segments, so a----b yields a, an empty environment and b, and
            // still passes the size check.
            val parts = name.split(SEPARATOR)
            // Fewer than three parts, as in svc--ddev, throws IllegalArgumentException.
            require(parts.size >= 3) { "'$name' is not a Micros stack name <service>--<environment>--<deploymentId>" }
            return MicrosStackName(parts[0], parts[1], parts[2])
        }
    }
}

/**
 * The deployment id inside a stack id; an id that is no stack name is taken as the deployment id.
 */
fun toDeploymentId(id: String): String = id.split(MicrosStackName.SEPARATOR).getOrNull(2) ?: id
