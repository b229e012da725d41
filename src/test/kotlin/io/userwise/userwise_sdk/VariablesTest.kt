/*
 * Checks the variables module. Variables defined before the session get typed values from the
 * variables load, and names the API does not return are posted back as definitions. Variable
 * groups scheduled a few seconds ahead change values when they start and, if they have an end,
 * restore them when they end. listen records the fromCache flag of every load.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.variables.BooleanVariable
import io.userwise.userwise_sdk.variables.DateTimeVariable
import io.userwise.userwise_sdk.variables.FileVariable
import io.userwise.userwise_sdk.variables.FloatVariable
import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.StringVariable
import io.userwise.userwise_sdk.variables.Variable
import io.userwise.userwise_sdk.variables.VariableRedefinitionException
import io.userwise.userwise_sdk.variables.VariablesEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class VariablesTest : SdkTest() {
    /**
     * The fromCache flag of each variables load, in order.
     */
    private val loads = mutableListOf<Boolean>()

    private fun listen() {
        UserWise.variables.variableListener = object : VariablesEventListener {
            override fun onVariablesLoaded(fromCache: Boolean) { loads += fromCache }
        }
    }

    @Test
    fun typedValuesComeFromTheApiAndUnknownNamesArePostedAsDefinitions() {
        val coins = IntegerVariable("coins$tag", 1)
        val boost = FloatVariable("boost$tag", 1.0f)
        val title = StringVariable("title$tag", "none")
        val holiday = BooleanVariable("holiday$tag", false)
        val sale = DateTimeVariable("sale$tag", Date(0))
        val banner = FileVariable("banner$tag", null)
        val missing = IntegerVariable("missing$tag", 7)
        // Everything is defined before startSession, so the first load can fill it.
        UserWise.variables.defineVariables(arrayOf<Variable>(coins, boost, title, holiday, sale, banner))
        UserWise.variables.defineVariable(missing)
        listen()

        // missing$tag has no value in this answer and must keep its default of 7.
        startSession(JSONObject("""{"variables": {"coins$tag": 250, "boost$tag": 2.5, "title$tag": "Hero",
            "holiday$tag": true, "sale$tag": "2030-01-02T03:04:05Z", "banner$tag": "file-9"}}"""))
        runUntil { loads.isNotEmpty() }

        // Exactly one load, from the network rather than the cache.
        assertEquals(listOf(false), loads)
        assertEquals(250, coins.value)
        assertEquals(2.5f, boost.value)
        assertEquals("Hero", title.value)
        assertEquals(true, holiday.value)
        assertEquals("2030-01-02T03:04:05Z", sale.ISO8601)
        assertEquals("file-9", banner.fileId)
        assertEquals(7, missing.value)
        // The definitions are posted after the load, so the test waits for the POST. It must name
        // the unknown variable and leave out coins, which the API already returned.
        runUntil { api.requests("variables/").any { it.method == "POST" } }
        val posted = api.requests("variables/").first { it.method == "POST" }.body!!.getJSONArray("definition")
        val names = (0 until posted.length()).map { posted.getJSONObject(it).getString("key") }
        assertTrue(names.contains("missing$tag") && !names.contains("coins$tag"))
        assertSame(coins, UserWise.variables.getVariableDefinition<IntegerVariable>("coins$tag"))
        assertTrue(UserWise.variables.getAllVariables().containsAll(listOf(coins, missing)))
        // Redefining an existing name throws, even with a different default.
        assertThrows(VariableRedefinitionException::class.java) { UserWise.variables.defineVariable(IntegerVariable("coins$tag", 2)) }
    }

    @Test
    fun anUpcomingGroupWithoutEndReloadsTheValuesWhenItStarts() {
        val mode = StringVariable("mode$tag", "none")
        UserWise.variables.defineVariable(mode)
        // The group starts 4 s from now and has no end, so mode first takes the base value "day"
        // and later the group's "night".
        startSession(JSONObject("""{"variables": {"mode$tag": "day"},
            "variable_groups": [{"id": "g1", "variables": {"mode$tag": "night"}, "start_at": "${inSeconds(4)}"}]}"""))
        runUntil { mode.value == "day" }

        runUntil { mode.value == "night" }
    }

    @Test
    fun anUpcomingGroupWithEndChangesTheValuesFromItsStartToItsEnd() {
        val mode = StringVariable("mode$tag", "none")
        UserWise.variables.defineVariable(mode)
        // The group starts in 4 s and ends in 7 s, so mode goes day, night, then day again once
        // the group is over.
        startSession(JSONObject("""{"variables": {"mode$tag": "day"}, "variable_groups": [{"id": "g1",
            "variables": {"mode$tag": "night"}, "start_at": "${inSeconds(4)}", "end_at": "${inSeconds(7)}"}]}"""))
        runUntil { mode.value == "day" }

        runUntil { mode.value == "night" }
        runUntil { mode.value == "day" }
    }
}
