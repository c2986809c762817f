/*
 * Reads a JSON value as a number of seconds from a compact amount-plus-unit string.
 */
package com.atlassian.deng.spinnaker.commons.templating.serializer

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
 * Reads a time string, a number and a unit (s, m, h or d) such as "30m", as seconds; a number
 * without a unit is seconds.
 */
class TimeStringToSecondsDeserializer : StdDeserializer<Long>(Long::class.javaObjectType) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Long {
        val text = p.valueAsString
        // A null value, or text that does not match the pattern, is reported as a weird-string
        // error for Long.
        val match = text?.let { timeStringPattern.matchEntire(it.trim()) }
            ?: throw ctxt.weirdStringException(text, Long::class.javaObjectType, "expected a time string such as 30m")
        val (amount, unit) = match.destructured
        // An empty unit is not a key of UNIT_SECONDS, so it multiplies by 1. Thus "45" gives 45
        // and "2h" gives 7200.
        return amount.toLong() * (UNIT_SECONDS[unit] ?: 1)
    }

    companion object {
        /**
         * Largest unit first.
         */
        val UNIT_SECONDS = linkedMapOf("d" to 86400L, "h" to 3600L, "m" to 60L, "s" to 1L)
        /**
         * Only digits are accepted for the amount, so negative or decimal amounts fail. The unit
         * letters are exactly the keys of UNIT_SECONDS.
         */
        private val timeStringPattern = "^(\\d+)([dhms]?)$".toRegex()
    }
}
