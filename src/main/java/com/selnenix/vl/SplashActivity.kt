/*
 * Shows the splash screen with the app version, then opens MainActivity after five seconds and
 * finishes itself. The delayed start is posted in onStart and withdrawn in onStop, so leaving the
 * screen cancels it and returning restarts the full wait.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.home.HomeTheme

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private val launchMain = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "1.0" when the version name is null or the package lookup throws.
        val versionName = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) {
            "1.0"
        }
        setContent {
            HomeTheme {
                SplashContent(versionName)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(launchMain, SPLASH_DELAY_MS)
    }

    override fun onStop() {
        handler.removeCallbacks(launchMain)
        super.onStop()
    }

    companion object {
        private const val SPLASH_DELAY_MS = 5_000L
    }
}
