/*
 * Tests RestrictTimeWindowConfig: whether an instant, once moved into the given time zone, falls
 * on an allowed day and within an allowed period. It also tests the conversion from an orca
 * RestrictedExecutionWindow, where empty lists fall back to work hours and weekdays.
 */
package com.atlassian.deng.spinnaker.commons.orca.plugins.configurations

import com.atlassian.deng.spinnaker.commons.templating.primitive.Days
import com.atlassian.deng.spinnaker.commons.templating.primitive.RestrictedExecutionWindow
import com.atlassian.deng.spinnaker.commons.templating.primitive.Whitelist
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.ZonedDateTime
import java.util.TimeZone

class RestrictTimeWindowConfigTest {
    private val sydney = TimeZone.getTimeZone("Australia/Sydney")

    @Test
    fun `deploys are allowed on the window's days and hours in the given time zone`() {
        val config = RestrictTimeWindowConfig()
        // Wednesday 2026-12-16
        assertTrue(config.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-16T10:00:00+11:00[Australia/Sydney]")))
        // The end time lasts to the end of its minute: 16:00:59 is in and 16:01:00 is out.
        assertTrue(config.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-16T16:00:59+11:00[Australia/Sydney]")))
        assertFalse(config.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-16T16:01:00+11:00[Australia/Sydney]")))
        // 12:00 UTC is 23:00 in Sydney
        assertFalse(config.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-16T12:00:00Z")))
        // A Saturday is outside the default days, even at noon.
        assertFalse(config.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-19T12:00:00+11:00[Australia/Sydney]")))

        val weekend = RestrictTimeWindowConfig(listOf("22:00 - 23:30"), listOf(Days.SATURDAY))
        // Saturday at 22:30 falls inside a Saturday window of 22:00 - 23:30.
        assertTrue(weekend.isWithinWindow(sydney, ZonedDateTime.parse("2026-12-19T22:30:00+11:00[Australia/Sydney]")))
    }

    @Test
    fun `a restricted execution window converts, with defaults for empty lists`() {
        // Day values 1 and 7 are Calendar's SUNDAY and SATURDAY, and the period string pads hours
        // and minutes to two digits.
        val window = RestrictedExecutionWindow(listOf(Whitelist(9, 5, 17, 0)), listOf(1, 7))
        assertEquals(RestrictTimeWindowConfig(listOf("09:05 - 17:00"), listOf(Days.SUNDAY, Days.SATURDAY)),
            RestrictTimeWindowConfig.fromRestrictedExecutionWindow(window))
        // toPeriodString and fromPeriodString round-trip.
        assertEquals(Whitelist(9, 5, 17, 0), Whitelist.fromPeriodString(Whitelist(9, 5, 17, 0).toPeriodString()))

        // Empty lists give the work-hours and weekday defaults.
        assertEquals(RestrictTimeWindowConfig(Hours.workHours(), Days.weekDays()),
            RestrictTimeWindowConfig.fromRestrictedExecutionWindow(RestrictedExecutionWindow()))
        assertEquals(Days.MONDAY, daysFromValue(2))
        // 8 is not a DAY_OF_WEEK value, so the lookup throws.
        assertThrows<IllegalArgumentException> { daysFromValue(8) }
        // Clock words such as "9am" do not match the HH:MM form.
        assertThrows<IllegalArgumentException> { Whitelist.fromPeriodString("9am - 5pm") }
    }
}
