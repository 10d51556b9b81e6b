// Stand-in for the uni-app runtime's Date.
package io.dcloud.uts

object Date {
	fun now(): Number = System.currentTimeMillis()
}
