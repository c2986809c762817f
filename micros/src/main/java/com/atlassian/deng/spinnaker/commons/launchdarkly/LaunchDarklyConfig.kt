/*
 * Holds no properties; MicrosConfig implementations supply a plain instance.
 */
package com.atlassian.deng.spinnaker.commons.launchdarkly

class LaunchDarklyConfig
