/*
 * A Runnable that runs runCaptureLoop on whichever thread executes it.
 */
package uts.sdk.modules.sqVoiceWake

open class CaptureWorker : Runnable {
  override fun run() {
    runCaptureLoop()
  }
}
