// Stand-in for the uni-app runtime's UTSAndroid (the host is not rebuilt here): only the members
// that the plug-ins call, backed by the stand-in host application.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import io.dcloud.HostApplication

object UTSAndroid {
	fun getAppContext(): Context? = HostApplication.instance

	/** The app's activity in front, as the runtime's main uni activity. */
	fun getUniActivity(): Activity? = HostApplication.current

	/**
	 * Answers from the current grant state, as if the user had already answered the dialog: all
	 * granted -> success(true, all), otherwise fail(false, the denied ones).
	 */
	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		success: (Boolean, UTSArray<String>) -> Unit,
		fail: (Boolean, UTSArray<String>) -> Unit
	) {
		val denied = UTSArray<String>()
		for (p in permissions) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) denied.push(p)
		}
		if (denied.isEmpty()) success(true, permissions) else fail(false, denied)
	}

	/** Runs callback each time an activity of the app resumes. */
	fun onAppActivityResume(callback: () -> Unit) {
		HostApplication.resumeCallbacks.add(callback)
	}

	/** "main" posts to the main looper, any other name ("io") runs on a background thread. */
	fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(name == "main")
}
