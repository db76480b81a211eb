/*
 * Robolectric tests that drive MainActivity and its bridge through PosHost. They cover launch and
 * page load, boot broadcasts, local state merging, API base forms, window and process calls, and
 * the update path. Each test passes a bridge method name and a JSON-array argument string to call,
 * then checks the payload, the ok flag or the parsed JSON. Scripts run in the WebView are
 * collected in Sinks.scripts. Broadcasts and posted work only take effect after idle(), and
 * results from worker threads are polled with waitFor.
 */
package com.belmefen.pos

import android.content.Intent
import android.os.Looper
import android.os.Process
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.PosHost
import stubs.Sinks
import java.time.Duration

/** 启动、开机自启、本地状态、窗口、应用更新 */
class AppJobsTest : PosHost() {
    /**
     * getNextStartedActivity removes the entry it returns, so each check sees only a start that
     * has not been read yet.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun launcherOpensPosPageWithBridge() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(MainActivity::class.java.name, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.component!!.className)
        assertEquals("$base/pos/app/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // Pulls the number written under the key zhy.nativeH out of the injected scripts; it must
        // equal bridge.screenH().
        val h = Regex("""'zhy\.nativeH','(\d+)'""").find(Sinks.scripts.joinToString())!!.groupValues[1]
        assertEquals(bridge.screenH().toString(), h)
        assertTrue(bridge.screenH() > 0)
    }

    @Test
    fun bootActionsStartAppUnlessTurnedOff() {
        assertEquals("true", call("pos:getAutoLaunch").payload)
        // Each listed action must start MainActivity, while the time tick below must start
        // nothing.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, "com.sunmi.scanner.ACTION_START")) {
            act.sendBroadcast(Intent(action)); idle()
            assertEquals(action, MainActivity::class.java.name, app.nextStartedActivity?.component?.className)
        }
        act.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)); idle()
        assertNull(app.nextStartedActivity)
        // Once auto-launch is off, even boot-completed starts nothing.
        call("pos:setAutoLaunch", "[false]")
        assertEquals("false", call("pos:getAutoLaunch").payload)
        act.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun localStateAndSettings() {
        // A null value deletes a key and a nested object replaces the old one instead of merging:
        // a disappears and b ends as {"y":2}, not {"x":1,"y":2}; settings behave the same and keep
        // only k.
        call("pos:setState", """[{"a":1,"b":{"x":1}}]""")
        call("pos:setState", """[{"a":null,"b":{"y":2}}]""")
        call("pos:setSettings", """[{"k":"v","drop":1}]""")
        call("pos:setSettings", """[{"drop":null}]""")
        val st = call("pos:getState").obj()
        assertFalse(st.has("a"))
        assertEquals("""{"y":2}""", st.getJSONObject("b").toString())
        assertEquals("""{"k":"v"}""", st.getJSONObject("settings").toString())
        assertEquals("1.0.90", st.getString("version"))
        // The device id is ZH followed by 20 uppercase hex digits.
        assertTrue(st.getString("deviceId").matches(Regex("ZH[0-9A-F]{20}")))
        assertFalse(st.getBoolean("bound"))
        assertEquals("""{"k":"v"}""", call("pos:getSettings").payload)
        assertEquals("1.0.90", call("pos:getVersion").payload)
        assertTrue(call("pos:hwFingerprint").obj().getString("hwFp").startsWith("A"))
        assertEquals("[]", call("pos:localOrders").payload)
        call("hw:printTest")
        assertEquals("小票", call("pos:printJobs").arr().getJSONObject(0).getString("type"))
    }

    @Test
    fun apiBaseOfEveryFormReachesTheCloud() {
        // A page URL, a trailing slash, a bare base with a slash and an api path must all be
        // reduced to a base from which checkUpdate still reaches the server.
        for (form in listOf("$base/pos/app/index.php", "$base/pos/app/index.html/", "$base/", "$base/api/pos")) {
            call("pos:setApiBase", JSONArray().put(form).toString())
            assertTrue(form, call("pos:checkUpdate").ok)
        }
    }

    @Test
    fun windowCalls() {
        assertEquals("true", call("pos:winMin").payload)
        assertEquals("true", call("pos:windowControl", """["min"]""").payload)
        assertEquals("true", call("pos:log", """["hello"]""").payload)
        call("pos:openExternal", """["https://example.com/help"]""")
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals("https://example.com/help", view.dataString)
        bridge.toast("已保存"); idle()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        bridge.hideKeyboard(); idle()
        assertFalse(act.isFinishing)
        // exit finishes the activity at once but kills the process only later: not right after
        // idle, but within a further 400 ms of main-looper time.
        bridge.exit(); idle()
        assertTrue(act.isFinishing)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun updateIsCheckedDownloadedAndHandedToInstaller() {
        val u = call("pos:checkUpdate").obj()
        assertTrue(u.getBoolean("has_update")); assertEquals("1.0.91", u.getString("version"))
        // An empty URL is refused with a message and nothing is downloaded.
        assertEquals("更新地址为空", call("pos:downloadUpdate", """[""]""").payload)
        assertTrue(call("pos:downloadUpdate", JSONArray().put(u.getString("url")).toString()).ok)
        // downloadApk reports from its own thread, so the test polls for the emitted script.
        val emit = waitFor { Sinks.scripts.firstOrNull { it.contains("__posBridgeEmit('appUpdate'") } }
        // The JSON sits inside a script string, so its quotes appear escaped.
        assertTrue(emit, emit.contains("""\"ok\":true"""))
        assertEquals(1, act.packageManager.packageInstaller.allSessions.size)
        // The second appUpdate script belongs to this missing file and must carry ok:false.
        call("pos:downloadUpdate", """["$base/download/none.apk"]""")
        val failed = waitFor { Sinks.scripts.filter { it.contains("appUpdate") }.getOrNull(1) }
        assertTrue(failed, failed.contains("""\"ok\":false"""))
    }
}
