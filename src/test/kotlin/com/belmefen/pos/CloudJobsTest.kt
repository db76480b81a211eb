/*
 * Exercises bridge methods that go through the cloud API at base. They cover licence and device
 * checks, binding, accounts, staff, catalogue and images, goods and stock, members and cards,
 * credit and coupons. They also cover orders with a pending queue, refunds and reports, payments,
 * held orders, tables, shifts, the print log and offline calls. Most tests call login() first,
 * because calls such as getGoods and createOrder return nothing or fail without a session.
 * Expected counts, names and balances come from the server's starting data combined with the
 * earlier calls in the same test.
 */
package com.belmefen.pos

import android.util.Base64
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import stubs.PosHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** 经云端替身的各项调用 */
class CloudJobsTest : PosHost() {
    /**
     * Builds a one-element array holding one order of qty colas at price 3, so amount, total and
     * pay all equal 3*qty; qty 5 gives 15.
     */
    private fun order(no: String, qty: Int = 2, pay: String = "现金") =
        """[{"order_no":"$no","items":[{"goods_id":1,"name":"可乐","price":3,"quantity":$qty,"amount":${3 * qty}}],"total_amount":${3 * qty},"pay_amount":${3 * qty},"pay_method":"$pay"}]"""
    /**
     * Reads one goods id's stock from stockQuery; first throws NoSuchElementException if that id
     * is absent.
     */
    private fun stockOf(id: Int) = call("pos:stockQuery").obj().getJSONArray("list").let { l ->
        (0 until l.length()).map { l.getJSONObject(it) }.first { it.getInt("id") == id }.getInt("stock")
    }

    @Test
    fun licenceRefusedAndDeviceStanding() {
        // licenseSync fails with a message while licenseStatus still reports ok.
        val lic = call("pos:licenseSync").obj()
        assertFalse(lic.getBoolean("ok")); assertTrue(lic.getString("msg").isNotBlank())
        assertTrue(call("pos:licenseStatus").obj().getBoolean("ok"))
        assertEquals("true", call("pos:licenseClear").payload)
        // Without a session deviceCheck reports kicked; after login the same store reports
        // expired.
        assertTrue(call("pos:deviceCheck").obj().getBoolean("kicked"))
        login()
        assertTrue(call("pos:deviceCheck").obj().getBoolean("expired"))
    }

    @Test
    fun bindingOfExpiredStoreIsRefused() {
        // Binding is refused for an expired store and the expiry appears in the message. The base
        // is still stored with its page path stripped, as checked against Store below, and
        // last_store_id becomes 1.
        val r = call("pos:bindDevice", """[{"apiBase":"$base/pos/app/index.php","phone":"13800000001","password":"123456"}]""")
        assertFalse(r.ok); assertTrue(r.payload, r.payload.contains("2025-06-30 23:59:59"))
        val st = call("pos:getState").obj()
        // The refused binding leaves token, store and emp empty, and the device entry carries the
        // local deviceId.
        assertEquals("", st.getString("token")); assertEquals("{}", st.getJSONObject("store").toString())
        assertEquals("{}", st.getJSONObject("emp").toString()); assertEquals(1, st.getInt("last_store_id"))
        assertEquals(st.getString("deviceId"), st.getJSONObject("device").getString("device_id"))
        assertFalse(st.getBoolean("bound"))
        assertEquals(base, Store(act).apiBase())
        // Login marks the device bound; unbindDevice and logout both clear it, and logout also
        // empties emp.
        login()
        assertTrue(call("pos:getState").obj().getBoolean("bound"))
        assertEquals("true", call("pos:unbindDevice").payload)
        assertFalse(call("pos:getState").obj().getBoolean("bound"))
        login(); call("pos:logout")
        val out = call("pos:getState").obj()
        assertFalse(out.getBoolean("bound")); assertEquals("{}", out.getJSONObject("emp").toString())
    }

    @Test
    fun accountsRegisterAndResetWithSmsCode() {
        // The SMS code is only printed, as a line "[sms] <phone> <six digits>", so stdout is
        // captured; finally restores it even if an assertion fails.
        val printed = ByteArrayOutputStream(); val old = System.out
        System.setOut(PrintStream(printed, true))
        fun code(phone: String): String {
            call("pos:sendSms", """[{"phone":"$phone"}]""")
            // The last match is taken because every send prints a fresh code.
            return Regex("""\[sms] $phone (\d{6})""").findAll(printed.toString()).last().groupValues[1]
        }
        try {
            // A seven-character code is refused.
            assertFalse(call("pos:register", """[{"phone":"13700000009","password":"pw1","code":"000000x"}]""").ok)
            assertTrue(call("pos:register", """[{"phone":"13700000009","password":"pw1","code":"${code("13700000009")}"}]""").ok)
            // The reset replaces pw1 with pw2, which the two logins below confirm.
            assertTrue(call("pos:forgotPassword", """[{"phone":"13700000009","password":"pw2","code":"${code("13700000009")}"}]""").ok)
        } finally { System.setOut(old) }
        assertFalse(call("pos:empLogin", """[{"phone":"13700000009","password":"pw1"}]""").ok)
        assertTrue(call("pos:empLogin", """[{"phone":"13700000009","password":"pw2"}]""").ok)
    }

    @Test
    fun employeeLoginAndSwitch() {
        assertFalse(call("pos:empLogin", """[{"phone":"13800000001","password":"bad"}]""").ok)
        assertTrue(login().obj().getString("token").isNotBlank())
        val st = call("pos:getState").obj()
        assertEquals("店长", st.getJSONObject("emp").getString("name")); assertEquals("示例门店", st.getJSONObject("store").getString("name"))
        // Two employees are listed; switching to employee 2 needs that employee's own password.
        assertEquals(2, call("pos:empSwitch", """[{"action":"list"}]""").obj().getJSONArray("list").length())
        assertFalse(call("pos:empSwitch", """[{"action":"switch","emp_id":2,"password":"x"}]""").ok)
        assertEquals("收银员", call("pos:empSwitch", """[{"action":"switch","emp_id":2,"password":"123456"}]""").obj().getJSONObject("emp").getString("name"))
    }

    @Test
    fun catalogueSync() {
        // Before login the local catalogue is empty.
        assertEquals("[]", call("pos:getGoods").payload)
        login()
        val g = call("pos:getGoods").arr().getJSONObject(0)
        assertEquals(1, g.getInt("is_active")); assertEquals("SN001", g.getString("code")); assertEquals("normal", g.getString("goods_type"))
        assertEquals(3, call("pos:syncGoods", """[{"force":1}]""").obj().getJSONArray("list").length())
        assertEquals(2, call("pos:getCategories").arr().length())
        // lastSync starts in 1970 before any sync, then changes after syncAll with no pending
        // orders.
        assertTrue(call("pos:syncStatus").obj().getString("lastSync").startsWith("1970"))
        assertTrue(call("pos:syncAll").obj().getBoolean("ok"))
        val status = call("pos:syncStatus").obj()
        assertFalse(status.getString("lastSync").startsWith("1970")); assertEquals(0, status.getInt("pending"))

        // Both lists are saved as JSON text in the settings keys goods_order and guqing_list.
        call("pos:goodsOrderSave", """[{"list":[2,1]}]"""); call("pos:guqingSave", """[{"list":[3]}]""")
        val sync = call("pos:settingsSync").obj()
        val set = call("pos:getSettings").obj()
        assertEquals("[2,1]", set.getString("goods_order")); assertEquals("[3]", set.getString("guqing_list"))
        assertTrue(set.has("points_rate") && set.has("qty_promo_rules") && set.has("subscreen_ads"))
        // The settingsSync result is stored as the sync entry in state, and its
        // goods_stock_updated_at is what stockStamp returns.
        assertEquals(sync.toString(), call("pos:getState").obj().getJSONObject("sync").toString())
        assertEquals(sync.getString("goods_stock_updated_at"), call("pos:stockStamp").payload)
        // After goods_order is set locally to [3], a later goodsOrderSave of [1] followed by
        // settingsSync still leaves [3].
        call("pos:setSettings", """[{"goods_order":"[3]"}]"""); call("pos:goodsOrderSave", """[{"list":[1]}]""")
        call("pos:settingsSync")
        assertEquals("[3]", call("pos:getSettings").obj().getString("goods_order"))
        assertEquals("true", call("pos:syncImages").payload)
    }

    @Test
    fun imagesUploadAndDownload() {
        login()
        // Ten fixed bytes as base64 without line breaks; the upload URL must sit under
        // base/uploads, and the download must return the same bytes as a data URL.
        val png = Base64.encodeToString(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 1, 2), Base64.NO_WRAP)
        val url = call("pos:goodsImageUpload", """["$png"]""").obj().getString("url")
        assertTrue(url, url.startsWith("$base/uploads/"))
        assertEquals("data:image/png;base64,$png", call("pos:downloadImage", """["$url"]""").payload)
        assertEquals("图片地址为空", call("pos:downloadImage", """[""]""").payload)
    }

    @Test
    fun goodsMaintenance() {
        login()
        val id = call("pos:goodsCreateFull", """[{"name":"雪碧","price":3,"barcode":"6901234567899"}]""").obj().getInt("id")
        call("pos:goodsUpdate", """[{"id":$id,"price":3.5}]""")
        // The price updated to 3.5 is what a barcode lookup sees, and after the delete the lookup
        // fails.
        assertEquals(3.5, call("pos:barcodeLookup", """["6901234567899"]""").obj().getDouble("price"), 0.0)
        call("pos:goodsDelete", "[$id]")
        assertFalse(call("pos:barcodeLookup", """["6901234567899"]""").ok)
        assertEquals("红茶", call("pos:goodsCreate", """[{"name":"红茶","price":4}]""").obj().getString("name"))
        // Three starting goods plus 红茶 make 4, since 雪碧 was already deleted.
        assertEquals(4, call("pos:getGoods").arr().length())
        call("pos:goodsUpsertLocal", """[{"id":9,"name":"本地"}]""")
        // Deleting 5 twice and then 6 leaves [5,6], so repeats are dropped and first-delete order
        // is kept; upsertLocal keeps the item JSON under goods_local.
        call("pos:goodsDeleteLocal", "[5]"); call("pos:goodsDeleteLocal", "[5]"); call("pos:goodsDeleteLocal", "[6]")
        assertEquals("[5,6]", Store(act).getString("goods_del_list"))
        assertEquals("本地", org.json.JSONObject(Store(act).getString("goods_local")).getString("name"))
    }

    @Test
    fun lookupByBarcodeAndCode() {
        login()
        assertEquals("可乐", call("pos:barcodeLookup", """["6901234567890", 1]""").obj().getString("name"))
        assertEquals("矿泉水", call("pos:skuCodeLookup", """["SN002"]""").obj().getString("name"))
        assertFalse(call("pos:skuCodeLookup", """["NOPE"]""").ok)
    }

    @Test
    fun stockAndRank() {
        login()
        assertEquals(20, stockOf(3))
        // Adjusting stock 20 by -25 gives 0 rather than -5, so stock stops at zero; the +4 that
        // follows gives 4.
        assertEquals(0, call("pos:stockAdjust", """[{"goods_id":3,"qty":-25}]""").obj().getInt("stock"))
        call("pos:stockAdjust", """[{"goods_id":3,"qty":4}]"""); assertEquals(4, stockOf(3))
        // An order of 5 colas puts cola first in goodsRank.
        call("pos:createOrder", order("R1", 5))
        assertEquals("可乐", call("pos:goodsRank", "[{}]").obj().getJSONArray("list").getJSONObject(0).getString("name"))
    }

    @Test
    fun members() {
        login()
        assertEquals("张三", call("pos:memberQuery", """["13900000001"]""").obj().getString("name"))
        val id = call("pos:memberCreate", """[{"phone":"13900000002","name":"李四"}]""").obj().getInt("id")
        // A second member with the same phone is refused.
        assertFalse(call("pos:memberCreate", """[{"phone":"13900000002"}]""").ok)
        assertEquals("M0009", call("pos:memberAutoCreate", """["M0009"]""").obj().getString("card_no"))
        // One starting member plus the two created here make 3.
        assertEquals(3, call("pos:memberList", "[{}]").obj().getJSONArray("list").length())
        // A new member's balance after a 50 recharge is exactly 50.
        assertEquals(50.0, call("pos:memberManage", """[{"action":"recharge","member_id":$id,"amount":50}]""").obj().getDouble("balance"), 0.0)
        assertEquals(8, call("pos:memberGift", """[{"member_id":$id,"points":8}]""").obj().getInt("points"))
    }

    @Test
    fun cards() {
        login()
        assertEquals(50.0, call("pos:giftCardSale", """[{"amount":50}]""").obj().getDouble("balance"), 0.0)
        val pkg = call("pos:cardPackages").obj().getJSONArray("list").getJSONObject(0)
        // Selling the first package to member 1 yields a balance of 120 and one card in that
        // member's list.
        assertEquals(120.0, call("pos:sellCard", """[{"member_id":1,"package_id":${pkg.getInt("id")}}]""").obj().getDouble("balance"), 0.0)
        assertEquals(1, call("pos:memberCards", """[{"action":"list","member_id":1}]""").obj().getJSONArray("list").length())
    }

    @Test
    fun creditAndCoupons() {
        login()
        call("pos:creditAction", """[{"action":"add","member_id":1,"amount":20}]""")
        // Adding 20 of credit and repaying 5 leaves 15.
        assertEquals(15.0, call("pos:creditAction", """[{"action":"repay","member_id":1,"amount":5}]""").obj().getDouble("balance"), 0.0)
        assertFalse(call("pos:couponAction", """[{"action":"query","code":"CP1001"}]""").obj().optBoolean("used"))
        // A coupon verifies once; the second verify of the same code fails.
        assertTrue(call("pos:couponAction", """[{"action":"verify","code":"CP1001"}]""").ok)
        assertFalse(call("pos:couponAction", """[{"action":"verify","code":"CP1001"}]""").ok)
    }

    @Test
    fun checkoutKeepsFailedOrdersAndUploadsThem() {
        // Before login the order is refused and is not kept locally.
        val denied = call("pos:createOrder", order("A0"))
        assertFalse(denied.ok); assertEquals("[]", call("pos:localOrders").payload)
        login()
        assertTrue(call("pos:createOrder", order("A1")).ok)
        // Stock for goods 1 drops by the order quantity of 2, to 98.
        assertEquals(98, stockOf(1))
        // With the base pointing at an unreachable local port, createOrder keeps the order as
        // pending instead of failing.
        call("pos:setApiBase", """["http://127.0.0.1:1"]""")
        val kept = call("pos:createOrder", order("A2")).obj()
        assertTrue(kept.getBoolean("pending")); assertEquals("A2", kept.getString("order_no"))
        assertEquals(1, call("pos:syncStatus").obj().getInt("pending"))
        // Nothing uploads while the base is unreachable; once it is restored the one pending order
        // goes up and stock falls by 2 more, to 96.
        assertEquals(0, call("pos:uploadNow").obj().getInt("uploaded"))
        call("pos:setApiBase", "[\"$base\"]")
        assertEquals(1, call("pos:uploadNow").obj().getInt("uploaded"))
        assertEquals(0, call("pos:syncStatus").obj().getInt("pending"))
        assertEquals(96, stockOf(1))
    }

    @Test
    fun refundListAndReport() {
        login()
        call("pos:createOrder", order("B1", 2)); call("pos:createOrder", order("B2", 1, "微信"))
        // Refunding 1 of B1's 2 colas at price 3 returns 3.
        assertEquals(3.0, call("pos:refundOrder", """["B1", [{"goods_id":1,"quantity":1}]]""").obj().getDouble("refund_amount"), 0.0)
        // The newest order, B2, is listed first.
        assertEquals("B2", call("pos:orderList", "[{}]").obj().getJSONArray("list").getJSONObject(0).getString("order_no"))
        val rep = call("pos:report", "[{}]").obj()
        // Orders of 6 and 3 give an order_amount of 9; less the refund of 3, net_amount is 6.
        assertEquals(2, rep.getInt("order_count")); assertEquals(9.0, rep.getDouble("order_amount"), 0.0); assertEquals(6.0, rep.getDouble("net_amount"), 0.0)
    }

    @Test
    fun paymentsAnswerUnpaid() {
        login()
        // Each payment method, given this auth code, answers NOTPAY with paid false.
        for (m in listOf("pos:wxpayMicroPay", "pos:alipayPay", "pos:sqbPay", "pos:sqbQuery")) {
            val r = call(m, """[{"order_no":"P1","amount":1,"auth_code":"134567890123456789"}]""").obj()
            assertFalse(m, r.getBoolean("paid")); assertEquals("NOTPAY", r.getString("status"))
        }
        assertFalse(call("pos:sqbStatus").obj().getBoolean("activated"))
        assertFalse(call("pos:wxpayAuthOpenid", "[{}]").ok)
    }

    @Test
    fun heldOrders() {
        login()
        val items = """"items":[{"goods_id":1,"name":"可乐","price":3,"quantity":1}]"""
        val no = call("pos:hangSave", """[{$items,"remark":"a"}]""").obj().getString("hang_no")
        call("pos:hangRemark", """[{"hang_no":"$no","remark":"少冰"}]""")
        assertEquals("少冰", call("pos:hangView", """["$no"]""").obj().getString("remark"))
        assertEquals(1, call("pos:hangList").obj().getJSONArray("list").length())
        // Taking a held order removes it from the list.
        call("pos:hangTake", """["$no"]""")
        assertEquals(0, call("pos:hangList").obj().getJSONArray("list").length())
        val no2 = call("pos:hangSave", """[{$items}]""").obj().getString("hang_no")
        call("pos:hangDelete", """["$no2"]""")
        call("pos:hangSave", """[{$items,"table_id":1}]"""); call("pos:hangSave", """[{$items,"table_id":2}]""")
        // Taking by table returns only table 1's order and also removes it, so deleting table 2
        // leaves the list empty.
        assertEquals(1, call("pos:hangTakeByTable", """["1"]""").obj().getJSONArray("list").length())
        call("pos:hangDeleteByTable", """["2"]""")
        assertEquals(0, call("pos:hangList").obj().getJSONArray("list").length())
    }

    @Test
    fun tablesAndScanOrders() {
        login()
        call("pos:setTableStatus", """[{"table_id":2,"status":"busy"}]""")
        // The second entry of the table list is table 2.
        assertEquals("busy", call("pos:getTables").obj().getJSONArray("list").getJSONObject(1).getString("status"))
        call("pos:hangSave", """[{"items":[{"goods_id":1,"quantity":1,"price":3}],"table_id":1}]""")
        // The first order held in this test is numbered H0001.
        assertTrue(call("pos:tableOrders", """["1"]""").payload.contains("H0001"))
        assertEquals(0, call("pos:scanNotify").obj().getJSONArray("list").length())
        // A taken number that is then called leaves 0 waiting.
        val n = call("pos:callnumAction", """[{"action":"take"}]""").obj().getInt("number")
        call("pos:callnumAction", """[{"action":"call","number":$n}]""")
        assertEquals(0, call("pos:callnumAction", """[{"action":"list"}]""").obj().getInt("waiting"))
    }

    @Test
    fun shiftsAndSchedules() {
        login()
        call("pos:shiftAction", """[{"action":"start","start_cash":100}]""")
        call("pos:createOrder", order("S1", 2))
        // The shift total is S1's 2 colas at 3, which is 6.
        assertEquals(6.0, call("pos:shiftAction", """[{"action":"end"}]""").obj().getDouble("order_amount"), 0.0)
        call("pos:scheduleAction", """[{"action":"save","date":"2026-12-20","emp_id":2,"shift":"早班"}]""")
        assertEquals(1, call("pos:scheduleAction", """[{"action":"list","date":"2026-12-20"}]""").obj().getJSONArray("list").length())
    }

    @Test
    fun cloudPrintLog() {
        login()
        call("pos:printTestTo", "[{}]")
        // One cloud print test adds one log entry, and clearing removes it.
        assertEquals(1, call("pos:printLog", "[{}]").obj().getJSONArray("list").length())
        call("pos:clearPrintLog", "[{}]")
        assertEquals(0, call("pos:printLog", "[{}]").obj().getJSONArray("list").length())
    }

    @Test
    fun offlineAndDeskCallsAnsweredForAndroid() {
        // Offline mode is reported off, entering it is refused, and retry and the empty lists
        // answer without error.
        assertFalse(call("pos:offlineStatus").obj().getBoolean("active"))
        assertFalse(call("pos:offlineEnter").obj().getBoolean("ok"))
        assertTrue(call("pos:offlineRetry").obj().getBoolean("ok"))
        assertEquals(0, call("pos:offlineOps").obj().getJSONArray("list").length())
        assertEquals("[]", call("pos:offlineStockFlows").payload)
        assertEquals("true", call("pos:pushSubscreenCart").payload)
        assertTrue(call("pos:faceVerify").obj().getBoolean("unsupported"))
        // An unknown method name comes back as a message, not an exception.
        assertEquals("未实现的桥接方法：pos:nope", call("pos:nope").payload)
        login()
        val orders = JSONArray(order("O1")).toString()
        // One order passed to offlineSync is counted once.
        assertEquals(1, call("pos:offlineSync", """[{"orders":$orders}]""").obj().getInt("count"))
    }
}
