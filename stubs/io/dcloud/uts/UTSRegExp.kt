// Stand-in for the uni-app runtime's RegExp, on java.util.regex; flags "g" and "i".
package io.dcloud.uts

import java.util.regex.Pattern

class UTSRegExp(source: String, flags: String) {
	val global = flags.contains("g")
	val pattern: Pattern = Pattern.compile(source, if (flags.contains("i")) Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE else 0)

	fun test(text: String): Boolean = pattern.matcher(text).find()
}
