package uts.sdk.modules.sqLaunchScreen

import android.app.Application

/**
 * sq-launch-screen uni-app 跨端入口
 *
 * 以 ByJs 后缀方法委托转发到 onCreate。
 */
open class LaunchHookByJs : LaunchHook() {

  /**
   * This is identical to onCreate; the name only adds the ByJs suffix.
   */
  open fun onCreateByJs(application: Application) = onCreate(application)
}
