/*
 * Drives the 我的 screens, proposal approval, the update offer and the splash launcher in the
 * running app against the stub server, checking both what the screen shows and what the server
 * holds. Two StubServer extensions play a desktop. desktop signs in as a second device and can
 * POST on its behalf, and fileProposal uses it to create a book and file a proposal whose id a
 * test later approves. Most tests sign in through open and then tap a tile of 我的. Others use
 * Robolectric shadows to answer a picker intent, pick up started activities or call the splash
 * page's JavaScript bridge.
 */
package com.melvania.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.melvania.stub.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The desktop's side, through the server's own API: sign in as another device, then POST. */
internal fun StubServer.desktop(path: String? = null, body: JSONObject = JSONObject()): JSONObject {
    // Each call builds its own OkHttpClient and sends the JSON body. It adds a bearer header only
    // when a token is given and returns the response's data object; a response without a body
    // throws.
    fun post(p: String, b: JSONObject, token: String?) = OkHttpClient().newCall(Request.Builder().url(base + p)
        .post(b.toString().toRequestBody("application/json".toMediaType()))
        .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
    val device = JSONObject().put("deviceId", "win-1").put("name", "书房电脑").put("platform", "windows")
    val login = post("/api/v1/auth/login", JSONObject().put("account", EMAIL).put("password", PASSWORD).put("device", device), null)
    // With no path it returns the login data itself, whose accessToken callers read. Otherwise it
    // posts body to path under the token it just received.
    return if (path == null) login else post(path, body, login.getString("accessToken"))
}

/** The desktop files a proposal that rewrites the first line of a chapter of a new book. */
internal fun StubServer.fileProposal(): String {
    // Looks up the desktop's account from its token, so the workspace is created under the account
    // the desktop signed in as.
    val me = auth.accountFor("Bearer " + desktop().getString("accessToken"))!!
    val node = nodes.writeText(workspaces.create(me, "长夜").id, "正文/第001章.md", "天黑了。\n他走了。")
    // This call signs the desktop in a second time. The proposal rewrites only the first of the
    // chapter's two lines.
    return desktop("/api/v1/private/proposals", JSONObject().put("nodeId", node.id).put("summary", "润色开头").put("newText", "夜色降临。\n他走了。"))
        .getString("proposalId")
}

class AccountTest : AppTest() {
    /** Signs in, opens 我的 and the tile [tile]. */
    private fun open(tile: String) {
        login()
        waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        waitForText(tile)
        compose.onNodeWithText(tile).performClick()
    }

    @Test fun themeIsAppliedAndKeptAfterRestart() {
        open("设置")
        waitForText("深色")
        compose.onNodeWithText("深色").performClick()
        compose.waitUntil { MelvaNiaTheme.isDark }
        // Resetting the in-memory theme to light before the restart means the dark theme seen
        // afterwards has to be read back from what was stored.
        MelvaNiaTheme.init("light", false)
        restart()
        compose.waitUntil { MelvaNiaTheme.themeMode == "dark" && MelvaNiaTheme.isDark }
    }

    @Test fun wallpaperImageIsSetAndCleared() {
        val png = File(compose.activity.cacheDir, "pick.png")
        // An 8×8 PNG in the cache dir is the file handed back as the picker's result below.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        open("设置")
        waitForText("选择图片")
        compose.onNodeWithText("选择图片").performScrollTo().performClick()
        val shadow = shadowOf(compose.activity)
        // Robolectric records the picker request instead of running it. The test checks that it
        // asks for content and then answers it with the PNG's file Uri.
        val asked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.waitUntil(30_000) { MelvaNiaTheme.wallpaperImage != null }
        // The chosen image is kept in filesDir as wallpaper-image, and 移除图片 both clears the
        // in-memory image and deletes that file.
        assertTrue(File(compose.activity.filesDir, "wallpaper-image").exists())
        compose.onNodeWithText("移除图片").performScrollTo().performClick()
        assertNull(MelvaNiaTheme.wallpaperImage)
        assertFalse(File(compose.activity.filesDir, "wallpaper-image").exists())
    }

    @Test fun clearingTheCacheEmptiesIt() {
        val junk = File(compose.activity.cacheDir, "old.bin").apply { writeBytes(ByteArray(4096)) }
        open("设置")
        // The 4096-byte file shows as 4.0 KB (4096 / 1024).
        waitForText("缓存占用 4.0 KB")
        compose.onNodeWithText("清除缓存").performScrollTo().performClick()
        waitForText("缓存占用 0 B")
        assertFalse(junk.exists())
    }

    @Test fun anotherDeviceIsRevokedAfterConfirming() {
        // Signs in as 书房电脑 so the device list has a second entry to remove.
        server.desktop()
        open("设备")
        waitForText("书房电脑")
        compose.onNodeWithText("移除").performClick()
        waitForText("将退出登录")
        // The list row's button and the dialog's confirm share the label 移除; only the one inside
        // the dialog confirms.
        compose.onNode(hasText("移除") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("书房电脑").fetchSemanticsNodes().isEmpty() }
        val me = server.auth.accountFor("Bearer ${Api.accessToken}")!!
        // After removal, the account's device list holds only this phone's own device id.
        assertEquals(listOf(Api.currentDeviceId()), server.auth.devices(me).map { it.getString("id") })
    }

    @Test fun aLicenceCodeIsRefused() {
        open("订阅")
        waitForText("免费版")
        compose.onNodeWithText("序列号").performTextInput("abcd-1234")
        compose.onNodeWithText("兑换").performScrollTo().performClick()
        waitForText("序列号无效或已被使用")
        assertTrue(server.requests.any { it.path == "/api/v1/licenses/redeem" })
        // The plan still reads 免费版 after the code is refused.
        compose.onNodeWithText("免费版").assertExists()
    }

    @Test fun aProposalIsApprovedWithASignedDecision() {
        val id = server.fileProposal()
        open("功能中心")
        waitForText("1 个修改提案待审批")
        compose.onNodeWithText("审批").performClick()
        waitForText("润色开头")
        // Approval needs the diff viewed first; AccountRulesTest shows the server refusing with
        // DIFF_NOT_VIEWED otherwise.
        compose.onNodeWithText("查看差异").performClick()
        waitForText("+夜色降临。")
        compose.onNodeWithText("批准").performClick()
        waitForText("已批准")
        assertEquals("approved", Api.proposal(id).getString("state"))
        // The server's chapter now starts with the proposal's new first line, and the second line
        // is unchanged.
        assertEquals("夜色降临。\n他走了。", server.nodes.find(Api.proposal(id).getString("workspaceId"), "正文/第001章.md")!!.text)
        // The approval flow reaches /api/v1/devices/me/key along the way.
        assertTrue(server.requests.any { it.path == "/api/v1/devices/me/key" })
    }

    @Test fun anOfferedUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        // Publishing build 39 makes the app show the offer without any tap to check for updates.
        server.account.publishRelease("0.5.0", 39, File("target/resources.ap_").readBytes())
        waitForText("发现新版本 0.5.0")
        compose.onNodeWithText("立即更新").performClick()
        val app = shadowOf(compose.activity.application)
        // The download sets its phase off the main thread: hand those writes to the composition.
        compose.waitUntil(30_000) { Snapshot.sendApplyNotifications(); app.peekNextStartedActivity()?.action == Intent.ACTION_INSTALL_PACKAGE }
        // The install intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
    }

    @Test fun theLauncherShowsTheSplashThenTheApp() {
        val ctx = compose.activity.applicationContext
        ActivityScenario.launch<Activity>(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!).use { scenario ->
            scenario.onActivity { splash ->
                val web = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
                // The splash's content view holds a WebView as its first child, loaded from the
                // bundled asset, and the page calls host.onFinished().
                assertEquals("file:///android_asset/splash/index.html", shadowOf(web).lastLoadedUrl)
                assertTrue(splash.assets.open("splash/index.html").reader().readText().contains("host.onFinished()"))
                // What the page does when its animation ends.
                val host = shadowOf(web).getJavascriptInterface("DSHSplashHost")
                // The bridge comes back as a plain object, so skin and onFinished are called by
                // reflection. skin reports default.
                assertEquals("default", host.javaClass.getMethod("skin").invoke(host))
                host.javaClass.getMethod("onFinished").invoke(host)
                // Runs the main looper one second ahead so the switch that onFinished starts can
                // take place.
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
                val next = shadowOf(splash).nextStartedActivity
                assertEquals(MainActivity::class.java.name, next.component?.className)
                // MainActivity is told the intro has already played, and the splash activity
                // finishes.
                assertTrue(next.getBooleanExtra(EXTRA_INTRO_PLAYED, false))
                assertTrue(splash.isFinishing)
            }
        }
    }
}
