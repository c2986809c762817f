/*
 * An empty config class; MicrosConfig implementations pass a no-argument instance.
 */
package com.atlassian.deng.spinnaker.commons.vault

class VaultConfig
