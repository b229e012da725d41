/*
 * Date variable: value is the current Date, else the default; ISO8601 formats that result with
 * DateTimeUtils, so it reflects the default too.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import java.util.Date

data class DateTimeVariable(override val name: String, override val defaultValue: Date): Variable(
    name,
    VariableType.DATETIME,
    defaultValue
) {

    val value: Date
        get() = getDateTime() ?: defaultValue

    val ISO8601: String
        get() = DateTimeUtils.iso8601FromDate(value)

}
