/*
 * The perimeters that MicrosConfig.clients is keyed by; Commercial is the only one.
 */
package com.atlassian.deng.spinnaker.commons.micros

enum class MicrosPerimeter {
    Commercial
}
