package com.meldarix.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.SplashScreenView;

import java.io.InputStream;

/**
 * Paints the launch logo on the native first-frame background while the native
 * lifecycle callbacks race ahead of the JavaScript bridge.
 */
public final class NativeLaunch implements Application.ActivityLifecycleCallbacks {
  /**
   * The overlay, window background and both system bars share this one colour, so the handoff from
   * the system splash shows no colour change.
   */
  private static final String TAG = "SqLaunch";
  private static final int START_COLOR = Color.rgb(0xf4, 0xee, 0xe0);

  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  private static boolean installed;
  private static boolean finished;
  private static long started;
  private static volatile long firstDraw;
  private static volatile LaunchView overlay;

  private static final Runnable watchdog = new Runnable() {
    @Override
    public void run() {
      if (finished) return;
      Log.w(TAG, "startup dismissal timed out; removing native launch view");
      finish();
    }
  };

  public static void install(Application application) {
    if (installed) return;
    installed = true;
    started = SystemClock.elapsedRealtime();
    application.registerActivityLifecycleCallbacks(new NativeLaunch());
    Log.i(TAG, "native startup hook installed before JS");
  }

  public static boolean isActive() {
    return installed && !finished && overlay != null && firstDraw > 0;
  }

  public static boolean isPending() {
    return installed && !finished;
  }

  public static long elapsedMs() {
    return firstDraw > 0 ? SystemClock.elapsedRealtime() - firstDraw : 0;
  }

  public static void phase(final int phase) {
    final LaunchView view = overlay;
    if (view == null) return;
    view.post(new Runnable() {
      @Override
      public void run() {
        if (phase == 2) {
          // Phase 2 only fades the overlay out over 200 ms. It stays attached until finish().
          // Other phase values do nothing.
          view.animate().alpha(0f).setDuration(200).start();
        }
      }
    });
  }

  public static void finish() {
    // Set before detaching so attach() and acceptSystemSplash() refuse new work even while a
    // posted detach is still queued.
    finished = true;
    mainHandler.removeCallbacks(watchdog);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      detach();
    } else {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          detach();
        }
      });
    }
    // May run before a posted detach. It still reports a time because detach keeps firstDraw once
    // finished is set.
    Log.i(TAG, "native startup finished after " + elapsedMs() + "ms");
  }

  private static void detach() {
    LaunchView view = overlay;
    overlay = null;
    // Reset only when the overlay's activity died without finish(). A later overlay then records
    // its own first frame, and isActive() stays false until it does.
    if (!finished) firstDraw = 0;
    if (view != null) {
      view.animate().cancel();
      view.removeSystemSplash();
      view.restoreWindow();
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
    }
  }

  private void attach(Activity activity) {
    // Called from created, started and resumed. This guard makes repeats a no-op, so at most one
    // overlay exists at a time.
    if (!installed || finished || activity.isFinishing() || overlay != null) return;
    // Only DCloud activities host the overlay, except PandoraEntry.
    String name = activity.getClass().getName();
    if (!name.startsWith("io.dcloud.") || name.equals("io.dcloud.PandoraEntry")) return;
    Window window = activity.getWindow();
    View decor = window.getDecorView();
    // The overlay is added straight into the decor, which must therefore be a FrameLayout.
    if (!(decor instanceof FrameLayout)) return;
    LaunchView view = new LaunchView(activity);
    try {
      view.prepareWindow(window);
      ((FrameLayout) decor).addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Published only after addView succeeds. If it throws, finish() runs and attach() will never
      // try again.
      overlay = view;
      // Keeps the API 31 splash types behind the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SystemSplash.connect(activity, view);
      mainHandler.removeCallbacks(watchdog);
      Log.i(TAG, "native animation attached at " +
          (SystemClock.elapsedRealtime() - started) + "ms after install");
    } catch (RuntimeException error) {
      Log.w(TAG, "attach; JS overlay will be used", error);
      finish();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    attach(activity);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    attach(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    attach(activity);
    if (!finished && overlay != null && overlay.getContext() == activity) {
      mainHandler.removeCallbacks(watchdog);
      // Re-armed on every resume of the overlay's activity and cancelled on pause, so the 12 s
      // limit counts only foreground time.
      mainHandler.postDelayed(watchdog, 12000);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (overlay != null && overlay.getContext() == activity) mainHandler.removeCallbacks(watchdog);
  }

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (overlay != null && overlay.getContext() == activity) {
      mainHandler.removeCallbacks(watchdog);
      detach();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  private static final class SystemSplash {
    static void connect(Activity activity, LaunchView view) {
      activity.getSplashScreen().setOnExitAnimationListener(view::acceptSystemSplash);
    }

    static void remove(View view) {
      ((SplashScreenView) view).remove();
    }
  }

  private static final class LaunchView extends FrameLayout {
    private Window window;
    private Drawable previousBackground;
    private int previousStatusColor;
    private int previousNavigationColor;
    private ColorDrawable launchBackground;
    private View systemSplash;

    LaunchView(Context context) {
      super(context);
      float density = getResources().getDisplayMetrics().density;
      setBackgroundColor(START_COLOR);
      setContentDescription("语蜗启动中");

      ImageView logo = new ImageView(context);
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      logo.setImageBitmap(asset(context, "sq-launch/logo.png"));
      // The logo is 132 dp square, e.g. 396 px at density 3. A failed asset load leaves it empty.
      int size = Math.round(132 * density);
      addView(logo, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }

    void prepareWindow(Window targetWindow) {
      window = targetWindow;
      previousBackground = window.getDecorView().getBackground();
      previousStatusColor = window.getStatusBarColor();
      previousNavigationColor = window.getNavigationBarColor();
      launchBackground = new ColorDrawable(START_COLOR);
      window.setBackgroundDrawable(launchBackground);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(START_COLOR);
      window.setNavigationBarColor(START_COLOR);
    }

    void restoreWindow() {
      if (window == null) return;
      // Each value is restored only if it is still ours, so changes made by the app meanwhile are
      // kept.
      if (window.getDecorView().getBackground() == launchBackground)
        window.setBackgroundDrawable(previousBackground);
      if (window.getStatusBarColor() == START_COLOR) window.setStatusBarColor(previousStatusColor);
      if (window.getNavigationBarColor() == START_COLOR)
        window.setNavigationBarColor(previousNavigationColor);
    }

    /** Called by the Android 12 SplashScreen exit callback. */
    void acceptSystemSplash(View view) {
      // Nothing else would remove a splash handed over after finish() or to a replaced overlay, so
      // it is dropped at once.
      if (finished || overlay != this) {
        SystemSplash.remove(view);
        return;
      }
      systemSplash = view;
      // Before the first frame, the fade waits for dispatchDraw so the logo is visible under the
      // splash.
      if (firstDraw > 0) fadeSystemSplash();
    }

    void fadeSystemSplash() {
      View view = systemSplash;
      if (view == null) return;
      view.animate().alpha(0f).setDuration(160).withEndAction(this::removeSystemSplash).start();
    }

    void removeSystemSplash() {
      View view = systemSplash;
      systemSplash = null;
      if (view == null) return;
      view.animate().cancel();
      SystemSplash.remove(view);
    }

    private static Bitmap asset(Context context, String name) {
      try (InputStream input = context.getAssets().open(name)) {
        return BitmapFactory.decodeStream(input);
      } catch (Exception error) {
        Log.w(TAG, "asset " + name, error);
        return null;
      }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      if (firstDraw == 0) {
        firstDraw = SystemClock.elapsedRealtime();
        // Posted to the next animation frame so this frame is on screen before the system splash
        // starts fading.
        postOnAnimation(this::fadeSystemSplash);
        Log.i(TAG, "first animation frame at " +
            (firstDraw - started) + "ms after install");
      }
      super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      // Consumes every touch so the screen underneath cannot be used while the overlay is shown.
      return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return true;
    }
  }
}
