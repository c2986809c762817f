/*
 * Names the days of the week with their Calendar numbers and lists the working days.
 */
package com.atlassian.deng.spinnaker.commons.templating.primitive

import java.util.Calendar

/**
 * Days of the week; value is java.util.Calendar's DAY_OF_WEEK.
 */
enum class Days(val value: Int) {
    SUNDAY(Calendar.SUNDAY),
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY);

    companion object {
        /**
         * Monday to Friday, in that order; Saturday and Sunday are excluded.
         */
        fun weekDays() = listOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY)
    }
}
