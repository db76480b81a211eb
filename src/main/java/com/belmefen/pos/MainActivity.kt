/*
 * Hosts the cashier web page in a full-screen WebView and gives its scripts a PosBridge named
 * posBridge, passing page-finished events on to that bridge. downloadApk streams an APK over HTTP
 * into a PackageInstaller session on a worker thread. It commits the session with a broadcast
 * PendingIntent and reports the result to the page through bridge.emit. installReceiver catches
 * that broadcast and opens the system confirmation screen when the installer needs the user.
 * onCreate must run before downloadApk, since it assigns bridge and registers the receiver that
 * onDestroy unregisters.
 */
package com.belmefen.pos

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 收银台主界面：整屏 WebView 加载云端收银页（<云端地址>/pos/app/index.html），
 * 页面通过 posBridge（PosBridge）调用本机能力。
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Used both in the receiver's IntentFilter and in the PendingIntent given to
         * session.commit, so install status only arrives while the two match.
         */
        private const val ACTION_INSTALL_STATUS = "com.belmefen.pos.INSTALL_STATUS"
    }

    /**
     * Both are assigned in onCreate; touching either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var bridge: PosBridge

    /** 系统安装器回传状态：需要用户确认时弹出安装确认页 */
    private val installReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Every other status, including success, failure and a missing extra (read as -1), is
            // ignored here; the page only hears the download result emitted by downloadApk.
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
            // The typed getParcelableExtra overload exists only from API 33, so the untyped one is
            // used on every version; a missing confirmation intent ends the handler.
            @Suppress("DEPRECATION")
            val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true   // onPageFinished 要写 localStorage
        // The handler is bound to the main looper because JavaScript interface methods are invoked
        // on a WebView background thread, while WebView calls belong on the main thread.
        bridge = PosBridge(this, webView, Handler(Looper.getMainLooper()))
        // posBridge is the global name the page script calls, so it must not change without
        // changing the page.
        webView.addJavascriptInterface(bridge, "posBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) { bridge.onPageFinished(url) }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // From API 33 a runtime receiver must declare whether it is exported; the PendingIntent
        // broadcast is sent under this app's identity, so a non-exported receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(installReceiver, filter)
        // The URL is the stored API base plus a fixed path, e.g. <base>/pos/app/index.html.
        webView.loadUrl(ApiClient(Store(this)).base() + "/pos/app/index.html")
    }

    /** 下载新版 APK 并交给系统安装器；结果用 emit("appUpdate", {ok,msg}) 告诉页面 */
    fun downloadApk(url: String) {
        // Network and installer I/O run on a new thread for each call, so overlapping calls each
        // create their own session.
        Thread {
            // The try expression yields the JSON to emit, so success and any Exception both end in
            // exactly one emit.
            val res = try {
                val installer = packageManager.packageInstaller
                // The session id is reused below as the PendingIntent request code, so each
                // session gets its own PendingIntent.
                val sid = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(sid).use { session ->
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 60000
                    try {
                        // Any status outside 2xx becomes an exception; a 404 reaches the page as
                        // 更新失败：下载失败（HTTP 404）.
                        if (conn.responseCode !in 200..299) throw Exception("下载失败（HTTP ${conn.responseCode}）")
                        // A length of -1 means the size is unknown, so the whole response is
                        // copied; fsync flushes the bytes before the stream closes.
                        session.openWrite("update.apk", 0, -1).use { out ->
                            conn.inputStream.use { it.copyTo(out) }
                            session.fsync(out)
                        }
                    } finally { conn.disconnect() }
                    // From API 31 a PendingIntent must declare its mutability; it is mutable so
                    // the installer can add extras such as EXTRA_STATUS and EXTRA_INTENT.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val pi = PendingIntent.getBroadcast(this, sid,
                        Intent(ACTION_INSTALL_STATUS).setPackage(packageName), flags)
                    // commit returns at once and the outcome later reaches installReceiver, so
                    // ok:true below only means the APK was written and handed over.
                    session.commit(pi.intentSender)
                }
                JSONObject().put("ok", true).put("msg", "新版本已下载，正在安装")
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("msg", "更新失败：${e.message}")
            }
            bridge.emit("appUpdate", res)
        }.start()
    }

    /** 蓝牙权限：API 31 以下安装即授予，31 起看 BLUETOOTH_CONNECT */
    fun btPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** 请求蓝牙连接 / 扫描权限（API 31+） */
    fun ensureBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 1 has no handler here, because this class does not override
            // onRequestPermissionsResult; the result can only be read later through
            // btPermissionGranted.
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 1)
        }
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate; an install status sent after this point no
        // longer reaches this activity.
        unregisterReceiver(installReceiver)
        super.onDestroy()
    }
}
