// Stand-in for the uni-app runtime's application hook interface.
package io.dcloud.uts

import android.app.Application

interface UTSAndroidHookProxy {
	fun onCreate(application: Application)
}
