/*
 * Lists the data types an attribute value can have, each paired with the lowercase string used in
 * serialized JSON.
 */
package io.userwise.userwise_sdk

enum class AttributableDataType(val rawValue: String) {
  STRING("string"),
  BOOLEAN("boolean"),
  INTEGER("integer"),
  FLOAT("float"),
  DATETIME("datetime");

  companion object {
    /**
     * Matches the exact, case-sensitive raw string, so "String" or an unknown type returns null.
     */
    fun fromString(rawValue: String): AttributableDataType? {
      return when (rawValue) {
        STRING.rawValue -> STRING
        BOOLEAN.rawValue -> BOOLEAN
        INTEGER.rawValue -> INTEGER
        FLOAT.rawValue -> FLOAT
        DATETIME.rawValue -> DATETIME
        else -> null
      }
    }
  }
}
