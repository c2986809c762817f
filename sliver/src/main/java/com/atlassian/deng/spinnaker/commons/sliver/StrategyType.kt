/*
 * Rollout strategies that Jackson writes as their lowercase value strings.
 */
package com.atlassian.deng.spinnaker.commons.sliver

import com.fasterxml.jackson.annotation.JsonValue

enum class StrategyType(@get:JsonValue val value: String) {
    PARALLEL("parallel"),
    CUSTOM("custom");
}
