@file:JvmName("MicrosCloudProviderKt")

package com.atlassian.deng.spinnaker.commons.clouddriver.micros

/**
 * Cache keys and MicrosKeyParser hard-code the same "micros" string separately.
 */
const val MICROS_CLOUD_PROVIDER_ID: String = "micros"
