/*
 * Matches registered triggerables against player attribute changes, player events and region
 * entries, fires the ones that match and returns them. Each handleTriggerAction overload runs the
 * same pipeline over the shared triggerables list. It first drops entries whose triggerData is
 * null or whose canTriggerNow() is not true. It then keeps entries of the matching TriggerType
 * whose JSON logic holds, and passes each one to triggerTriggerable. Conditions are judged by
 * isAttributableLogicalExpressionValid, which compares a value with JSON test values according to
 * a data type and an operator. A state listener registered at construction clears every
 * triggerable when the SDK starts without an initialized session.
 */
package io.userwise.userwise_sdk.internal.triggers

import io.userwise.userwise_sdk.Attributable
import io.userwise.userwise_sdk.PlayerAttribute
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.Region
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import org.json.JSONArray

/**
 * Keeps the UserWise instance only to register its state listener; all matching state lives in
 * triggerables.
 */
internal class TriggerableContentController(
  val userWise: UserWise
) {

  /**
   * Every handler scans this registry in insertion order. Entries leave it through explicit
   * removal, through a reset, or when triggerTriggerable finds their quota used up.
   */
  private val triggerables: MutableList<Triggerable> = mutableListOf()

  init {
      userWise.addStateListener(object : UserWiseStateListener {

          override fun onStart(sessionInitialized: Boolean) {
              // Only a start with no initialized session clears the registry; a start with
              // sessionInitialized true keeps every entry.
              if (!sessionInitialized) {
                  resetTriggerables()
              }
          }

          override fun onSessionInitialized(sessionId: String) {}

          override fun onStop() {}
      })
  }

  fun addTriggerable(triggerable: Triggerable) {
      triggerables.add(triggerable)
  }

  fun removeTriggerable(triggerable: Triggerable): Boolean {
      // Returns true only if the triggerable was in the list, and removes the first equal entry.
      return triggerables.remove(triggerable)
  }

  fun resetTriggerables() {
      triggerables.removeAll { true }
  }



  /**
   * Fires ATTRIBUTE triggerables whose logic names this attribute and whose condition holds, and
   * returns them in registration order. Both filters build new lists, so removals made by
   * triggerTriggerable inside map do not disturb the iteration.
   */
  fun handleTriggerAction(attribute: PlayerAttribute) : List<Triggerable> {
        return triggerables
        .filter { it.triggerData?.canTriggerNow() == true } // Check if trigger quota exceeded and cooldown
        .filter {

            val triggerData = it.triggerData ?: return@filter false

            if (triggerData.type == TriggerType.ATTRIBUTE) {
                val logic = triggerData.logic
                val attributeName = logic.optString("attribute_name") ?: return@filter false
                val operatorString = logic.optString("operator") ?: return@filter false
                val dataType = logic.optString("data_type") ?: return@filter false
                val values = logic.optJSONArray("values") ?: return@filter false

                // A trigger reacts only to changes of the attribute it names, compared by exact
                // name.
                if (attributeName != attribute.name) return@filter false

                isAttributableLogicalExpressionValid(
                    dataType = dataType,
                    operator = operatorString,
                    testValues = values,
                    attributable = attribute
                )

            } else false

        }.map {

            triggerTriggerable(it)
            it

        }
  }

    /**
     * Fires EVENT triggerables whose external_event_id equals the event's id and whose listed
     * event attribute conditions all hold, so the conditions are combined with AND.
     */
    fun handleTriggerAction(event: PlayerEvent) : List<Triggerable> {
        return triggerables
        .filter { it.triggerData?.canTriggerNow() == true } // Check if trigger quota exceeded and cooldown
        .filter {

            val triggerData = it.triggerData ?: return@filter false

            if (triggerData.type == TriggerType.EVENT) {

                val externalEventId = triggerData.logic.optString("external_event_id")

                if (event.event_id != externalEventId) return@filter false

                // Example: an event_attributes entry of {attribute_name "level", operator
                // "greater_than", data_type "integer", values [5]} matches an event carrying level
                // 7. It does not match an event with level 5 or one with no level attribute.
                val attributes = triggerData.logic.optJSONArray("event_attributes")

                // If attributes are empty, no need to test them
                if (attributes == null || attributes.length() <= 0) return@filter true

                for (i in 0 until attributes.length()) {
                    val attribute = attributes.getJSONObject(i) ?: return@filter false
                    val attributeName = attribute.optString("attribute_name") ?: return@filter false
                    val operatorString = attribute.optString("operator") ?: return@filter false
                    val dataType = attribute.optString("data_type") ?: return@filter false
                    val values = attribute.optJSONArray("values") ?: return@filter false


                    // Get the attribute from the event
                    val eventAttribute = event.attributes.find { it.name == attributeName } ?: return@filter false

                    // Check if the attribute value is valid
                    if (!isAttributableLogicalExpressionValid(
                            dataType = dataType,
                            operator = operatorString,
                            testValues = values,
                            attributable = eventAttribute
                        )) return@filter false

                }

                return@filter true


            } else {
                return@filter false
            }


        }.map {

            triggerTriggerable(it)
            it

        }
  }

    /**
     * Uses the same matching as the event overload, but keys on region_name and checks the
     * region's metadata items instead of event attributes.
     */
    fun handleTriggerAction(region: Region) : List<Triggerable> {
        return triggerables
        .filter { it.triggerData?.canTriggerNow() == true } // Check if trigger quota exceeded and cooldown
        .filter {

            val triggerData = it.triggerData ?: return@filter false

            if (triggerData.type == TriggerType.REGION) {

                val regionName = triggerData.logic.optString("region_name")

                if (region.name != regionName) return@filter false

                val metadata = triggerData.logic.optJSONArray("metadata")

                // If metadata is empty, no need to test them
                if (metadata == null || metadata.length() <= 0) return@filter true

                for (i in 0 until metadata.length()) {
                    val metadataItem = metadata.getJSONObject(i) ?: return@filter false
                    val metadataName = metadataItem.optString("metadata_name") ?: return@filter false
                    val operatorString = metadataItem.optString("operator") ?: return@filter false
                    val dataType = metadataItem.optString("data_type") ?: return@filter false
                    val values = metadataItem.optJSONArray("values") ?: return@filter false


                    // Get the metadata from the region
                    val regionMetadataItem = region.metadata.find { it.name == metadataName } ?: return@filter false

                    // Check if the metadata value is valid
                    if (!isAttributableLogicalExpressionValid(
                            dataType = dataType,
                            operator = operatorString,
                            testValues = values,
                            attributable = regionMetadataItem
                        )) return@filter false

                }

                return@filter true


            } else {
                return@filter false
            }


        }.map {

            triggerTriggerable(it)
            it

        }
  }

    // Trigger and handle quota and cooldown
    private fun triggerTriggerable(triggerable: Triggerable) {

        // The triggerable fires before its quota is touched, so it still fires when triggerData is
        // null.
        triggerable.trigger()

        val triggerData = triggerable.triggerData ?: return

        // The decrement comes before the check, so a trigger on its last unit of quota is removed
        // right after this firing.
        triggerData.decrementQuota()

        if (!triggerData.hasAvailableQuota()) {
            // Removal keeps it out of every later handler call.
            removeTriggerable(triggerable)
        } else {
            // Update cooldown
            triggerData.touchLatestTriggeredActionTimestamp()
        }

    }

    /**
     * Returns false for an unknown data type or operator, for an attribute value whose runtime
     * type does not fit the data type, and for test values that cannot be converted. "between"
     * includes both ends.
     */
    private fun isAttributableLogicalExpressionValid(
        dataType: String,
        operator: String,
        attributable: Attributable,
        testValues: JSONArray
    ) : Boolean {

        return when (dataType) {

            "string" -> {

                val attributeValue = attributable.value as? String ?: return false

                val values = convertJSONArrayToListOf<String>(testValues) ?: return false

                return when (operator) {
                    "equal" -> attributeValue in values
                    "contain" -> {
                        // True when the attribute value contains any test value as a substring.
                        // For example, "gold_pack" with ["silver", "gold"] matches.
                        val containValues = values.filter { attributeValue.contains(it) }
                        containValues.isNotEmpty()
                    }
                    else -> false
                }
            }

            "boolean" -> {

                val attributeValue = attributable.value as? Boolean ?: return false

                // Only the first test value is compared, and any further entries are ignored.
                val value = testValues.opt(0) as? Boolean ?: return false

                attributeValue == value
            }

            "float" -> {
                // Accepts Double, Float or Int attribute values and widens each of them to Double.
                var attributeValue: Double? = attributable.value as? Double
                if (attributeValue == null) {
                    attributeValue = (attributable.value as? Float)?.toDouble()
                }
                if (attributeValue == null) {
                    attributeValue = (attributable.value as? Int)?.toDouble()
                }

                // Tries the whole array as Double, then as Float, then as Int, because the cast
                // needs every element to share one type. For example, [3, 7] fails as Double and
                // Float and becomes [3.0, 7.0] through Int. A mixed array such as [1, 2.5] fails
                // all three, which yields false.
                var values: List<Number>? = convertJSONArrayToListOf<Double>(testValues)
                if (values == null || values.isEmpty()) {
                    values = convertJSONArrayToListOf<Float>(testValues)?.map { it.toDouble() }
                }

                if (values == null || values.isEmpty()) {
                    values = convertJSONArrayToListOf<Int>(testValues)?.map { it.toDouble() }
                }

                // Runs after the conversion attempts; a missing attribute value or failed
                // conversion still yields false.
                if (attributeValue == null) return false

                // No values to compare
                if (values == null) return false

                return when (operator) {

                    "equal" -> values.contains(attributeValue)

                    "greater_than" -> attributeValue > values[0].toDouble()

                    "less_than" -> attributeValue < values[0].toDouble()

                    "between" -> {
                        val min = values[0].toDouble()
                        val max = values[1].toDouble()
                        // Example: 5.0 between [1.0, 5.0] is true because the range includes its
                        // upper bound.
                        attributeValue in min..max
                    }
                    else -> false
                }
            }

            "datetime" -> {

                val attributeValue = attributable.value as? String ?: return false

                val values = convertJSONArrayToListOf<String>(testValues) ?: return false

                val dateTime = DateTimeUtils.dateFromISO8601(attributeValue) ?: return false
                val timestamp = dateTime.time

                val timestamps = values.map {
                    // A single unparsable test value makes the whole function return false. The
                    // map lambda is inline, so this return leaves the enclosing function.
                    val date = DateTimeUtils.dateFromISO8601(it) ?: return false
                    date.time
                }

                // Comparisons use the parsed time values, not the original strings.
                return when (operator) {
                    "equal" -> timestamp in timestamps
                    "greater_than" -> timestamp > timestamps[0]
                    "less_than" -> timestamp < timestamps[0]
                    "between" -> {
                        val min = timestamps[0]
                        val max = timestamps[1]
                        timestamp in min..max
                    }
                    else -> false
                }
            }

            "integer" -> {

                // Only a boxed Int passes this cast, so a Long or Double value yields false.
                val attributeValue = attributable.value as? Int ?: return false

                val values = convertJSONArrayToListOf<Int>(testValues) ?: return false

                return when (operator) {
                    "equal" -> attributeValue in values
                    "greater_than" -> attributeValue > values[0]
                    "less_than" -> attributeValue < values[0]
                    "between" -> {
                        val min = values[0]
                        val max = values[1]
                        attributeValue in min..max
                    }
                    else -> false
                }

            }

            else -> false
        }
    }

    // Returns null if any element is missing or not of type T
    private inline fun <reified T> convertJSONArrayToListOf(values: JSONArray) : List<T>? {
        // An empty array gives an empty list, not null. Explicit JSON nulls fail the cast just as
        // mistyped elements do.
        val arrayList = arrayListOf<T>()
        for (i in 0 until values.length()) {
            val castedValue = values.opt(i) as? T ?: return null
            arrayList.add(castedValue)
        }

        return arrayList
    }

}
