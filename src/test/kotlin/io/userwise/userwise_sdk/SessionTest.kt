package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.VariableRedefinitionException
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun startWithoutUserIdDoesNotStart() {
        UserWise.onStart()
        assertFalse(UserWise.isRunning)
    }

    @Test(expected = VariableRedefinitionException::class)
    fun redefiningAVariableThrows() {
        UserWise.variables.defineVariable(IntegerVariable("coins", 1))
        UserWise.variables.defineVariable(IntegerVariable("coins", 2))
    }
}
