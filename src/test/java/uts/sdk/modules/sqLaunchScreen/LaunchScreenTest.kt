package uts.sdk.modules.sqLaunchScreen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.meldarix.launch.NativeLaunch

import io.dcloud.PandoraEntry
import io.dcloud.UniMainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchScreenTest {
  private val start = Color.rgb(0xf4, 0xee, 0xe0)

  @Before
  fun freshProcess() {
    // NativeLaunch keeps its state in statics, which outlive a test in the same sandbox; a new
    // process starts with them cleared, and the host application installs the hook again.
    for (name in listOf("installed", "finished", "firstDraw", "overlay")) {
      val field = NativeLaunch::class.java.getDeclaredField(name)
      field.isAccessible = true
      field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else if (field.type == Long::class.javaPrimitiveType) 0L else null)
    }
    NativeLaunch.install(RuntimeEnvironment.getApplication())
  }

  /** PandoraEntry starts as the launcher does, then the main activity it opens. */
  private fun launch(): ActivityController<UniMainActivity> {
    val entry = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()
    assertNull(overlayOf(entry.window.decorView as ViewGroup))
    return Robolectric.buildActivity(UniMainActivity::class.java, shadowOf(entry).nextStartedActivity).setup()
  }

  private fun overlayOf(decor: ViewGroup): ViewGroup? =
    (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it.javaClass.name.endsWith("LaunchView") } as ViewGroup?

  /** The device's renderer draws a frame of the overlay. */
  private fun drawFrame(view: View) = view.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))

  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun overlayCoversMainActivityWithLogoAndColours() {
    val main = launch().get()
    val overlay = overlayOf(main.window.decorView as ViewGroup)!!
    val logo = overlay.getChildAt(0) as ImageView
    assertNotNull((logo.drawable as BitmapDrawable).bitmap)
    assertEquals(start, (overlay.background as ColorDrawable).color)
    assertEquals(start, (main.window.decorView.background as ColorDrawable).color)
    assertEquals(start, main.window.statusBarColor)
    assertEquals(start, main.window.navigationBarColor)
    val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
    assertTrue(overlay.dispatchTouchEvent(touch))
  }

  @Test
  fun stateFollowsFirstFrame() {
    assertTrue(isPendingByJs())
    val main = launch().get()
    assertFalse(isActiveByJs())
    assertEquals(0L, elapsedMsByJs())
    drawFrame(overlayOf(main.window.decorView as ViewGroup)!!)
    assertTrue(isActiveByJs())
    idle(500)
    assertTrue(elapsedMsByJs().toLong() >= 500)
  }

  @Test
  fun phaseTwoFadesAndFinishRestoresWindow() {
    val main = launch().get()
    val decor = main.window.decorView as ViewGroup
    val overlay = overlayOf(decor)!!
    drawFrame(overlay)
    setPhaseByJs(2)
    idle(400)
    assertEquals(0f, overlay.alpha, 0.001f)
    assertNotNull(overlay.parent)
    finishByJs()
    assertNull(overlayOf(decor))
    assertFalse(isPendingByJs())
    assertFalse(isActiveByJs())
    assertTrue(main.window.statusBarColor != start)
    assertTrue(decor.background !is ColorDrawable || (decor.background as ColorDrawable).color != start)
  }

  @Test
  fun watchdogCountsOnlyResumedTime() {
    val controller = launch()
    val decor = controller.get().window.decorView as ViewGroup
    controller.pause()
    idle(20000)
    assertTrue(isPendingByJs())
    assertNotNull(overlayOf(decor))
    controller.resume()
    idle(11000)
    assertTrue(isPendingByJs())
    idle(1500)
    assertFalse(isPendingByJs())
    assertNull(overlayOf(decor))
  }
}
