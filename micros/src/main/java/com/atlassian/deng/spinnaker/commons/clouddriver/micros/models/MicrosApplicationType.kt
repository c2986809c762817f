/*
 * The three kinds of onboarded entry, matched in JSON by constant name.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

enum class MicrosApplicationType {
    MICROS_SERVICE,
    SPINNAKER_APPLICATION,
    ARCHETYPE
}
