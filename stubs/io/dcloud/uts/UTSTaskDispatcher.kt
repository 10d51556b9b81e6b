// Stand-in for the uni-app runtime's task dispatcher returned by UTSAndroid.getDispatcher.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

class UTSTaskDispatcher(private val main: Boolean) {
	fun async(action: (Any?) -> Unit, param: Any?) {
		if (main) Handler(Looper.getMainLooper()).post { action(param) }
		else io.execute { action(param) }
	}

	companion object {
		private val io = Executors.newCachedThreadPool()
	}
}
