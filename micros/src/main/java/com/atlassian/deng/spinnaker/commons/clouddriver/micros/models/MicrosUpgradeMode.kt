/*
 * Upgrade modes that a deploy can request or a deploy response can report.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

enum class MicrosUpgradeMode {
    DEFAULT,
    CFN_PROGRESSIVE,
    CFN_PROGRESSIVE_SPINNAKER
}
