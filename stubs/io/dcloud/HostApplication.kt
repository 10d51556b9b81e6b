// Stand-in for the uni-app runtime's Application (the host is not rebuilt here): at app creation
// it hands UTSAndroid its context, follows the app's current activity and calls the plug-in hook.
package io.dcloud

import android.app.Activity
import android.app.Application
import android.os.Bundle

import uts.sdk.modules.sqLaunchScreen.LaunchHook

open class HostApplication : Application(), Application.ActivityLifecycleCallbacks {
	override fun onCreate() {
		super.onCreate()
		instance = this
		current = null
		registerActivityLifecycleCallbacks(this)
		LaunchHook().onCreate(this)
	}

	override fun onActivityResumed(activity: Activity) {
		current = activity
		for (callback in resumeCallbacks.toList()) callback()
	}

	override fun onActivityDestroyed(activity: Activity) {
		if (current == activity) current = null
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
	override fun onActivityStarted(activity: Activity) {}
	override fun onActivityPaused(activity: Activity) {}
	override fun onActivityStopped(activity: Activity) {}
	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

	companion object {
		var instance: Application? = null
		var current: Activity? = null
		val resumeCallbacks = ArrayList<() -> Unit>()
	}
}
