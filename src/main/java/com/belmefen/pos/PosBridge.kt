/*
 * Connects a WebView front end to native point-of-sale services. The page calls `call` with an id,
 * a method name and a JSON argument array. The work runs on one background thread, and the result
 * goes back through the main-thread handler to window.__posBridgeSettle with the same id. dispatch
 * sends each name to a server request through ApiClient, to saved state and settings in Store, or
 * to the printer, drawer and customer display helpers; some names return fixed stub results.
 * Because the pool has one thread, calls run one at a time in the order they were sent, so a slow
 * request holds up every later call.
 */
package com.belmefen.pos

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Base64
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.belmefen.pos.hw.CashDrawer
import com.belmefen.pos.hw.CustomerDisplay
import com.belmefen.pos.hw.PrinterManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * WebView 的 JS 桥。
 *
 * JS 调用：call(id, method, argsJson) → 后台线程分发 → evaluateJavascript 回传 window.__posBridgeSettle(id, ok, payload)
 * Android 推送事件：window.__posBridgeEmit(eventName, payloadJson)
 */
class PosBridge(
    private val act: MainActivity,
    private val webView: WebView,
    private val handler: Handler
) {
    /**
     * The same Store instance goes to ApiClient and to every hardware helper, so what dispatch
     * writes into it is what they are built with.
     */
    private val store = Store(act)
    private val api = ApiClient(store)
    private val printer = PrinterManager(act, store)
    private val drawer = CashDrawer(act, printer, store)
    private val display = CustomerDisplay(act, store, printer)
    /**
     * With a single worker thread, dispatch never runs twice at once, and the network calls it
     * blocks on stay off the main thread.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()

    // 安卓端不支持刷脸机直连：这些方法一律返回 {ok:false, unsupported:true} 和提示文字
    private val faceUnsupportedMethods = setOf(
        "pos:faceDeviceConfig","pos:faceDeviceInfo","pos:faceVerify","pos:faceEnrollFace","pos:faceEnrollCard",
        "pos:faceEnrollFinger","pos:faceEnrollReport","pos:faceEnsureDeviceUser","pos:faceDeleteDeviceUser","pos:faceSyncFromDevice",
        "pos:faceStartFingerEnroll","pos:facePollFinger","pos:faceDeviceScreen","pos:faceDeviceEnrollOpen","pos:faceDeviceEnrollAdvance","pos:faceDeviceEnrollFinish",
        "pos:faceDeviceEnrollAbort","pos:faceDevicePage","pos:faceDeviceBack","pos:faceRecoverUser","pos:faceLockUser","pos:faceExpState",
        "pos:faceSyncPassword","pos:faceFixLogConfig","pos:faceClearLogs","pos:facePassOnce"
    )

    /** 原生屏幕高（px，取宽高中较大者），获取失败为 0 */
    private val screenHpx: Int = runCatching {
        // Taking the larger side gives the long edge whatever the orientation: a 1920x1080
        // landscape screen yields 1920.
        val dm = act.resources.displayMetrics
        maxOf(dm.heightPixels, dm.widthPixels)
    }.getOrDefault(0)

    /** JS 调用入口（pos:call） */
    @JavascriptInterface
    fun call(id: Int, method: String, argsJson: String) {
        // A blank argsJson becomes an empty array, so every index helper returns its default.
        // Malformed JSON throws inside the try and is reported as an error result.
        pool.execute {
            val res = try {
                // The result of dispatch, whatever its type, is flattened to a string by ok before
                // it is sent.
                ok(dispatch(method, if (argsJson.isBlank()) JSONArray() else JSONArray(argsJson)))
            } catch (e: Exception) {
                // Every exception ends up here, including ApiException and unknown method names,
                // and reaches the page as ok=false with the exception message.
                err(e)
            }
            // evaluateJavascript has to run on the UI thread, so the answer is posted to the
            // handler, and each id is settled exactly once.
            handler.post { settle(id, res) }
        }
    }

    /** 页面加载完成后调一次：把原生屏幕高写进 localStorage */
    fun onPageFinished(@Suppress("UNUSED_PARAMETER") url: String) {
        // A value of 0 means the display metrics could not be read, so nothing is written.
        if (screenHpx <= 0) return
        handler.post {
            runCatching {
                // The setItem call is wrapped in a JS try/catch, so a storage failure stays inside
                // the page. The value is a plain integer, so it needs no escaping.
                webView.evaluateJavascript(
                    "try{localStorage.setItem('zhy.nativeH','" + screenHpx + "')}catch(e){}", null
                )
            }
        }
    }

    /**
     * Turns a {ok, payload} object into the JS settle call for one pending id.
     */
    private fun settle(id: Int, res: JSONObject) {
        // A missing ok flag counts as failure.
        val ok = res.optBoolean("ok", false)
        // The payload is always sent as a quoted JS string literal, even when it holds JSON, so
        // the page has to parse object results itself.
        val payload = JSONObject.quote(res.optString("payload", ""))
        webView.evaluateJavascript("window.__posBridgeSettle($id, $ok, $payload)", null)
    }

    /**
     * Success envelope: the payload is the string form made by toJsonString.
     */
    private fun ok(v: Any?) = JSONObject().apply { put("ok", true); put("payload", toJsonString(v)) }
    /**
     * Failure envelope: the payload is the exception message, or a fixed fallback text when the
     * message is null.
     */
    private fun err(e: Exception) = JSONObject().apply { put("ok", false); put("payload", e.message ?: "操作失败") }

    /**
     * Strings pass through without quotes and null becomes "". For example, true becomes "true", 3
     * becomes "3", and a JSONArray becomes its JSON text.
     */
    private fun toJsonString(v: Any?): String = when (v) {
        null -> ""
        is String -> v
        is Boolean, is Number -> v.toString()
        is JSONObject -> v.toString()
        is JSONArray -> v.toString()
        is Map<*, *> -> JSONObject(v as Map<String, Any?>).toString()
        is List<*> -> JSONArray(v).toString()
        else -> v.toString()
    }

    /** 把第 idx 个 JS 参数按对象取出 */
    private fun obj(a: JSONArray, idx: Int): JSONObject =
        if (idx < a.length() && a.opt(idx) is JSONObject) a.getJSONObject(idx) else JSONObject()

    /** 把第 idx 个 JS 参数转成 Map，跳过值为 null 的键 */
    private fun map(a: JSONArray, idx: Int): Map<String, Any?> {
        // obj gives an empty object when the index is out of range or the value is not an object,
        // so args ["x"] produce {}.
        val o = obj(a, idx); val m = HashMap<String, Any?>()
        // Null values are dropped, so {"a":1,"b":null} becomes {a=1} and no null keys go into the
        // request body.
        for (k in o.keys()) if (!o.isNull(k)) m[k] = o.get(k)
        return m
    }

    /**
     * optString turns non-string values into text, so the argument 42 becomes "42"; an index out
     * of range gives "".
     */
    private fun str(a: JSONArray, idx: Int): String =
        if (idx < a.length()) a.optString(idx, "") else ""

    /**
     * Out of range or a non-boolean value gives false.
     */
    private fun bool(a: JSONArray, idx: Int): Boolean =
        if (idx < a.length()) a.optBoolean(idx, false) else false

    /** 分发——method 形如 "pos:xxx" 或 "hw:xxx" */
    private fun dispatch(method: String, a: JSONArray): Any? = when (method) {

        // ===== 状态 / 设置 =====
        "pos:getState" -> {
            // The stored state is completed before it is returned: each of the following fields is
            // filled only when it is missing.
            val st: JSONObject = store.state()
            // Settings are attached only when the state has none of its own.
            if (!st.has("settings")) st.put("settings", store.settings())
            // The installed versionName is added only when the state carries no version field.
            if (!st.has("version")) st.put("version", act.packageManager.getPackageInfo(act.packageName, 0).versionName)
            // A blank deviceId also counts as missing and is replaced by the device id from store.
            if (!st.has("deviceId") || st.optString("deviceId").isBlank()) st.put("deviceId", store.deviceId())
            // The stored token is added only when the state has none and the token is not blank.
            if (!st.has("token") && store.token().isNotBlank()) st.put("token", store.token())
            // bound is always worked out again from the stored token, so it replaces any saved
            // value.
            st.put("bound", store.token().isNotBlank())
            st
        }
        "pos:setState" -> store.patchState(obj(a, 0))
        "pos:getVersion" -> runCatching { act.packageManager.getPackageInfo(act.packageName, 0).versionName }.getOrDefault("1.0.0")
        "pos:winMin" -> { act.moveTaskToBack(true); true }
        "pos:winClose" -> { reallyExit(); true }
        "pos:windowControl" -> {
            // Matching is case-insensitive, so "CLOSE" also exits. Commands it does not know still
            // return true.
            when (str(a, 0).lowercase()) {
                "close" -> reallyExit()
                "min" -> act.moveTaskToBack(true)   // 其他指令忽略
            }
            true
        }
        "pos:getAutoLaunch" -> store.getBool("auto_launch", true)
        "pos:setAutoLaunch" -> { store.putBool("auto_launch", bool(a, 0)); true }
        "pos:printJobs" -> store.printJobs()
        "pos:checkUpdate" -> {
            // 向服务器上报平台、设备和当前版本号，由 app_check_update.php 判断是否有新版
            val ver = runCatching { act.packageManager.getPackageInfo(act.packageName, 0).versionName }.getOrDefault("1.0.0")
            // Platform, device id and current version are the fields sent to the update check.
            val devId = store.deviceId()
            // The request runs on the bridge thread; any failure becomes the error result.
            val resp = api.request("app_check_update.php", mapOf(
                "platform" to "android",
                "device_id" to devId,
                "current" to ver
            ))
            // A reply that is not an object is replaced with an empty object, so the page always
            // gets JSON.
            if (resp is JSONObject) resp else JSONObject()
        }
        "pos:downloadUpdate" -> {
            // 在主线程交给 MainActivity 下载 APK
            val url = str(a, 0)
            // A blank URL gives an error result instead of starting a download.
            if (url.isBlank()) throw Exception("更新地址为空")
            // The download starts on the main thread, and true comes back at once without waiting
            // for it to finish.
            handler.post { act.downloadApk(url) }
            true
        }

        // ===== 授权 / 心跳 =====
        "pos:licenseStatus" -> JSONObject().put("ok", true).put("offline", false)
        "pos:licenseSync" -> {
            // 校验授权：走服务器 license_sync
            try { api.request("license_sync.php", mapOf("device_id" to store.deviceId(), "hw_fp" to store.deviceFingerprint())) }
            catch (e: Exception) { JSONObject().put("ok", false).put("msg", e.message) }
        }
        "pos:licenseClear" -> true
        "pos:hwFingerprint" -> JSONObject().put("hwFp", store.deviceFingerprint())
        "pos:deviceCheck" -> {
            // Only ApiException is caught below. Any other failure of the heartbeat request goes
            // back to call and reaches the page as an ordinary error.
            try {
                // The heartbeat carries no body; 8000 is passed as the third argument.
                val r = api.request("heartbeat.php", emptyMap<String, Any?>(), 8000)
                // expire is added only when the reply is an object that has expire_time.
                JSONObject().put("ok", true).apply { if (r is JSONObject && r.has("expire_time")) put("expire", r.optString("expire_time")) }
            } catch (e: ApiException) {
                // The status code picks the flag: 401 sets kicked, 403 sets expired, and any other
                // code sets kicked=false. All three return ok=false with the server message.
                when (e.code) {
                    // 401: the device is reported as kicked, and the page receives the server
                    // message with it.
                    401 -> JSONObject().put("ok", false).put("kicked", true).put("msg", e.message)
                    // 403: the device is reported as expired instead of kicked.
                    403 -> JSONObject().put("ok", false).put("expired", true).put("msg", e.message)
                    else -> JSONObject().put("ok", false).put("kicked", false).put("msg", e.message)
                }
            }
        }
        "pos:setApiBase" -> { store.setApiBase(str(a, 0)); true }

        // ===== 认证 / 绑定 =====
        "pos:bindDevice" -> {
            // A mutable copy is used so the apiBase field can be taken out and device fields
            // added.
            val m = map(a, 0).toMutableMap()
            // 前端把要连接的 API 地址放在 payload.apiBase：先存进 store，再从请求体里去掉
            val apiBase = m.remove("apiBase")?.toString()
            // The normalized base is saved before bind.php is requested.
            if (!apiBase.isNullOrBlank()) store.setApiBase(api.normalizeBase(apiBase))
            // device_id, device_fingerprint and platform always replace what the page sent;
            // device_name is kept when the page supplied it.
            m["device_id"] = store.deviceId()
            // The fallback name is manufacturer plus model, separated by a space.
            if (m["device_name"] == null) m["device_name"] = "${Build.MANUFACTURER} ${Build.MODEL}"
            // The stored fingerprint is always sent, replacing any value from the page.
            m["device_fingerprint"] = store.deviceFingerprint()
            // Platform is fixed to android for every bind request.
            m["platform"] = "android"
            // A failed request throws here, so none of the saving below runs.
            val resp = api.request("bind.php", m)
            // 保存 token/门店/收银员
            if (resp is JSONObject) {
                // A blank or missing token leaves the stored token unchanged.
                val tok = resp.optString("token", "")
                // The token is written both to the token store and to the state object.
                if (tok.isNotBlank()) { store.setToken(tok); store.patchState(JSONObject().put("token", tok)) }
                // Without a store object, one is built from store_name, then shop_name, then name,
                // with the id from store_id or shop_id. For example, {"shop_name":"A","shop_id":7}
                // gives {"id":7,"name":"A"}; with no name at all the result is null.
                val storeObj = resp.optJSONObject("store") ?: run {
                    val nm = resp.optString("store_name", if (resp.has("shop_name")) resp.optString("shop_name") else resp.optString("name", ""))
                    if (nm.isNotBlank()) JSONObject().put("id", resp.optInt("store_id", resp.optInt("shop_id", 0))).put("name", nm) else null
                }
                // The state's store entry is replaced only when a store was found or built.
                if (storeObj != null) store.patchState(JSONObject().put("store", storeObj))
                // emp and device are copied into the state only when the reply contains them.
                if (resp.has("emp")) store.patchState(JSONObject().put("emp", resp.opt("emp")))
                // The device entry from the reply is kept as it is.
                if (resp.has("device")) store.patchState(JSONObject().put("device", resp.opt("device")))
                // 记住这台设备上次登录的门店
                store.patchState(JSONObject().put("last_store_id", storeObj?.optInt("id", 0) ?: 0))
                // 到期拦截：门店已到期 → 清掉登录信息并抛 403
                val exp = storeObj?.optString("expire_time", "") ?: ""
                // The expiry check runs only when the store object carries expire_time.
                if (exp.isNotBlank()) {
                    // A 'T' separator is turned into a space before parsing. A value that cannot
                    // be parsed becomes 0, which skips the check.
                    val et = try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(exp.replace("T", " "))?.time ?: 0L } catch (e: Exception) { 0L }
                    // The range starts at 1, so only a parsed time at or before now counts as
                    // expired.
                    if (et in 1..System.currentTimeMillis()) {
                        // Even after a successful bind, an expired store clears the token, store
                        // and emp. The 403 then reaches the page as an error.
                        store.setToken("")
                        // The stored token and the state are cleared together, so nothing from the
                        // rejected login stays behind.
                        store.patchState(JSONObject().put("token", "").put("store", JSONObject()).put("emp", JSONObject()))
                        // Thrown as ApiException with code 403; call turns it into an error result
                        // like any other exception.
                        throw ApiException(403, "设备已到期（$exp），请联系平台续费后重新登录")
                    }
                }
            }
            // The raw server reply is returned, so the page sees every field, not only the saved
            // ones.
            resp
        }
        "pos:unbindDevice" -> {
            // The device id from store is filled in only when the page did not send one.
            val m = map(a, 0).toMutableMap()
            // A device_id sent by the page is kept as it is.
            if (m["device_id"] == null) m["device_id"] = store.deviceId()
            // When the request throws, the next line never runs, so the local token stays.
            api.request("unbind.php", m)
            // The token is cleared only after unbind.php succeeds.
            store.setToken(""); store.patchState(JSONObject().put("token", ""))
            // true is returned only on that success path.
            true
        }
        "pos:logout" -> {
            // Server errors are ignored, so logout always clears the local token and emp.
            try { api.request("unbind.php", emptyMap<String, Any?>()) } catch (_: Exception) {}
            // emp is reset to an empty object together with the token.
            store.setToken(""); store.patchState(JSONObject().apply { put("token", ""); put("emp", JSONObject()) })
            // logout returns true whether or not the server call worked.
            true
        }
        "pos:sendSms" -> api.request("send_sms.php", map(a, 0))
        "pos:forgotPassword" -> api.request("forgot_password.php", map(a, 0))
        "pos:register" -> api.request("register.php", map(a, 0))
        "pos:empLogin" -> {
            // Unlike bindDevice, the token is saved only to the token store and not to the state
            // object.
            val resp = api.request("login.php", map(a, 0))
            // Nothing is saved when the reply is not a JSON object.
            if (resp is JSONObject) {
                // A blank token leaves the stored one as it is.
                val tok = resp.optString("token", "")
                if (tok.isNotBlank()) store.setToken(tok)
                if (resp.has("emp")) store.patchState(JSONObject().put("emp", resp.opt("emp")))
                if (resp.has("store")) store.patchState(JSONObject().put("store", resp.opt("store")))
                // After the reply is saved, the device is linked to the employee from the reply.
                bindDeviceEmp(resp)
            }
            resp
        }
        "pos:empSwitch" -> {
            // The same argument object is read twice: once as the request body and once to check
            // the action.
            val resp = api.request("emp_switch.php", map(a, 0))
            // The device is linked to the employee only when the action is exactly "switch".
            if (resp is JSONObject && map(a, 0)["action"] == "switch") bindDeviceEmp(resp)
            resp
        }

        // ===== 云同步 =====
        "pos:syncAll" -> {
            // The goods request is required: if it fails, the whole sync fails and last_sync is
            // not updated.
            val goods = api.request("sync_goods.php", mapOf("force" to 1))
            var categories: Any? = null
            // Categories are optional: a failure leaves them null in the result.
            try { categories = api.request("sync_categories.php", emptyMap<String, Any?>()) } catch (_: Exception) {}
            // The sync time is saved only when the goods request succeeded.
            store.putLong("last_sync", System.currentTimeMillis())
            JSONObject().put("ok", true).put("goods", goods).put("categories", categories)
        }
        "pos:uploadNow" -> {
            // 逐单补传本地待上传订单，传不上的留在本地
            val left = JSONArray(); var n = 0
            // Each saved order is tried once. Successes are counted, and failures are collected
            // again.
            val local = store.localOrders()
            // Orders are sent one after another, in the order they are stored.
            for (i in 0 until local.length()) {
                // Entries that are not objects are skipped and are missing from the list saved
                // afterwards.
                val o = local.optJSONObject(i) ?: continue
                // The local-only flag is removed so it is not uploaded with the order.
                o.remove("_pending")
                // A failed order is marked pending again and kept in left.
                try { api.request("order_create.php", toMap(o)); n++ }
                catch (_: Exception) { left.put(o.put("_pending", true)) }
            }
            // The saved list is replaced by the leftovers. For example, 3 orders with 1 failure
            // report uploaded 2 and keep 1.
            store.saveLocalOrders(left)
            // Only the number of uploaded orders is reported, not how many stayed behind.
            JSONObject().put("ok", true).put("uploaded", n)
        }
        "pos:syncStatus" -> JSONObject()
            .put("pending", store.localOrders().length())
            .put("lastSync", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(store.getLong("last_sync", 0))))
            .put("lastSyncErr", "")
            .put("lastSyncTotal", 0)
        "pos:stockStamp" -> store.getString("goods_stock_updated_at", "")

        // ===== 商品 / 分类 =====
        "pos:getCategories" -> {
            // The reply can be a bare array or an object with a list; any other shape gives an
            // empty array.
            val r = api.request("sync_categories.php", emptyMap<String, Any?>())
            // Missing or non-array list fields also give an empty array.
            when (r) { is JSONArray -> r; is JSONObject -> r.optJSONArray("list") ?: JSONArray(); else -> JSONArray() }
        }
        "pos:syncGoods" -> {
            // The page's arguments, minus null values, are sent as they are.
            val m = map(a, 0)
            // The goods reply is returned unchanged.
            api.request("sync_goods.php", m)
        }
        "pos:getGoods" -> {
            // 全量拉商品，补默认字段：is_active 缺省 1；code 缺省用 sn；goods_type 缺省 normal
            try {
                // Any failure, the request included, returns an empty array instead of an error.
                val r = api.request("sync_goods.php", mapOf("last_version" to 0))
                // The list is looked for in the bare array, then in list, then in data.
                val arr = when (r) { is JSONArray -> r; is JSONObject -> r.optJSONArray("list") ?: r.optJSONArray("data") ?: JSONArray(); else -> JSONArray() }
                // Each goods entry that is an object is copied to out; other entries are skipped.
                val out = JSONArray()
                // Entries are checked in the order the server sent them.
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are dropped from the result.
                    val g = arr.optJSONObject(i) ?: continue
                    // isNull is true for a missing key as well as an explicit null, so these
                    // defaults cover both cases.
                    if (g.isNull("is_active")) g.put("is_active", 1)
                    // A missing code takes the value of sn, or "" when sn is missing too.
                    if (g.isNull("code")) g.put("code", if (g.isNull("sn")) "" else g.optString("sn"))
                    // A missing goods_type becomes normal.
                    if (g.isNull("goods_type")) g.put("goods_type", "normal")
                    // The same JSONObject from the reply is added after its defaults are filled
                    // in.
                    out.put(g)
                }
                // The filled-in copy of the list is returned.
                out
            } catch (_: Exception) { JSONArray() }
        }
        "pos:syncImages" -> true
        "pos:downloadImage" -> {
            // 远端图片 → base64 data URL
            val url = str(a, 0)
            // A blank URL gives an error result before any connection is made.
            if (url.isBlank()) throw Exception("图片地址为空")
            // The download blocks the bridge thread until it finishes or times out.
            downloadAsDataUrl(url)
        }
        "pos:settingsSync" -> {
            // 拉 settings_sync.php，取 features / subscreen_ads / 积分比例等
            val r = api.request("settings_sync.php", emptyMap<String, Any?>())
            // Nothing is saved when the reply is not a JSON object; the reply is still returned.
            if (r is JSONObject) {
                // 整体写入 state.sync
                store.patchState(JSONObject().put("sync", r))
                // 这些字段按字符串原样落到 settings
                val sets = JSONObject()
                // Each value is saved with toString, so an array or object is stored as its JSON
                // text.
                val keys = arrayOf("guqing_list", "points_rate", "qty_promo_rules", "subscreen_ads")
                // Only keys that are present and not null are copied.
                for (k in keys) {
                    // Each value is turned to text before it goes into settings.
                    if (r.has(k) && !r.isNull(k)) sets.put(k, r.get(k).toString())
                }
                // 商品顺序：只有服务端给了非空列表、且本地没有可用列表时才采用服务端的
                if (r.has("goods_order") && !r.isNull("goods_order")) {
                    // Both lists are read as JSON text; text that cannot be parsed counts as no
                    // list.
                    val raw = r.optString("goods_order", "")
                    // A server value that cannot be parsed as an array becomes null, so it is
                    // never adopted.
                    val arr = runCatching { JSONArray(raw) }.getOrNull()
                    // The local order list is read from the saved settings.
                    val localRaw = store.settings().optString("goods_order", "")
                    // A local value that cannot be parsed is treated the same as an empty list.
                    val localArr = runCatching { JSONArray(localRaw) }.getOrNull()
                    // The server list ["3","1"] is taken when the local value is "[]" or missing;
                    // a local [5] is kept.
                    if (arr != null && arr.length() > 0 && (localArr == null || localArr.length() == 0)) {
                        // The server text is saved as it is, not the parsed array.
                        sets.put("goods_order", raw)
                    }
                }
                // Settings are patched only when at least one key was collected.
                if (sets.length() > 0) store.patchSettings(sets)
                // 门店功能开关原样落 store
                if (r.has("features")) runCatching { store.putString("store_features", r.get("features").toString()) }
                // 库存更新时间戳，供 pos:stockStamp
                if (r.has("goods_stock_updated_at")) store.putString("goods_stock_updated_at", r.optString("goods_stock_updated_at"))
            }
            // The server reply is returned unchanged, whatever was saved from it.
            r
        }

        // ===== 会员 =====
        "pos:memberQuery" -> api.request("member_query.php", mapOf("keyword" to str(a, 0)))
        "pos:memberList" -> api.request("member_list.php", map(a, 0))
        "pos:memberCreate" -> api.request("member_create.php", map(a, 0))
        "pos:memberAutoCreate" -> api.request("member_auto_create.php", mapOf("card_no" to str(a, 0)))
        "pos:giftCardSale" -> api.request("gift_card_sale.php", map(a, 0))
        "pos:memberManage" -> api.request("member_manage.php", map(a, 0))
        "pos:memberGift" -> api.request("member_gift.php", map(a, 0))

        // ===== 商品管理 / 条码 =====
        "pos:goodsCreateFull" -> {
            // A mutable copy is needed so action can be set.
            val m = map(a,0).toMutableMap()
            // action always replaces any value the page sent.
            m["action"] = "create"
            // The same endpoint is used for create, update and delete, told apart by action.
            api.request("mobile_goods.php", m)
        }
        "pos:goodsCreate" -> api.request("goods_create.php", map(a, 0))
        "pos:goodsUpdate" -> {
            // A mutable copy is needed so action can be set here too.
            val m = map(a,0).toMutableMap()
            // action is forced to update, whatever the page sent.
            m["action"] = "update"
            // The request goes to the same endpoint as create.
            api.request("mobile_goods.php", m)
        }
        "pos:goodsDelete" -> api.request("mobile_goods.php", mapOf("action" to "delete", "id" to a.optInt(0, 0).toString()))
        // 本地只存一份商品记录
        "pos:goodsUpsertLocal" -> {
            // Only one record is kept: each call overwrites the last one.
            val rec = obj(a, 0)
            // The record is saved as JSON text under one fixed key.
            store.putString("goods_local", rec.toString())
            // Always returns true, even when the argument was not an object and {} was saved.
            true
        }
        "pos:goodsDeleteLocal" -> {
            // 把商品 id 记入本地删除列表（去重）
            val id = a.optInt(0, 0)
            // An id of 0 or below, including a missing argument, changes nothing but still returns
            // true.
            if (id > 0) {
                // A saved list that cannot be parsed starts again from empty.
                val list = try { JSONArray(store.getString("goods_del_list", "[]")) } catch (_: Exception) { JSONArray() }
                // Checks whether the id is already in the list.
                var exists = false
                // Ids are compared as integers, so a repeated id is added only once.
                for (i in 0 until list.length()) if (list.optInt(i, 0) == id) { exists = true; break }
                // The id is appended only when it was not found.
                if (!exists) list.put(id)
                // The list is saved again even when nothing was added.
                store.putString("goods_del_list", list.toString())
            }
            // Always returns true.
            true
        }
        "pos:barcodeLookup" -> api.request("barcode_lookup.php", mapOf("barcode" to str(a, 0), "quick" to (if (a.length() > 1) a.optInt(1, 1) else 1)))

        // ===== 人脸（安卓不支持）=====
        in faceUnsupportedMethods -> JSONObject().put("ok", false).put("unsupported", true).put("msg", "安卓端不支持刷脸机直连，请在电脑收银端使用")
        "pos:faceListUsers" -> emptyList<Any>()    // 安卓无人脸
        "pos:faceMemberStatus" -> JSONObject().put("ok", false).put("unsupported", true).put("has_face", false).put("has_finger", false)
        "pos:facePassStart" -> JSONObject().put("ok", false).put("unsupported", true).put("running", false)
        "pos:facePassStatus" -> JSONObject().put("ok", false).put("unsupported", true).put("running", false)
        "pos:facePassStop", "pos:facePassSetActive" -> true
        "pos:faceSyncQuotaState" -> JSONObject().put("ok", true).put("skipped", true)

        // ===== 收银 / 订单 =====
        "pos:createOrder" -> {
            // Orders go straight to the server, and some failures are saved locally instead.
            val order = obj(a, 0)
            // A successful call returns the server reply unchanged.
            try {
                // toMap drops null fields from the order before it is sent.
                api.request("order_create.php", toMap(order))
            } catch (e: Exception) {
                // 接口报错（非 401/403）时转存本地订单并标 pending
                if (e !is ApiException || e.code == 401 || e.code == 403) throw e
                // Only ApiException with a code other than 401 or 403 gets here; the flag lets
                // uploadNow find the order and strip it before retrying.
                order.put("_pending", true)
                // The order is added to the local list that uploadNow sends again later.
                store.appendLocalOrder(order)
                // A pending result is returned instead of an error, with the order number so the
                // page can refer to it.
                JSONObject().put("pending", true).put("msg", "网络不可用，订单已本地保存，联网后自动上传").put("order_no", order.optString("order_no"))
            }
        }
        "pos:refundOrder" -> api.request("order_refund.php", mapOf("order_no" to str(a, 0), "items" to (if (a.length() > 1) a.opt(1) else JSONArray())))
        "pos:wxpayMicroPay" -> api.request("wxpay_micropay.php", map(a, 0))
        "pos:wxpayAuthOpenid" -> api.request("wxpay_auth_openid.php", map(a, 0))
        "pos:alipayPay" -> api.request("alipay_pay.php", map(a, 0))
        "pos:sqbPay" -> api.request("shouqianba_pay.php", map(a, 0))

        "pos:getSettings" -> store.settings()
        "pos:setSettings" -> store.patchSettings(obj(a, 0))

        "pos:sqbQuery" -> api.request("shouqianba_query.php", map(a, 0))

        "pos:sqbStatus" -> api.request("shouqianba_status.php", emptyMap<String, Any?>())

        "pos:getTables" -> api.request("tables.php", emptyMap<String, Any?>())

        "pos:setTableStatus" -> api.request("table_status.php", map(a, 0))

        "pos:orderList" -> api.request("order_list.php", map(a, 0))
        "pos:localOrders" -> store.localOrders()
        "pos:goodsRank" -> api.request("goods_rank.php", map(a, 0))

        // ----- 报表 -----
        "pos:report" -> api.request("report.php", map(a, 0))
        "pos:printLog" -> api.request("print_log.php", map(a, 0))
        "pos:clearPrintLog" -> api.request("print_log_clear.php", map(a, 0))
        "pos:printTestTo" -> api.request("print_test_to.php", map(a, 0))

        // ----- 挂单 / 桌台 -----
        "pos:hangSave" -> api.request("hang.php", map(a, 0) + ("action" to "save"))
        "pos:hangList" -> api.request("hang.php", mapOf("action" to "list"))
        "pos:hangTake" -> api.request("hang.php", mapOf("action" to "take", "hang_no" to str(a,0)))
        "pos:hangView" -> api.request("hang.php", mapOf("action" to "view", "hang_no" to str(a,0)))
        "pos:hangDelete" -> api.request("hang.php", mapOf("action" to "delete", "hang_no" to str(a,0)))
        "pos:hangRemark" -> api.request("hang.php", map(a, 0) + ("action" to "remark"))
        "pos:hangTakeByTable" -> api.request("hang.php", mapOf("action" to "take_by_table", "table_id" to str(a,0)))
        "pos:hangDeleteByTable" -> api.request("hang.php", mapOf("action" to "delete_by_table", "table_id" to str(a,0)))

        "pos:tableOrders" -> api.request("table_orders.php", mapOf("table_id" to str(a,0)))

        "pos:scanNotify" -> api.request("scan_notify.php", emptyMap<String, Any?>())

        // ----- 库存 / 商品编码 -----
        "pos:stockQuery" -> api.request("stock.php", mapOf("action" to "query"))

        // ----- 唯一码 / 班次 / 会员卡 / 其他 -----
        "pos:skuCodeLookup" -> api.request("sku_code_lookup.php", mapOf("barcode" to str(a,0)))
        "pos:stockAdjust" -> api.request("stock.php", map(a,0) + ("action" to "adjust"))
        "pos:shiftAction" -> api.request("shift.php", map(a, 0))
        "pos:scheduleAction" -> api.request("schedule.php", map(a, 0))
        "pos:memberCards" -> api.request("pos_member_cards.php", map(a, 0))
        "pos:sellCard" -> api.request("pos_member_cards.php", mapOf("action" to "sell") + map(a,0))
        "pos:cardPackages" -> api.request("mobile_card_package.php", mapOf("action" to "list") + map(a,0))
        "pos:creditAction" -> api.request("credit.php", map(a, 0))
        "pos:couponAction" -> api.request("coupon_verify.php", map(a, 0))
        "pos:guqingSave" -> api.request("guqing_save.php", map(a, 0))
        "pos:callnumAction" -> api.request("callnum.php", map(a, 0))
        "pos:goodsOrderSave" -> api.request("goods_order_save.php", map(a, 0))

        "pos:goodsImageUpload" -> {
            // 上传图片，返回的相对 URL 补全为绝对地址
            val res = api.request("mobile_upload.php", mapOf("image" to str(a, 0)))
            // A reply that is not an object gives a blank URL.
            var url = if (res is JSONObject) res.optString("url", "") else ""
            // A blank URL is returned unchanged.
            if (url.isNotBlank()) {
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                    // A relative path such as "/up/a.jpg" gets api.base() put in front of it.
                    url = api.base() + url
                }
            }
            // Always returns an object with a url field, which is "" when the upload gave none.
            JSONObject().put("url", url)
        }
        "pos:openExternal" -> {
            // A URI that cannot be parsed or has no app to open it gives false instead of an error
            // result.
            try {
                // The first argument is parsed as the URI to view.
                val it = Intent(Intent.ACTION_VIEW, Uri.parse(str(a, 0)))
                // The new-task flag is added to the intent.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // true is returned only after startActivity returns without throwing.
                act.startActivity(it); true
            } catch (_: Exception) { false }
        }
        "pos:log" -> { Log.i("ZhydPos", str(a, 0)); true }

        // ===== 硬件 =====
        // 通道诊断：USB 钱箱看是否配置了 drawer_usb，打印机通道看是否列得出打印机
        "hw:drawerDiag" -> {
            // The drawer counts as ready when a drawer_usb setting exists.
            val drawerBlank = store.settings().optString("drawer_usb", "").isBlank()
            // Printers are listed again on every diagnosis call.
            val printers = printer.listPrinters()
            // The printer channel counts as ready when at least one printer is listed.
            val printerOk = printers.length() > 0
            // Returns two channels, each with a label and a ready flag.
            JSONObject().put("channels", JSONArray()
                .put(JSONObject().put("label","USB 钱箱").put("ready",!drawerBlank))
                .put(JSONObject().put("label","打印机通道").put("ready",printerOk))
            )
        }
        "hw:drawerPorts" -> JSONArray()
        "hw:drawerLog" -> JSONArray()
        "hw:openCashDrawer" -> drawer.open()
        "hw:printReceipt" -> printer.printOrder(obj(a, 0), if (a.length() > 1) str(a, 1) else null)
        "hw:printKitchen" -> printer.printOrder(obj(a, 0), "扫码点单后厨")
        "hw:printTplDemo" -> {
            // A fixed sample order is built so a receipt template can be printed without real
            // data.
            val demo = JSONObject()
            // A sample store name.
            demo.put("store_name", "示例门店")
            // A sample order number.
            demo.put("order_no", "DEMO-0001")
            // The sample is stamped with the current time.
            demo.put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
            // One sample item line.
            val items = JSONArray()
            // Quantity 1 at amount 10.0.
            items.put(JSONObject().apply { put("name", "示例商品"); put("quantity", 1); put("amount", 10.0) })
            // The item list is added to the order.
            demo.put("items", items)
            // Totals match the single 10.0 item.
            demo.put("total_amount", 10.0); demo.put("pay_amount", 10.0); demo.put("pay_method", "现金")
            // The first argument is passed to printOrder together with the sample order.
            printer.printOrder(demo, str(a, 0))
        }
        "hw:printLabelTest" -> printer.printLabel(obj(a, 0))
        "hw:printTest" -> printer.printTest()

        // ===== 小票模板 =====
        "pos:getReceiptTpl" -> store.receiptTpl(str(a, 0).ifBlank { null })
        "pos:setReceiptTpl" -> { store.saveReceiptTpl(str(a, 1).ifBlank { null }, obj(a, 0)); true }

        // ===== 客显 =====
        "hw:setCustomerDisplay" -> display.setText(str(a, 0))

        // ===== 硬件枚举（前端“硬件”页）=====
        "hw:custListPorts" -> JSONArray() // 不列串口
        "hw:custTest" -> JSONObject().put("ok", false).put("msg", "安卓端请在「USB 硬件」里配置客显")

        // ===== 打印机 / USB =====
        "hw:listPrinters" -> printer.listPrinters()
        "hw:ensureBtPermission" -> {
            // 未授权时切回主线程请求蓝牙权限
            if (!act.btPermissionGranted()) {
                // The permission request runs on the main thread. The reply only says a request
                // was made, not whether it was granted.
                handler.post { act.ensureBtPermission() }
                // requested=true is sent back before the user answers.
                JSONObject().put("requested", true)
            } else {
                // Permission is already held, so no request is made.
                JSONObject().put("requested", false).put("granted", true)
            }
        }
        "hw:connectPrinter" -> printer.connectPrinter(str(a, 0).ifBlank { null })
        "hw:listUsb" -> printer.listUsb()
        "hw:testUsb" -> printer.testUsb(str(a, 0).ifBlank { null }, if (a.length() > 1) a.optInt(1, 9600) else 9600)

        // ===== USB 通道绑定：把选中的设备写入对应设置 =====
        "hw:setUsb" -> {
            // The arguments are the device kind, a trimmed device string and an optional baud
            // rate; a missing or non-positive rate leaves the stored rate as it was.
            val kind = str(a, 0); val vp = str(a, 1).trim(); val br = if (a.length() > 2) a.optInt(2, 0) else 0
            // Each kind writes only its own *_usb and *_usb_baud keys.
            val patch = JSONObject()
            // For printer, the open printer USB connection is closed before the new setting is
            // saved.
            when (kind) {
                "printer" -> { patch.put("printer_usb", vp); if (br > 0) patch.put("printer_usb_baud", br); printer.closeUsb(); store.patchSettings(patch) }
                "display" -> { patch.put("display_usb", vp); if (br > 0) patch.put("display_usb_baud", br); store.patchSettings(patch) }
                "drawer"  -> { patch.put("drawer_usb", vp); if (br > 0) patch.put("drawer_usb_baud", br); store.patchSettings(patch) }
                else -> throw Exception("未知的 USB 设备类型：$kind")
            }
            // true is returned after the settings are patched; an unknown kind throws before this
            // point.
            true
        }

        // ===== 副屏 / 离线（安卓为在线收银）=====
        "pos:pushSubscreenCart", "pos:refreshSubscreen" -> true
        "pos:offlineStatus" -> JSONObject().put("active", false).put("auth", JSONObject().put("ok", false))
        "pos:offlineEnter" -> JSONObject().put("ok", false).put("msg", "安卓端为在线收银，无需离线授权")
        "pos:offlineLeave", "pos:offlineRetry" -> JSONObject().put("ok", true)
        "pos:offlineSync" -> api.request("sync.php", map(a, 0))
        "pos:offlineOps" -> JSONObject().put("list", JSONArray())
        "pos:offlineLedger", "pos:offlineStockFlows" -> JSONArray()
        else ->
            // 未列出的桥接方法：抛异常，前端收到错误结果
            throw Exception("未实现的桥接方法：$method")
    }

    /** 拉远端图片转 base64 data URL */
    private fun downloadAsDataUrl(url: String): String {
        // The URL comes straight from the page, and the connection type depends on its scheme.
        val conn = (URL(url).openConnection() as HttpURLConnection)
        // The connect timeout is 15000 and the read timeout is 20000, both in milliseconds.
        conn.connectTimeout = 15000
        // The read timeout is 20000 milliseconds.
        conn.readTimeout = 20000
        // 带上浏览器 UA 和 Referer 请求图片
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 SamplePOS")
        // Referer is set to the same URL that is being fetched.
        conn.setRequestProperty("Referer", url)
        // disconnect runs in finally whether the read succeeds or throws, for example on an HTTP
        // error status.
        try {
            // The whole body is read into memory.
            val bytes = conn.inputStream.use { it.readBytes() }
            // Without a Content-Type header, image/jpeg is assumed.
            val ct = conn.contentType ?: "image/jpeg"
            // NO_WRAP keeps the Base64 text on one line, as a data URL needs; 3 bytes become 4
            // characters.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The data URL is returned as the payload string.
            return "data:$ct;base64,$b64"
        } finally {
            // Always runs, whether the read succeeded or not.
            conn.disconnect()
        }
    }

    /** 员工登录/切换后，把当前设备绑定到该员工 */
    private fun bindDeviceEmp(resp: JSONObject) {
        // Any failure is swallowed, so the login or switch result is never affected.
        try {
            // A missing emp object or id gives 0.
            val empId = resp.optJSONObject("emp")?.optInt("id", 0) ?: 0
            // An employee id of 0 or below means there is no one to link, so no request is sent.
            if (empId <= 0) return
            // The device is linked to the employee id taken from the reply.
            api.request("device_emp.php", mapOf("action" to "bind", "emp_id" to empId))
        } catch (_: Exception) {}
    }

    /**
     * Same null-dropping conversion as map, used for JSONObject values that are not bridge
     * arguments.
     */
    private fun toMap(o: JSONObject): Map<String, Any?> {
        // Each non-null key is copied as it is.
        val m = HashMap<String, Any?>(); for (k in o.keys()) if (!o.isNull(k)) m[k] = o.get(k); return m
    }

    /** Android→JS 推送：window.__posBridgeEmit(event, payloadJson) */
    fun emit(event: String, payload: JSONObject) {
        // The payload is JSON-quoted into a JS string literal; the event name is put in single
        // quotes as given.
        val s = JSONObject.quote(payload.toString())
        // The && guard skips the call when the page has not defined the emit function yet.
        handler.post { webView.evaluateJavascript("window.__posBridgeEmit && window.__posBridgeEmit('$event', $s)", null) }
    }

    /**
     * Toasts are shown through the handler because calls from JavaScript come in on another
     * thread.
     */
    @JavascriptInterface
    fun toast(msg: String) { handler.post { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show() } }

    /** 返回原生屏幕高（px） */
    @JavascriptInterface
    fun screenH(): Int {
        // Gives 0 when the display metrics could not be read.
        return screenHpx
    }

    /** 供前端直接退出应用（和 pos:winClose 同一套） */
    @JavascriptInterface
    fun exit() { reallyExit() }

    /** 真正退出（和 pos:winClose 共用）：清任务栈，400ms 后强杀进程 */
    private fun reallyExit() {
        // All exit steps run on the main thread.
        handler.post {
            // If finishAndRemoveTask throws, finishAffinity is tried, and then finish.
            try { act.finishAndRemoveTask() } catch (e: Exception) { try { act.finishAffinity() } catch (e2: Exception) { act.finish() } }
            // The process is killed 400 ms later, which gives the finish call time to run first.
            handler.postDelayed({
                // Errors from the kill are ignored.
                try { android.os.Process.killProcess(android.os.Process.myPid()) } catch (e: Exception) {}
            }, 400)
        }
    }

    /** 收起输入法 */
    @JavascriptInterface
    fun hideKeyboard() {
        // The keyboard is hidden on the main thread.
        handler.post {
            // Errors from the input method service are ignored.
            try {
                // The input method manager is looked up at the moment of the call.
                val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Without a window token there is nothing to hide, so the posted block ends.
                val token = currentFocusToken() ?: return@post
                // Flags 0: no extra hide options.
                imm.hideSoftInputFromWindow(token, 0)
            } catch (e: Exception) {}
        }
    }

    /**
     * Picks the window token used to hide the keyboard.
     */
    private fun currentFocusToken(): IBinder? {
        // A failed lookup falls back to the WebView's own window token.
        return try {
            // The focused view's token is preferred; with no focus, the WebView's token is used.
            act.currentFocus?.windowToken ?: webView.windowToken
        } catch (e: Exception) { webView.windowToken }
    }
}
