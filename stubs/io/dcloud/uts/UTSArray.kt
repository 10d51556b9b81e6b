// Stand-in for the uni-app runtime's UTSArray: a JavaScript-like array over ArrayList.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	fun shift(): E? = if (isEmpty()) null else removeAt(0)

	operator fun get(index: Number): E = get(index.toInt())
}
