// Stand-in for the uni-app runtime's launcher entry: opens the main uni activity and finishes.
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class PandoraEntry : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		startActivity(Intent(this, UniMainActivity::class.java))
		finish()
	}
}
