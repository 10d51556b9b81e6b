package uts.sdk.modules.sqUploadKeepalive

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings

import io.dcloud.UniMainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** Android runs the service that a start request names. */
  private fun runStartedService(): SqKeepAliveService {
    val intent = shadowOf(app).nextStartedService
    assertEquals(SERVICE_CLASS, intent.component!!.className)
    return Robolectric.buildService(SqKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun keepAliveServiceShowsNotificationUntilStopped() {
    nm.createNotificationChannel(NotificationChannel("sq_keepalive_v2", "old", NotificationManager.IMPORTANCE_LOW))
    assertTrue(startKeepAliveByJs())
    val service = runStartedService()
    assertTrue(isKeepAliveRunningByJs())
    assertTrue(isNotifyShownByJs())
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(20260808, shadowOf(service).lastForegroundNotificationId)
    assertEquals("sq_keepalive_v3", notification.channelId)
    assertNull(nm.getNotificationChannel("sq_keepalive_v2"))
    assertEquals("语蜗", shadowOf(notification).contentTitle)
    val open = shadowOf(notification.contentIntent).savedIntent
    assertEquals("io.dcloud.PandoraEntry", open.component!!.className)
    // a second start while running refreshes the notification, with no new start request
    nm.cancelAll()
    assertTrue(startKeepAliveByJs())
    assertNull(shadowOf(app).nextStartedService)
    assertEquals("sq_keepalive_v3", shadowOf(nm).getNotification(20260808).channelId)
    assertTrue(stopKeepAliveByJs())
    assertEquals(SERVICE_CLASS, shadowOf(app).nextStoppedService.component!!.className)
    assertFalse(isKeepAliveRunningByJs())
    assertFalse(isNotifyShownByJs())
  }

  @Test
  fun failedStartsLeaveTheirReason() {
    val denied = object : ContextWrapper(app) {
      override fun startForegroundService(service: Intent): ComponentName? =
        throw IllegalStateException("startForegroundService() not allowed due to mAllowStartForeground false")
    }
    assertFalse(doStart(denied))
    assertTrue(getLastErrorByJs().startsWith(FGS_DENIED_FLAG))
    assertEquals("", getLastErrorByJs())
    shadowOf(app.packageManager).removeService(ComponentName(app, SERVICE_CLASS))
    assertFalse(startKeepAliveByJs())
    assertEquals("服务类未找到 " + SERVICE_CLASS, getLastErrorByJs())
  }

  @Test
  fun refusedStartMessagesCountAsDenied() {
    assertTrue(isFgsStartDenied(IllegalStateException("Not allowed: mAllowStartForeground false")))
    assertTrue(isFgsStartDenied(RuntimeException("ForegroundServiceStartNotAllowedException: x")))
    assertFalse(isFgsStartDenied(SecurityException("permission denied")))
    assertFalse(isFgsStartDenied(IllegalStateException()))
  }

  private fun boot(action: String) {
    app.sendBroadcast(Intent(action).setPackage(app.packageName))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun bootStartsServiceAndEntryWhenEnabled() {
    setAutoStartByJs(true)
    assertTrue(isAutoStartEnabledByJs())
    boot(Intent.ACTION_BOOT_COMPLETED)
    assertEquals(SERVICE_CLASS, shadowOf(app).nextStartedService.component!!.className)
    val entry = shadowOf(app).nextStartedActivity
    assertEquals("io.dcloud.PandoraEntry", entry.component!!.className)
    assertTrue(entry.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun bootStartsNothingWhenOffOrForeignAction() {
    setAutoStartByJs(true)
    boot(Intent.ACTION_LOCKED_BOOT_COMPLETED)
    setAutoStartByJs(false)
    assertFalse(isAutoStartEnabledByJs())
    boot(Intent.ACTION_BOOT_COMPLETED)
    assertNull(shadowOf(app).nextStartedService)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun settingsPagesOpenWhatTheyName() {
    val activity = Robolectric.buildActivity(UniMainActivity::class.java).setup().get()
    val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    assertFalse(isIgnoringBatteryOptimizationsByJs())
    shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
    assertTrue(isIgnoringBatteryOptimizationsByJs())
    assertTrue(requestIgnoreBatteryOptimizationsByJs())
    val request = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:" + app.packageName, request.dataString)
    shadowOf(nm).setNotificationsEnabled(false)
    assertFalse(areNotificationsEnabledByJs())
    openNotificationSettingsByJs()
    val page = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.action)
    assertEquals(app.packageName, page.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun pagesFallBackWhenTheyCannotStart() {
    val activity = Robolectric.buildActivity(UniMainActivity::class.java).setup().get()
    shadowOf(app).checkActivities(true)
    val pm = shadowOf(app.packageManager)
    val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    pm.addResolveInfoForIntent(list, ResolveInfo().apply { activityInfo = pm.addActivityIfNotPresent(ComponentName("com.android.settings", "List")) })
    assertTrue(requestIgnoreBatteryOptimizationsByJs())
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    // vendor pages in listed order, then this app's details page
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
    pm.addResolveInfoForIntent(details, ResolveInfo().apply { activityInfo = pm.addActivityIfNotPresent(ComponentName("com.android.settings", "Details")) })
    assertTrue(openAutoStartSettingsByJs())
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    pm.addActivityIfNotPresent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
    pm.addActivityIfNotPresent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"))
    assertTrue(openAutoStartSettingsByJs())
    assertEquals("com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity", shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test
  fun taskRemovalBlocksWatchScanUntilResume() {
    assertTrue(prepareWatchScanByJs())
    startKeepAliveByJs()
    val service = runStartedService()
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertFalse(isKeepAliveRunningByJs())
    assertTrue(isWatchTaskRemovedByJs())
    assertFalse(prepareWatchScanByJs())
    Robolectric.buildActivity(UniMainActivity::class.java).setup()
    assertFalse(isWatchTaskRemovedByJs())
    assertTrue(prepareWatchScanByJs())
  }
}
