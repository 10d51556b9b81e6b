// Stand-in for the uni-app runtime's main activity, where the app's pages would render.
package io.dcloud

import android.app.Activity

open class UniMainActivity : Activity()
