/*
 * Turns colon-separated keys that begin with micros into a field map for the instance,
 * server-group and application types, and returns null for null, foreign or unknown keys.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.netflix.spinnaker.clouddriver.cache.KeyParser
import com.netflix.spinnaker.clouddriver.core.provider.agent.Namespace

class MicrosKeyParser : KeyParser {

    override fun getCloudProvider(): String = "micros"

    override fun parseKey(key: String?): Map<String, String>? {
        key ?: return null

        val parts = key.split(':')
        if (parts.size < 2 || parts[0] != "micros") {
            return null
        }

        val type = parts[1]

        // run is inline, so the return null in the else branch exits parseKey itself.
        val ids = run<MutableMap<String, String>> {
            when (type) {
                // Instance keys are expected as micros, type, account, region, id; the
                // server-group form puts cluster before account.
                Namespace.INSTANCES.ns -> mutableMapOf("account" to parts[2], "region" to parts[3], "id" to parts[4])
                Namespace.SERVER_GROUPS.ns -> mutableMapOf("cluster" to parts[2], "account" to parts[3], "region" to parts[4], "name" to parts[5])
                Namespace.APPLICATIONS.ns -> mutableMapOf("application" to parts[2])
                else -> return null
            }
        }

        return mutableMapOf("provider" to "micros", "type" to type).apply { putAll(ids) }
    }

    /**
     * Accepts every Namespace value, not only the three that parseKey handles.
     */
    override fun canParseType(type: String?): Boolean =
        Namespace.values().any { it.ns == type }

    override fun canParseField(field: String?): Boolean {
        return false
    }
}
