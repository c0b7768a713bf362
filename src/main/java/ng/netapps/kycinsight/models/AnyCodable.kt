/*
 * A JSON-like field value as the engine reads it: null, a string, a number, a boolean, an array
 * or an object. dictValue gives an object's map; stringValue gives a string, or a number or
 * boolean in string form, so format checks can run on any scalar.
 */
package ng.netapps.kycinsight.models

sealed class AnyCodable {
    object Null : AnyCodable()
    data class StringValue(val value: String) : AnyCodable()
    data class NumberValue(val value: Double) : AnyCodable()
    data class BoolValue(val value: Boolean) : AnyCodable()
    data class ArrayValue(val value: List<AnyCodable>) : AnyCodable()
    data class ObjectValue(val value: Map<String, AnyCodable>) : AnyCodable()

    val dictValue: Map<String, AnyCodable>? get() = (this as? ObjectValue)?.value

    val stringValue: String?
        get() = when (this) {
            is StringValue -> value
            is NumberValue -> value.toString()
            is BoolValue -> value.toString()
            else -> null
        }
}
