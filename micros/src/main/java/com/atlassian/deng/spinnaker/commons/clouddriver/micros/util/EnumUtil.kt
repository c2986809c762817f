/*
 * Looks up enum constants by exact, case-sensitive name; null or unknown names give false or null
 * rather than an exception.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.util

object EnumUtil {

    inline fun <reified T: Enum<T>> enumContains(name: String?): Boolean {
        return enumValues<T>().any { it.name == name }
    }

    inline fun <reified T: Enum<T>> toEnum(name: String?): T? {
        return if (enumContains<T>(name)) enumValueOf<T>(name!!) else null
    }

}
