/*
 * Decides whether a moment falls inside allowed weekdays and daily time periods, each period kept
 * as an "HH:MM - HH:MM" string. The companion factory turns a RestrictedExecutionWindow's
 * whitelist entries into those strings and its day numbers into Days through daysFromValue. The
 * init block then swaps empty lists for the work-hours and weekday defaults. isWithinWindow sets a
 * calendar to the moment in the given zone, checks its weekday against days, then parses each
 * period back into a Whitelist and tests the moment against that day's start and end times.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.primitive.Days
import com.atlassian.deng.spinnaker.commons.templating.primitive.RestrictedExecutionWindow
import com.atlassian.deng.spinnaker.commons.templating.primitive.Whitelist
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

data class RestrictTimeWindowConfig(var periods: List<String> = Hours.workHours(), var days: List<Days> = Days.weekDays()) {
    companion object {
        /**
         * Throws IllegalArgumentException, via daysFromValue, if any window day number matches no
         * Days value.
         */
        fun fromRestrictedExecutionWindow(window: RestrictedExecutionWindow): RestrictTimeWindowConfig {
            return RestrictTimeWindowConfig(
                    periods = window.whitelist.map { it.toPeriodString() },
                    days = window.days.map { daysFromValue(it) }
            )
        }
    }

    /**
     * Runs after every construction, including copy, so an empty list from the factory still gets
     * the defaults.
     */
    init {
        if (periods.isEmpty()) { periods = Hours.workHours() }
        if (days.isEmpty()) { days = Days.weekDays() }
    }

    /**
     * The default date is taken at call time in the same zone, so the weekday and clock fields are
     * read as local time there.
     */
    fun isWithinWindow(timeZone: TimeZone, date: ZonedDateTime = timeZone.now()): Boolean {
        val calendar = GregorianCalendar(timeZone)
        calendar.time = Date.from(date.toInstant())
        // Days values must use Calendar's DAY_OF_WEEK numbering, where Sunday is 1 and Saturday is
        // 7.
        return days.any { calendar.get(Calendar.DAY_OF_WEEK) == it.value } &&
                periods.any { period ->
                    val whitelist = Whitelist.fromPeriodString(period)
                    // The bounds keep the moment's seconds and milliseconds, so the whole end
                    // minute counts: at 16:00:45 the end bound is 16:00:45 and the check passes,
                    // while 16:01:00 fails.
                    val fromTime = calendar.withTime(whitelist.startHour, whitelist.startMin)
                    val toTime = calendar.withTime(whitelist.endHour, whitelist.endMin)
                    // Calendar comparison is by instant, and both ends are inclusive.
                    calendar <= toTime && calendar >= fromTime
                }
    }

    /**
     * Works on a copy so the calendar being tested keeps its own time.
     */
    private fun GregorianCalendar.withTime(hour: Int, minute: Int): GregorianCalendar {
        val clone = clone() as GregorianCalendar
        clone.set(Calendar.HOUR_OF_DAY, hour)
        clone.set(Calendar.MINUTE, minute)
        return clone
    }
}

/**
 * Returns the first Days entry with a matching value.
 */
fun daysFromValue(value: Int): Days {
    return Days.values().firstOrNull { it.value == value } ?:
        throw IllegalArgumentException("$value is not a valid day of the week value")
}

/**
 * Builds the form that Whitelist.fromPeriodString reads back in isWithinWindow, for example
 * 9,5,17,0 gives "09:05 - 17:00".
 */
fun Whitelist.toPeriodString(): String {
    return "${startHour.withLeadingZero()}:${startMin.withLeadingZero()} - "+
            "${endHour.withLeadingZero()}:${endMin.withLeadingZero()}"
}

/**
 * Pads single digits only, so 7 becomes "07" and 12 stays "12".
 */
fun Int.withLeadingZero(): String {
    return if (this < 10) { "0$this" } else { "$this" }
}

/**
 * Converts through the zone's ID to get a java.time timestamp for the same region.
 */
fun TimeZone.now(): ZonedDateTime {
    return ZonedDateTime.now(ZoneId.of(id))
}
