// Stand-in for the uni-app runtime's global functions and its JavaScript-like Number and String
// extensions: numbers behave as JavaScript doubles and print without ".0" when whole.
package io.dcloud.uts

fun <T> _uA(vararg items: T): UTSArray<T> {
	val array = UTSArray<T>()
	array.push(*items)
	return array
}

private fun jsNumber(value: Double): Number {
	if (value != Math.rint(value) || Math.abs(value) > 9.007199254740991E15) return value
	val whole = value.toLong()
	return if (whole >= Int.MIN_VALUE && whole <= Int.MAX_VALUE) whole.toInt() else whole
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = this + 1

/**
 * A fraction, or a whole value beyond 2^53, prints through Double.toString and ignores radix,
 * unlike JavaScript, where (2.5).toString(2) gives 10.1.
 */
fun Any.toString(radix: Number): String {
	if (this !is Number) return toString()
	val value = jsNumber(toDouble())
	return if (value is Double) value.toString() else java.lang.Long.toString(value.toLong(), radix.toInt())
}

fun parseFloat(text: String): Number {
	val match = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text.trim())
	return if (match == null) Double.NaN else jsNumber(match.value.toDouble())
}

fun String.charAt(index: Number): String {
	val i = index.toInt()
	return if (i < 0 || i >= length) "" else this[i].toString()
}

fun String.indexOf(search: String, position: Number = 0): Number = indexOf(search, position.toInt(), false)

fun String.substring(start: Number, end: Number = length): String =
	subSequence(start.toInt().coerceIn(0, length), end.toInt().coerceIn(0, length)).toString()

fun String.split(separator: String): UTSArray<String> {
	val parts = UTSArray<String>()
	for (part in split(separator, ignoreCase = false, limit = 0)) parts.push(part)
	return parts
}

fun String.replace(regex: UTSRegExp, replacement: String): String {
	val matcher = regex.pattern.matcher(this)
	return if (regex.global) matcher.replaceAll(replacement) else matcher.replaceFirst(replacement)
}

fun String.toLowerCase(): String = lowercase()
