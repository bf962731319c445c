package com.melvania.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the stand-in server, opens the launcher activity that the
 * manifest names, and leaves a picture of its first screen in target/start-screen.png.
 * Its name keeps it out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ServerRule()).around(compose)

    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1500)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("melvania.shots") ?: "target", "start-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("First screen of ${activity.javaClass.simpleName}: $out")
            }
        }
    }
}
