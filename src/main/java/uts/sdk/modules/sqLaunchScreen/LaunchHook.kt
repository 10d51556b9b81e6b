/*
 * Hooks application onCreate and passes the Application to NativeLaunch.install, which performs
 * the launch-screen setup.
 */
package uts.sdk.modules.sqLaunchScreen

import android.app.Application

import com.meldarix.launch.NativeLaunch

import io.dcloud.uts.UTSAndroidHookProxy

/**
 * sq-launch-screen hook 层
 *
 * 原生逻辑全在 [NativeLaunch]，这里只做转发。
 */
open class LaunchHook : UTSAndroidHookProxy {
  /**
   * 应用创建时把启动屏交给原生安装。
   */
  override fun onCreate(application: Application) {
    NativeLaunch.install(application)
  }
}
