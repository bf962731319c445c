/*
 * Shows a full-screen WebView splash page, then opens MainActivity, or just closes in preview
 * mode. Four triggers call proceed(): the page's onFinished through the injected bridge, a
 * render-process crash, the back key, and a 25-second fallback timer. The synchronized done flag
 * lets only the first trigger through. proceed fades the WebView out over 360 ms before go()
 * starts the next screen. onDestroy cancels pending posts and destroys the WebView.
 */
package com.melvania.mobile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 开机动画宿主：全屏 WebView 装载 assets/splash/index.html，向页面暴露皮肤设置。
 *
 * 结束时机：界面调用 onFinished()、渲染进程退出、按返回键，或 [FALLBACK_MS] 兜底计时器到时，
 * 以先到者为准。done 保证进主页只一次。
 */
class SplashMobile : Activity() {

    /**
     * The fallback timer and the bridge callbacks both go through this main-thread handler, so
     * onDestroy can cancel all of them at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    private var done = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        val wv = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // 媒体播放无需用户手势即可开始
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(Host(), "DSHSplashHost")
            webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    proceed() // 渲染进程挂了也别卡在开屏
                    return true
                }
            }
        }
        web = wv
        setContentView(wv)
        wv.loadUrl("file:///android_asset/splash/index.html")
        // 兜底计时：无论界面是否发出结束信号，到时都会结束开屏
        main.postDelayed({ proceed() }, FALLBACK_MS)
    }

    override fun onBackPressed() {
        proceed() // 开机动画里按返回 = 跳过
    }

    // 多条结束路径都会调用这里；@Synchronized 与 done 标志保证只执行一次
    @Synchronized
    private fun proceed() {
        if (done) return
        done = true
        val wv = web
        // If the WebView reference is already cleared, skip the fade and switch screens
        // immediately.
        if (wv == null) { go(); return }
        wv.animate().alpha(0f).setDuration(360).withEndAction { go() }.start()
    }

    private fun go() {
        // The fade's end action can run after the activity has begun finishing; in that case
        // nothing more is started.
        if (isFinishing) return
        // 预览模式只看动画，结束后直接关闭，不进入主页
        if (!intent.getBooleanExtra(EXTRA_SPLASH_PREVIEW, false)) {
            startActivity(Intent(this, MainActivity::class.java)
                .putExtra(EXTRA_INTRO_PLAYED, true)) // 开机动画刚放完，主页别再放动画
        }
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null) // 兜底计时器不泄漏
        web?.destroy(); web = null
        super.onDestroy()
    }

    /** 注入给 index.html 的接口：读取皮肤设置、界面结束信号 */
    private inner class Host {
        /**
         * Falls back to "default" when the preference is absent.
         */
        @JavascriptInterface fun skin(): String =
            getSharedPreferences("melvania", MODE_PRIVATE).getString("splashSkin", "default") ?: "default"
        /**
         * JavascriptInterface methods run off the main thread, so proceed is posted to the main
         * handler rather than called directly.
         */
        @JavascriptInterface fun onFinished() { main.post { proceed() } }
    }

    private companion object {
        const val FALLBACK_MS = 25_000L
    }
}
