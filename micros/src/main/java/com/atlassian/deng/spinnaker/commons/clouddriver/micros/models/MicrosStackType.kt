/*
 * The slot a stack occupies in a service's deployment, with UNKNOWN for anything else.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.util.EnumUtil

enum class MicrosStackType {
    STABLE,
    PREVIOUS,
    CANARY,
    PERSISTENT,
    UNKNOWN;

    companion object {
        /**
         * A null from EnumUtil.toEnum becomes UNKNOWN.
         */
        fun valueOfOrDefault(name: String) = EnumUtil.toEnum<MicrosStackType>(name) ?: UNKNOWN
    }
}
