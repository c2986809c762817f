package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.primitive.Days
import com.atlassian.deng.spinnaker.commons.templating.primitive.Whitelist
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Throws for any value that no Days entry has.
 */
fun daysFromValue(value: Int): Days {
    return Days.values().firstOrNull { it.value == value } ?:
        throw IllegalArgumentException("$value is not a valid day of the week value")
}

/**
 * Pads each field to two digits, e.g. 9, 5, 17, 0 gives "09:05 - 17:00".
 */
fun Whitelist.toPeriodString(): String {
    return "${startHour.withLeadingZero()}:${startMin.withLeadingZero()} - "+
            "${endHour.withLeadingZero()}:${endMin.withLeadingZero()}"
}

fun Int.withLeadingZero(): String {
    return if (this < 10) { "0$this" } else { "$this" }
}

/**
 * Current time in this zone, using its ID.
 */
fun TimeZone.now(): ZonedDateTime {
    return ZonedDateTime.now(ZoneId.of(id))
}
