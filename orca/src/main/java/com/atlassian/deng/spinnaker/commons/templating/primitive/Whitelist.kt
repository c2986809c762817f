/*
 * Parses a day period written as two clock times into its four numbers.
 */
package com.atlassian.deng.spinnaker.commons.templating.primitive

/**
 * A period of the day from startHour:startMin to endHour:endMin.
 */
data class Whitelist(val startHour: Int, val startMin: Int, val endHour: Int, val endMin: Int) {
    companion object {
        /**
         * Hours take one or two digits and minutes exactly two, separated by " - ". So "9:05 -
         * 17:00" gives Whitelist(9, 5, 17, 0).
         */
        private val periodPattern = "^(\\d{1,2}):(\\d{2}) - (\\d{1,2}):(\\d{2})$".toRegex()

        /**
         * Reads "HH:MM - HH:MM", as toPeriodString writes it.
         */
        fun fromPeriodString(period: String): Whitelist {
            // Surrounding whitespace is trimmed first; any other mismatch throws
            // IllegalArgumentException.
            val match = periodPattern.matchEntire(period.trim())
                ?: throw IllegalArgumentException("'$period' is not a period of the form HH:MM - HH:MM")
            val (startHour, startMin, endHour, endMin) = match.destructured
            return Whitelist(startHour.toInt(), startMin.toInt(), endHour.toInt(), endMin.toInt())
        }
    }
}
