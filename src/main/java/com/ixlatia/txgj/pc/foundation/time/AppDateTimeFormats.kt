/*
 * Holds shared formatter patterns: date only, month-day with hour and minute, and full date-time
 * down to seconds.
 */
package com.ixlatia.txgj.pc.foundation.time

import java.time.format.DateTimeFormatter

object AppDateTimeFormats {
    val date: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val shortDateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    val dateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
}
