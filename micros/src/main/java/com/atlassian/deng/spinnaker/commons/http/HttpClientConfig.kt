/*
 * Base URL for an HTTP client; SpinnakerServiceCentralClient trims its trailing slashes.
 */
package com.atlassian.deng.spinnaker.commons.http

data class HttpClientConfig(val baseUrl: String)
