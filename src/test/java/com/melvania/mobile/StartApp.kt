package com.melvania.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the stand-in server, opens the launcher activity that the
 * manifest names (the splash, then the app it starts), and leaves pictures of both in
 * target/start-splash.png and target/start-screen.png.
 * Its name keeps it out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ServerRule()).around(compose)

    /** Draws the activity's window into target/[name]. */
    private fun shoot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("melvania.shots") ?: "target", name)
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen of ${activity.javaClass.simpleName}: $out")
    }

    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // The launcher is the splash; when it ends it starts the app, which the host here doesn't do
        // by itself: the start hands that intent on, as the system would.
        val next = ActivityScenario.launch<Activity>(launch).use { scenario ->
            var started: android.content.Intent? = null
            scenario.onActivity { splash ->
                shoot(splash, "start-splash.png")
                shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS)
                started = shadowOf(splash).nextStartedActivity
            }
            started!!
        }
        ActivityScenario.launch<Activity>(next).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1500)
            compose.waitForIdle()
            scenario.onActivity { shoot(it, "start-screen.png") }
        }
    }
}
