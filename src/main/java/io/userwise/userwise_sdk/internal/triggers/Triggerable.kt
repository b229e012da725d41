/*
 * Something that can be fired, with optional trigger rules and an impression id.
 */
package io.userwise.userwise_sdk.internal.triggers

interface Triggerable {
  val triggerData: TriggerData?
  val triggerableImpressionId: String
  fun trigger()
}
