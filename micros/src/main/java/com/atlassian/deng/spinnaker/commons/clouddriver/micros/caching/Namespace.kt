/*
 * Lists the cache namespace keys; each renders as its lower-camel-case form, so SERVER_GROUP
 * becomes serverGroup.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.caching

import com.google.common.base.CaseFormat

enum class Namespace {
    SERVER_GROUP,
    INSTANCE;
    val value: String = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name)
    override fun toString(): String = value
}
