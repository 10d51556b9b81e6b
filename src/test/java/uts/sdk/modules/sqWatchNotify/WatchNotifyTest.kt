/*
 * Robolectric tests that drive the watch-notify module through its ByJs functions and a
 * SqNotifyService instance. Most tests register the callback field, feed the service
 * StatusBarNotifications from sbn or move the shadow TelephonyManager's call state, and then check
 * the collected SqNotifyEvent list. Counters from getNotifyMonitorStatusByJs are checked as
 * differences from a reading taken earlier in the same test. setUp registers the Contacts provider
 * so numbers can resolve to a name, and clears lastListenerRebindAt. tearDown stops monitoring.
 * Module-level flags such as listenerConnected and telephonyRegistered are read or set directly.
 */
package uts.sdk.modules.sqWatchNotify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.provider.ContactsContract
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager

import io.dcloud.UniMainActivity
import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.minus

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class WatchNotifyTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val events = ArrayList<SqNotifyEvent>()
  /**
   * Each call appends its first argument, cast to SqNotifyEvent, to events, so the tests can check
   * the order and fields of everything the module reported.
   */
  private val callback = UTSCallback { args -> events.add(args[0] as SqNotifyEvent) }
  /**
   * Flattened component in package/class form, the form looked for inside the
   * enabled_notification_listeners setting and expected as the listener-detail extra.
   */
  private val listener = "com.meldarix.sq/" + SQ_NOTIFY_SERVICE_CLASS

  /** The device's contacts: one row for 13800138000. */
  class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores projection, selection and sort and returns one DISPLAY_NAME column. Only a URI whose
     * last segment is exactly 13800138000 gets a row, so +8613800138000 or 0086 13800138000 can
     * match only after the code under test reduces them to that bare number.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
      val cursor = MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME))
      // The stored name has spaces around it, but the tests expect it without them, so name
      // lookups are expected to trim.
      if (uri.lastPathSegment == "13800138000") cursor.addRow(arrayOf<Any>(" 张三 "))
      return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
  }

  @Before
  fun setUp() {
    Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    // Zero puts the last rebind far in the past, so a rebind from an earlier test cannot block
    // restoreNotificationListenerByJs in this one.
    lastListenerRebindAt = 0
  }

  @After
  fun tearDown() = stopMonitorByJs()

  private fun service(): SqNotifyService {
    // Robolectric only creates the service and binds nothing, so onListenerConnected is called
    // here as the system would after binding; with a callback registered, this gives the monitor
    // event.
    val service = Robolectric.buildService(SqNotifyService::class.java).create().get()
    service.onListenerConnected()
    return service
  }

  private fun sbn(pkg: String, title: String?, text: String?, build: (Notification.Builder) -> Unit = {}): StatusBarNotification {
    val builder = Notification.Builder(app, "c").setSmallIcon(1).setContentTitle(title).setContentText(text)
    build(builder)
    // Fixed values: id 1, no tag, uid 0, this process's user and postTime 1700000000000, which the
    // polling test reads back from the drained JSON.
    return StatusBarNotification(pkg, pkg, 1, null, 0, 0, builder.build(), UserHandle.getUserHandleForUid(Process.myUid()), null, 1700000000000L)
  }

  private fun grantCallPermissions() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)

  @Test
  fun callbackModeReportsNotificationsAndCalls() {
    grantCallPermissions()
    startMonitorByJs(callback)
    val service = service()
    // The text is 250 characters long; the event is expected to carry 200.
    service.onNotificationPosted(sbn("com.tencent.mm", "妈妈", "x".repeat(250)))
    service.onNotificationPosted(sbn("com.android.mms", "10086", "话费"))
    // The title of this call-category notification is a number. The event is expected to have the
    // contact name as title, the number as content and the state ringing.
    service.onNotificationPosted(sbn("com.android.dialer", "13800138000", "来电") { it.setCategory(Notification.CATEGORY_CALL) })
    val phone = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The number carries +86 and spaces, yet events[5] still expects the contact name, so the
    // number is normalised before the lookup.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138 0013 8000")
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null)
    service.onListenerDisconnected()
    // the call listener hears the current state (idle) when it is registered
    assertEquals(listOf("call", "monitor", "msg", "sms", "call", "call", "call", "call", "monitor"), events.map { it.kind })
    assertEquals(200, events[2].content!!.length)
    assertEquals("妈妈", events[2].title)
    assertEquals(listOf("张三", "13800138000", "ringing"), listOf(events[4].title, events[4].content, events[4].state))
    assertEquals(listOf("张三", "ringing"), listOf(events[5].title, events[5].state))
    assertEquals(listOf("offhook", "idle", "disconnected"), events.drop(6).map { it.state })
    stopMonitorByJs()
    // After stopMonitorByJs, neither a call-state change nor a notification reaches the callback,
    // so the count stays at 9.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "1")
    service.onNotificationPosted(sbn("com.tencent.mm", "a", "b"))
    assertEquals(9, events.size)
  }

  @Test
  fun filtersDropWhatIsNotAMessage() {
    setLogEnabledByJs(true)
    resumeMonitorByJs(callback)
    val service = service()
    // Clears whatever registration and connection reported, so only the notifications below are
    // counted.
    events.clear()
    // Of the five drops below, only the two group summaries are expected to raise summaryFiltered,
    // which gives before + 2.
    val before = getNotifyMonitorStatusByJs().summaryFiltered.toInt()
    service.onNotificationPosted(sbn("com.example.game", "t", "x"))
    service.onNotificationPosted(sbn("com.tencent.mm", "t", "x") { it.setOngoing(true) })
    service.onNotificationPosted(sbn(app.packageName, "t", "x"))
    service.onNotificationPosted(sbn("com.tencent.mm", "微信", "[3]条新消息") { it.setGroup("g").setGroupSummary(true) })
    service.onNotificationPosted(sbn("com.tencent.mm", "微信", "2 New Messages") { it.setGroup("g").setGroupSummary(true) })
    assertTrue(events.isEmpty())
    assertEquals(before + 2, getNotifyMonitorStatusByJs().summaryFiltered.toInt())
    // A summary with other text is still expected as msg, and an unlisted package with a null
    // title as sms, so summaries are filtered by their text.
    service.onNotificationPosted(sbn("com.tencent.mm", "微信", "[2]条") { it.setGroup("g").setGroupSummary(true) })
    service.onNotificationPosted(sbn("com.acme.messaging", null, "验证码"))
    assertEquals(listOf("msg", "sms"), events.map { it.kind })
    setLogEnabledByJs(false)
  }

  @Test
  fun phoneTextAndNumberVariants() {
    // Expected to accept a bracketed landline and a number with a fullwidth plus and Unicode
    // hyphens, and to reject a name or four digits.
    assertTrue(isPhoneLikeText("(010) 1234-5678"))
    assertTrue(isPhoneLikeText("＋86 138‐0013‐8000"))
    assertFalse(isPhoneLikeText("张三"))
    assertFalse(isPhoneLikeText("1234"))
    // Without READ_CONTACTS, the lookup is expected to return null rather than throw.
    assertNull(queryContactName(app, "+8613800138000"))
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    assertEquals("张三", queryContactName(app, "+8613800138000"))
    assertEquals("张三", queryContactName(app, "0086 13800138000"))
    assertNull(queryContactName(app, "+8513800138000"))
    // Both calls use the same number with different titles, and they get null and the name, so the
    // title also decides the result.
    assertNull(queryCallNotificationName(app, "李四", "13800138000"))
    assertEquals("张三", queryCallNotificationName(app, "来电", "13800138000"))
  }

  @Test
  fun pollingBuffersAtMost64AndDrainsJson() {
    // 70 posts go into a buffer of 64, so the oldest 6 are expected to be gone and the drain
    // starts at t7.
    startPollingMonitorByJs(false)
    val service = service()
    for (i in 1..70) service.onNotificationPosted(sbn("com.tencent.mm", "t" + i, "x"))
    // This value is read after posting but before draining, so forwarded is expected to grow by 64
    // only at the drain.
    val before = getNotifyMonitorStatusByJs().forwarded.toInt()
    val drained = JSONArray(drainMonitorEventsByJs())
    assertEquals(64, drained.length())
    assertEquals("t7", drained.getJSONObject(0).getString("title"))
    val last = drained.getJSONObject(63)
    assertEquals(listOf("msg", "com.tencent.mm", "x", 1700000000000L), listOf(last.get("kind"), last.get("pkg"), last.get("content"), last.getLong("postTime")))
    assertTrue(last.isNull("state"))
    assertEquals(before + 64, getNotifyMonitorStatusByJs().forwarded.toInt())
    assertEquals("[]", drainMonitorEventsByJs())
  }

  @Test
  fun statusCountsAndRebindIsLimited() {
    val status = getNotifyMonitorStatusByJs()
    startMonitorByJs(UTSCallback { throw IllegalStateException("js") })
    service().onNotificationPosted(sbn("com.tencent.mm", "a", "b"))
    val after = getNotifyMonitorStatusByJs()
    assertEquals(status.received.toInt() + 1, after.received.toInt())
    // One notification but two callback errors: the throwing callback also fails on the event from
    // onListenerConnected.
    assertEquals(status.callbackErrors.toInt() + 2, after.callbackErrors.toInt())
    assertTrue(after.listenerConnected && after.callbackRegistered)
    listenerConnected = false
    // Expected to be false while this listener is missing from enabled_notification_listeners.
    assertFalse(restoreNotificationListenerByJs())
    // Another component comes first, before a colon, so this listener has to be found anywhere in
    // the list.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "a/b:" + listener)
    val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
    assertTrue(restoreNotificationListenerByJs())
    // An immediate second restore is refused; moving the last rebind just over 30 s back allows
    // one again, so two rebinds are requested in all.
    assertFalse(restoreNotificationListenerByJs())
    lastListenerRebindAt = Date.now() - 30001
    assertTrue(restoreNotificationListenerByJs())
    assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount())
    stopMonitorByJs()
    lastListenerRebindAt = 0
    // Once monitoring has stopped, restore returns false even with the throttle cleared.
    assertFalse(restoreNotificationListenerByJs())
  }

  /**
   * With no activity yet, the answer is unavailable. With an activity but no grants, it is denied,
   * and the permission request gives false. After the grants and resumeMonitorByJs, it is granted
   * and the telephony listener is registered.
   */
  @Test
  fun callPermissionsAnswerFromGrants() {
    val answers = ArrayList<Any?>()
    val answer = UTSCallback { args -> answers.add(args[0]) }
    requestWatchCallAuthorizationByJs(answer)
    Robolectric.buildActivity(UniMainActivity::class.java).setup()
    requestWatchCallAuthorizationByJs(answer)
    requestWatchCallPermissionsByJs(UTSCallback { args -> answers.add(args[0]) })
    assertFalse(hasWatchCallPermissionsByJs() || hasNotifyPermissionsByJs())
    grantCallPermissions()
    resumeMonitorByJs(callback)
    requestWatchCallAuthorizationByJs(answer)
    assertEquals(listOf<Any?>("unavailable", "denied", false, "granted"), answers)
    assertTrue(hasWatchCallPermissionsByJs() && hasNotifyPermissionsByJs() && telephonyRegistered)
    openWatchPermissionSettingsByJs()
    val page = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.action)
    assertEquals("package:com.meldarix.sq", page.dataString)
  }

  /**
   * Before POST_NOTIFICATIONS is granted, the answers are denied, denied and false; after it, the
   * request answers granted and the status is authorized.
   */
  @Test
  fun notificationPermissionAndListenerAccess() {
    val activity = Robolectric.buildActivity(UniMainActivity::class.java).setup().get()
    val answers = ArrayList<Any?>()
    getSystemNotificationStatusByJs(UTSCallback { args -> answers.add(args[0]) })
    requestWatchNotificationAuthorizationByJs(UTSCallback { args -> answers.add(args[0]) })
    requestWatchNotificationPermissionByJs(UTSCallback { args -> answers.add(args[0]) })
    assertFalse(hasSystemNotificationPermissionByJs())
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    requestWatchNotificationAuthorizationByJs(UTSCallback { args -> answers.add(args[0]) })
    getSystemNotificationStatusByJs(UTSCallback { args -> answers.add(args[0]) })
    assertEquals(listOf<Any?>("denied", "denied", false, "granted", "authorized"), answers)
    requestSystemNotificationPermissionByJs()
    // With the permission already granted, no permission page is expected to open.
    assertNull(shadowOf(activity).nextStartedActivity)
    openAppNotificationSettingsByJs()
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    assertFalse(hasNotificationListenerPermissionByJs())
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
    assertTrue(hasNotificationListenerPermissionByJs())
    openNotificationListenerSettingsByJs()
    val page = shadowOf(activity).nextStartedActivity
    assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", page.action)
    assertEquals(listener, page.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
  }

  /**
   * Adds a MAIN/LAUNCHER activity to the shadow package manager so that launcher queries find the
   * package.
   */
  private fun installLauncherApp(pkg: String) {
    val pm = shadowOf(app.packageManager)
    val component = ComponentName(pkg, pkg + ".Main")
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  @Test
  fun installedAppsListLauncherAppsWithIcons() {
    installLauncherApp("com.tencent.mm")
    installLauncherApp("com.example.game")
    assertTrue(canQueryInstalledAppsByJs())
    val apps = getInstalledAppsByJs()
    assertEquals(setOf("com.tencent.mm", "com.example.game"), apps.map { it.pkg }.toSet())
    // The icon is a file path; the decoded bitmap is expected to be 96 by 96.
    val icon = BitmapFactory.decodeFile(apps[0].icon)
    assertEquals(listOf(96, 96), listOf(icon.width, icon.height))
    val answers = ArrayList<UTSArray<*>>()
    getNotificationAppsByJs(_uA("com.tencent.mm"), UTSCallback { args -> answers.add(args[0] as UTSArray<*>) })
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
    getNotificationAppsByJs(_uA("com.tencent.mm"), UTSCallback { args -> answers.add(args[0] as UTSArray<*>) })
    // The answers come asynchronously. Idling the main looper every 10 ms, for at most 5 s, lets
    // any work posted there run until both answers arrive.
    val end = System.currentTimeMillis() + 5000
    while (answers.size < 2 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    // Before the listener is enabled, the answer is empty; after that, only the requested package
    // comes back.
    assertEquals(0, answers[0].size)
    assertEquals(listOf("com.tencent.mm"), answers[1].map { (it as SqInstalledApp).pkg })
  }

  @Test
  fun pairingStateFollowsTheBond() {
    val address = "00:11:22:33:44:55"
    assertEquals("unknown", getWatchPairingStateByJs("watch"))
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(false)
    assertEquals("error", requestWatchPairingByJs(address))
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
    // Makes the shadow device's createBond succeed. An unbonded device then answers started, a
    // bonding one bonding, and a bonded one bonded.
    shadowOf(device).setCreatedBond(true)
    assertEquals("none", getWatchPairingStateByJs(address))
    assertEquals("started", requestWatchPairingByJs(address))
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
    assertEquals("bonding", requestWatchPairingByJs(address))
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
    assertEquals("bonded", getWatchPairingStateByJs(address))
  }
}
