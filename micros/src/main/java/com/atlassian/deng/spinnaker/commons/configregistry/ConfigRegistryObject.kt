package com.atlassian.deng.spinnaker.commons.configregistry

/**
 * A service descriptor as it arrives in JSON.
 */
typealias ConfigRegistryObject = Map<String, Any?>
