/*
 * Enumerates the kinds of environment.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

enum class MicrosEnvironmentType {
    dev ,
    staging,
    prod,
    platformdev
    ;

    companion object {
       /**
        * Set of every constant, in declaration order.
        */
       val ALL = MicrosEnvironmentType.values().toSet()
    }
}
