/*
 * CloudFormation stack statuses that server groups report, with UNKNOWN as the catch-all.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

import com.atlassian.deng.spinnaker.commons.clouddriver.micros.util.EnumUtil

/**
 * The CloudFormation status of the stack behind a server group.
 */
enum class MicrosServerGroupStatus {
    CREATE_IN_PROGRESS,
    CREATE_COMPLETE,
    UPDATE_IN_PROGRESS,
    UPDATE_COMPLETE,
    UNKNOWN;

    companion object {
        /**
         * Falls back to UNKNOWN whenever EnumUtil.toEnum yields null for the name.
         */
        fun valueOfOrDefault(name: String) = EnumUtil.toEnum<MicrosServerGroupStatus>(name) ?: UNKNOWN
    }
}
