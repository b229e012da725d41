/*
 * Drives ExampleGame under Robolectric against LiveOpsApiStandIn, which serves
 * examples/content.json. It builds the Activity and pumps the main looper until every module has
 * reported loading. It then sends one player event, one attribute and one region transition, and
 * waits for their three callbacks. Finally it prints those answers with the current variables and
 * the active and upcoming game events. The use block closes the API when the run ends.
 */
package examples

import android.os.Looper
import io.userwise.userwise_sdk.AttributableDataType
import io.userwise.userwise_sdk.PlayerAttribute
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.PlayerEventAttribute
import io.userwise.userwise_sdk.Region
import io.userwise.userwise_sdk.RegionMetadata
import io.userwise.userwise_sdk.UserWise
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.LiveOpsApiStandIn
import java.io.File

/** Runs the example game against the API stand-in: mvn -B test -Dtest=ExampleGameRun */
@RunWith(RobolectricTestRunner::class)
class ExampleGameRun {
    @Test
    fun run() {
        // This key matches the one ExampleGame passes to UserWise.initialize.
        LiveOpsApiStandIn(JSONObject(File("examples/content.json").readText()), "example-api-key").use {
            val game = Robolectric.buildActivity(ExampleGame::class.java).setup().get()
            // Six is the number of distinct names ExampleGame's listeners add: offers, messages,
            // surveys, events, variables and campaigns.
            runMainLooperUntil { game.loaded.size == 6 }

            val answers = mutableListOf<String>()
            UserWise.assignEvent(PlayerEvent("level_completed", listOf(PlayerEventAttribute("level", AttributableDataType.INTEGER, 5)))) {
                answers += "event sent (error: $it)"
            }
            UserWise.setAttributes(listOf(PlayerAttribute("vip", AttributableDataType.BOOLEAN, true))) {
                answers += "attributes sent (error: $it)"
            }
            UserWise.transitionToRegion(Region("castle", listOf(RegionMetadata("floor", AttributableDataType.INTEGER, 2)))) {
                answers += "region sent (error: $it)"
            }
            // Each callback appends one line, so three lines means all three sends have answered.
            // They print in arrival order.
            runMainLooperUntil { answers.size == 3 }
            answers.forEach(::println)

            UserWise.variables.getAllVariables().forEach { println("Variable ${it.name} = ${it.currentValue}") }
            UserWise.events.getAllActive().forEach { println("Active event: ${it.name}") }
            UserWise.events.getAllUpcoming().forEach { println("Upcoming event: ${it.name} at ${it.startAt}") }
        }
    }

    /**
     * Unlike SdkTest.runUntil, this gives up without failing after 20 seconds, and the run goes
     * on. Each pass idles the main looper, where the SDK's callbacks arrive, then sleeps 20 ms.
     */
    private fun runMainLooperUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
