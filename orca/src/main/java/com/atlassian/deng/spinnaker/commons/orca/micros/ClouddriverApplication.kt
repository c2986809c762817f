/*
 * Models one application record; namespace is looked up once, and is null without attributes or
 * that key.
 */
package com.atlassian.deng.spinnaker.commons.orca.micros

data class ClouddriverApplication(
    val name: String,
    val attributes: Map<String, String>?,
    val clusterNames: Map<String, Set<String>>?
) {
    val namespace: String? by lazy { attributes?.get("namespace") }
}
