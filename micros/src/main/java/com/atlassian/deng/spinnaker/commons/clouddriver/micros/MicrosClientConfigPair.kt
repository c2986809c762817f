package com.atlassian.deng.spinnaker.commons.clouddriver.micros

import com.atlassian.deng.spinnaker.commons.http.HttpClientConfig

/**
 * @enabled           Whether these clients are enabled
 * @readOnly          The HttpClient config for readonly calls
 * @deploy            The HttpClient config for deployment calls
 */
data class MicrosClientConfigPair(val enabled: Boolean, val readOnly: HttpClientConfig, val deploy: HttpClientConfig)
