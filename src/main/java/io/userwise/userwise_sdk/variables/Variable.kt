/*
 * Base for typed variables holding a name, a type tag, a default and a mutable current value; the
 * protected getters yield the current value only when the tag matches and the stored object casts,
 * else null.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.UserWise
import java.util.Date

abstract class Variable(open val name: String, val type: VariableType, open val defaultValue: Any?) {
    var currentValue: Any? = null

    fun updateCurrentValue(newValue: Any) {
        val oldValue = currentValue
        currentValue = newValue

        // The listener runs after assignment, seeing the new value on this and the old one as its
        // argument.
        UserWise.variables.variableListener?.onVariableValueChanged(this, oldValue)
    }

    protected fun getString(): String? {
        if (type != VariableType.STRING) return null

        return currentValue as? String
    }

    protected fun getInteger(): Int? {
        if (type != VariableType.INTEGER) return null

        // A boxed Long fails this cast, so an INTEGER variable holding 5L yields null.
        return currentValue as? Int
    }

    protected fun getFloat(): Float? {
        if (type != VariableType.FLOAT) return null

        return currentValue as? Float
    }

    protected fun getDateTime(): Date? {
        if (type != VariableType.DATETIME) return null

        return currentValue as? Date
    }

    protected fun getBoolean(): Boolean? {
        if (type != VariableType.BOOLEAN) return null

        return currentValue as? Boolean
    }

    protected fun getUWFileId(): String? {
        if (type != VariableType.FILE) return null

        return currentValue as? String
    }

}
