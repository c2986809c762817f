/*
 * Turns a count of seconds into a short time string that TimeStringToSecondsDeserializer reads
 * back.
 */
package com.atlassian.deng.spinnaker.commons.templating.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

/**
 * Writes seconds as a time string in the largest unit that divides them, e.g. 7200 as "2h".
 */
class SecondsToTimeStringSerializer : StdSerializer<Long>(Long::class.javaObjectType) {
    override fun serialize(value: Long, gen: JsonGenerator, provider: SerializerProvider) {
        // UNIT_SECONDS is ordered largest first, so the first unit that divides value wins. For
        // example, 5400 is not whole hours but is whole minutes, giving "90m". The unit s divides
        // every value, so a unit is always found.
        val (unit, seconds) = TimeStringToSecondsDeserializer.UNIT_SECONDS.entries.first { value % it.value == 0L }
        gen.writeString("${value / seconds}$unit")
    }
}
