/*
 * Wraps the restoreVolume call in a Runnable so it can be handed to anything that runs Runnables.
 */
package uts.sdk.modules.sqVoiceWake

/**
 * 恢复音量的 Runnable
 */
open class VolRestoreRunner: Runnable {
	override fun run() {
		restoreVolume()
	}
}
