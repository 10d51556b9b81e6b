// Stand-in for the uni-app runtime's console: prints to standard output.
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}
