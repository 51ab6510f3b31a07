package com.velriza.app.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    /**
     * Turns a server timestamp "yyyy-MM-dd HH:mm:ss" into "dd-MM-yyyy". A null or unparseable
     * value is returned as it is.
     */
    fun parseDateToddMMyyyy(time: String?): String? {
        if (time == null) {
            return null
        }
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        return try {
            val date = inputFormat.parse(time.trim()) ?: return time
            outputFormat.format(date)
        } catch (e: ParseException) {
            time
        }
    }
}
