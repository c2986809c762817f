/*
 * An unchecked exception that carries only a message, with no cause.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros

class MicrosException(message: String) : RuntimeException(message)
