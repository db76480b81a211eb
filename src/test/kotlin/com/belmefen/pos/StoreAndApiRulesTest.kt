/*
 * Checks how `Store` keys and keeps receipt templates, the print log and device ids, and how
 * `ApiClient` reports failed requests. Each check builds a `Store` on the Robolectric application
 * and points the client at `base` or at a local `HttpServer`. Errors come back as `ApiException`,
 * which `failure` captures so its `code` and `message` can be checked.
 */
package com.belmefen.pos

import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.PosHost
import java.net.InetSocketAddress

/** Store 的存储规则与 ApiClient 的出错路径 */
class StoreAndApiRulesTest : PosHost() {
    /**
     * `lazy` defers building until first use, which is inside a test, after the Robolectric
     * application exists; JUnit makes a new test instance per method.
     */
    private val store by lazy { Store(RuntimeEnvironment.getApplication()) }

    /**
     * If the block returns normally, the `AssertionError` fails the test; exceptions other than
     * `ApiException` pass through unchanged.
     */
    private fun failure(block: () -> Unit): ApiException =
        try { block(); throw AssertionError("没有出错") } catch (e: ApiException) { e }

    @Test
    fun receiptTemplatesShareTheDefaultKey() {
        // Saved under a padded name, the template is later found under null, 购物小票 and "", so those
        // names are expected to share the default key.
        store.saveReceiptTpl(" receipt ", JSONObject().put("v", 1))
        assertEquals(1, store.receiptTpl(null)!!.getInt("v"))
        assertEquals(1, store.receiptTpl("购物小票")!!.getInt("v"))
        assertNull(store.receiptTpl("扫码点单后厨"))
        store.saveReceiptTpl("扫码点单后厨", JSONObject().put("v", 2))
        assertEquals(1, store.receiptTpl("")!!.getInt("v"))
    }

    @Test
    fun printLogKeepsTheLastFifty() {
        // Appends n = 0…50; only the last 50 stay, oldest first, so entry 0 is n = 1 and entry 49
        // is n = 50.
        repeat(51) { store.appendPrintJob(JSONObject().put("n", it)) }
        val jobs = store.printJobs()
        assertEquals(50, jobs.length())
        assertEquals(1, jobs.getJSONObject(0).getInt("n")); assertEquals(50, jobs.getJSONObject(49).getInt("n"))
    }

    @Test
    fun deviceIdsStayOnceMade() {
        val fp = store.deviceFingerprint(); val id = store.deviceId()
        // Changing ANDROID_ID after the first read must not change the ids seen by fresh `Store`
        // objects, so the first values are expected to be kept.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0000")
        assertEquals(fp, Store(RuntimeEnvironment.getApplication()).deviceFingerprint())
        assertEquals(id, Store(RuntimeEnvironment.getApplication()).deviceId())
        // The expected fingerprint is "A" followed by the uppercase hex of `String.hashCode()` of
        // that text; a negative hash would keep its "-" sign.
        assertEquals("A" + "5f3c9a7e21b04d68".hashCode().toString(16).uppercase(), fp)
    }

    @Test
    fun apiErrorPaths() {
        val api = ApiClient(store)
        // A blank base falls back to the build default.
        store.setApiBase("")
        assertEquals(BuildConfig.DEFAULT_API_BASE, api.base())
        store.setApiBase(base)
        val wrong = failure { api.request("login.php", mapOf("phone" to "13800000001", "password" to "x")) }
        assertEquals(1, wrong.code); assertTrue(wrong.message!!.isNotBlank())
        // Without a login, the API status 401 is expected to surface as the exception code.
        assertEquals(401, failure { api.request("order_list.php") }.code)

        store.setApiBase("$base/shop")
        assertTrue(failure { api.request("login.php") }.message!!.contains("返回了网页"))

        // Port 0 lets the system choose a free port. A response length of -1 sends the 500 status
        // with no body.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        empty.start()
        try {
            store.setApiBase("http://127.0.0.1:${empty.address.port}")
            assertEquals("服务器无响应（HTTP 500）", failure { api.request("login.php") }.message)
        } finally { empty.stop(0) }

        // Once the server is stopped, nothing listens on that port, and the request with the extra
        // argument 2000 is expected to fail with code -1.
        store.setApiBase("http://127.0.0.1:${empty.address.port}")
        assertEquals(-1, failure { api.request("login.php", null, 2000) }.code)
    }
}
