/*
 * Common shape for a named value tagged with its AttributableDataType.
 */
package io.userwise.userwise_sdk

interface Attributable {
  val name: String
  val dataType: AttributableDataType
  val value: Any
}
