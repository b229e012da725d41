/*
 * File variable exposing only an id: the current value as a String, else null.
 */
package io.userwise.userwise_sdk.variables

import java.io.File

data class FileVariable(override val name: String, override val defaultValue: File?): Variable(
    name,
    VariableType.FILE,
    defaultValue
) {
    val fileId: String?
        get() = getUWFileId()
}
