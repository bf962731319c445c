/*
 * Checks a remote release endpoint for a newer Android build, downloads the package into the cache
 * directory, verifies it, then hands it to the system installer. AppUpdate holds observable
 * Compose state (info, phase, progress, errorText) that UpdateDialogHost reads to draw the dialog.
 * Control runs checkAsync, then startDownload, then install: the check fills info, the dialog's
 * button starts the download, and reaching Done triggers install from the host. dismiss and
 * cancelDownload reset the shared state so a later check or download starts clean.
 */
package com.melvania.mobile

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 安卓版版本更新：拉取最新版本信息 { version, buildNo, downloadUrl, sha256, releaseNotes, forceUpdate }，
 * 下载 .apk，本地 SHA-256 校验后调起系统安装器。
 */
object AppUpdate {

    /**
     * Idle means no download is in progress, Downloading has a running job, Done means apkFile is
     * verified and ready, and Failed carries a message in errorText.
     */
    enum class Phase { Idle, Downloading, Done, Failed }

    /**
     * A non-null value is what makes the dialog appear, and it also stops checkAsync from querying
     * again.
     */
    var info by mutableStateOf<UpdateInfo?>(null); private set
    var phase by mutableStateOf(Phase.Idle); private set
    /**
     * Whole percent from 0 to 100; it stays 0 when the server sends no content length.
     */
    var progress by mutableIntStateOf(0); private set
    var errorText by mutableStateOf<String?>(null); private set

    // 把本次检测里"用户点'稍后'忽略了"的构建号记一下，同一个版本不再弹（直到再来更新的版本）。
    private var dismissedBuildNo: Int = 0
    /**
     * Holds only the download job, not the check.
     */
    private var job: Job? = null
    /**
     * Set only after a download passes both checks, so install never sees an unverified file.
     */
    private var apkFile: File? = null
    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so a retry can launch on
     * it again.
     */
    private val dlScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 拉取更新信息。已有结果 / 正在下载的就不再查。 */
    fun checkAsync(scope: CoroutineScope) {
        // The guard only works while info is null, so after dismiss() a new check can run and
        // offer a newer build.
        if (info != null || (job?.isActive == true)) return
        scope.launch {
            // Waits two seconds after the host starts before making the network call.
            delay(2000)
            // Any exception or null result ends the check silently, with no error shown.
            val j = withContext(Dispatchers.IO) { runCatching { Api.latestRelease() }.getOrNull() }
                ?: return@launch
            val bn = j.optInt("buildNo", 0)
            // 37 为当前这一版编译进来的构建号，远端 buildNo 严格大于它才算有新版本
            if (bn <= 37 || bn <= dismissedBuildNo) return@launch
            info = UpdateInfo(
                version = j.optString("version"),
                buildNo = bn,
                url = j.optString("downloadUrl"),
                sha256 = j.optString("sha256"),
                notes = j.optString("releaseNotes"),
                force = j.optBoolean("forceUpdate"),
            )
        }
    }

    /** 用户点"稍后"：本版本不再提示；下一次提示从头开始（没有旧的失败）。 */
    fun dismiss() { dismissedBuildNo = info?.buildNo ?: 0; info = null; phase = Phase.Idle; progress = 0; errorText = null }

    /**
     * Started from the dialog's confirm button, and it also serves as the retry from Failed.
     */
    fun startDownload() {
        val i = info ?: return
        if (phase == Phase.Downloading) return
        // These writes happen on the caller's thread before the IO job starts, so the dialog
        // switches to the progress view at once.
        phase = Phase.Downloading; progress = 0; errorText = null
        job = dlScope.launch {
            try {
                val ctx = Api.appContext ?: run { phase = Phase.Failed; errorText = "应用尚未初始化"; return@launch }
                val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
                val out = File(dir, "BlueQuill-${i.version}-android.apk")
                // Removes leftovers from an earlier attempt so the new bytes are not mixed with
                // old ones.
                if (out.exists()) out.delete()
                val resp = http.newCall(Request.Builder().url(i.url).build()).execute()
                resp.use {
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    val body = it.body ?: throw IOException("服务器返回空内容")
                    // OkHttp returns -1 when the length is unknown, which keeps progress at 0 and
                    // shows the indeterminate bar.
                    val total = body.contentLength()
                    body.byteStream().use { inp ->
                        out.outputStream().use { os ->
                            val buf = ByteArray(64 * 1024); var done = 0L
                            while (true) {
                                // Checking on every 64 KB chunk lets cancelDownload stop the loop
                                // quickly by throwing CancellationException.
                                ensureActive()
                                val n = inp.read(buf); if (n == -1) break
                                os.write(buf, 0, n); done += n
                                // Example: 3,276,800 of 6,553,600 bytes gives 327,680,000 /
                                // 6,553,600 = 50.
                                if (total > 0) progress = ((done * 100L) / total).toInt()
                            }
                            os.flush()
                        }
                    }
                }
                // SHA-256 校验（为空则跳过）。
                val md = MessageDigest.getInstance("SHA-256")
                // The finished file is read again from disk, so the hash covers exactly what will
                // be installed.
                out.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n == -1) break; md.update(b, 0, n) } }
                // Lowercase hex, which is why the expected value is lowercased before comparing.
                val hex = md.digest().joinToString("") { "%02x".format(it) }
                if (i.sha256.isNotBlank() && hex != i.sha256.lowercase()) { out.delete(); throw IOException("安装包校验失败，已删除重新下载试试") }
                // 安装包必须是本应用自身（同包名），签名一致性由系统安装器保证。
                val pkg = ctx.packageManager.getPackageArchiveInfo(out.path, 0)?.packageName
                // An archive that cannot be parsed yields null, which also fails this check and
                // deletes the file.
                if (pkg != ctx.packageName) { out.delete(); throw IOException("安装包无效，已删除重新下载试试") }
                // A cancel that arrives during verification stops here, so phase never becomes
                // Done for a cancelled download.
                ensureActive()
                apkFile = out
                phase = Phase.Done
            } catch (e: CancellationException) {
                // Cancellation returns to Idle with no error text, unlike other failures.
                phase = Phase.Idle
            } catch (e: Exception) {
                // The messages thrown above reach the dialog through errorText.
                errorText = e.message ?: "下载失败"; phase = Phase.Failed
            }
        }
    }

    /**
     * Clears progress so the next start shows an empty bar.
     */
    fun cancelDownload() {
        job?.cancel(); job = null
        apkFile?.delete(); apkFile = null
        phase = Phase.Idle; progress = 0
    }

    /** 调起系统安装器。 */
    fun install() {
        val ctx = Api.appContext ?: return
        val f = apkFile ?: return
        // The authority must match a FileProvider declared under the package name plus
        // ".fileprovider", and that provider must expose the cache update directory.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI. NEW_TASK is
        // needed because the app context is not an activity.
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failed launch is shown as an error snackbar instead of crashing.
        val r = runCatching { ctx.startActivity(intent) }
        r.exceptionOrNull()?.let { Snack.show("无法启动安装：" + it.message, isError = true) }
        // 交给安装器后复位状态
        phase = Phase.Idle; info = null; apkFile = null
    }
}

/** Observes AppUpdate at app start; pops a dialog when a newer build exists. */
@Composable
fun UpdateDialogHost() {
    // The check runs in this composition-bound scope, so leaving composition cancels it; the
    // download runs in AppUpdate's own scope.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Runs once each time the host enters composition.
    LaunchedEffect(Unit) { AppUpdate.checkAsync(scope) }
    // Auto-install once a download has completed.
    LaunchedEffect(AppUpdate.phase) {
        // Keyed on phase, so install runs each time phase changes to Done, not only the first
        // time.
        if (AppUpdate.phase == AppUpdate.Phase.Done) {
            // install() sets phase back to Idle, so this effect runs again but does nothing, and
            // the cleared info hides the dialog.
            AppUpdate.install()
        }
    }
    // No dialog is drawn until checkAsync has found a newer build.
    val info = AppUpdate.info ?: return
    val force = info.force
    // Outside taps and back presses only dismiss when the update isn't forced and phase is Idle.
    AlertDialog(
        onDismissRequest = {
            if (!force && AppUpdate.phase == AppUpdate.Phase.Idle) AppUpdate.dismiss()
        },
        confirmButton = {
            TextButton(
                onClick = { AppUpdate.startDownload() },
                enabled = AppUpdate.phase == AppUpdate.Phase.Idle || AppUpdate.phase == AppUpdate.Phase.Failed,
            ) { Text(if (AppUpdate.phase == AppUpdate.Phase.Failed) "重试" else "立即更新") }
        },
        dismissButton = {
            if (!force && AppUpdate.phase != AppUpdate.Phase.Downloading) {
                // Hidden while downloading, so an in-flight download can't be walked away from
                // through this button.
                TextButton(onClick = { AppUpdate.dismiss() }) { Text("稍后再说") }
            }
        },
        title = { Text("发现新版本 ${info.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                when (AppUpdate.phase) {
                    AppUpdate.Phase.Downloading -> {
                        val p = AppUpdate.progress
                        // A progress of 0 or less shows an indeterminate bar; otherwise p / 100f
                        // maps percent to the bar's 0..1 range, so 45 becomes 0.45.
                        if (p > 0) {
                            androidx.compose.material3.LinearProgressIndicator(
                                progress = { p / 100f },
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            )
                        } else {
                            androidx.compose.material3.LinearProgressIndicator(
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            )
                        }
                        Text(
                            if (p > 0) "正在下载 $p%" else "正在下载…",
                            color = MelvaNiaTheme.textSecondary,
                        )
                    }
                    AppUpdate.Phase.Failed -> {
                        // A null errorText falls back to a generic network message.
                        Text("下载失败：${AppUpdate.errorText ?: "网络异常"}")
                        Text("可以稍后再试，或到官网手动下载。", color = MelvaNiaTheme.textSecondary)
                    }
                    else -> {
                        // The current version shown here is fixed text, shown next to the remote
                        // version.
                        Text("当前版本 0.4.27，可更新到 ${info.version}。")
                        if (info.notes.isNotBlank()) {
                            Text(info.notes, color = MelvaNiaTheme.textSecondary)
                        }
                        Text("下载完成后会自动打开安装程序。", color = MelvaNiaTheme.textSecondary)
                    }
                }
            }
        },
        // A force update can't be dismissed by back press or by tapping outside.
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force,
        ),
    )
}
