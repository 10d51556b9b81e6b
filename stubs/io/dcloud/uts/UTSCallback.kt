// Stand-in for the uni-app runtime's UTSCallback: a JavaScript function handed to native code.
package io.dcloud.uts

open class UTSCallback(private val fn: (Array<out Any?>) -> Unit) {
	/** The native wrapper the plug-ins cache on the callback. */
	var fnJS: Any? = null

	open fun invoke(vararg args: Any?) {
		fn(args)
	}
}
