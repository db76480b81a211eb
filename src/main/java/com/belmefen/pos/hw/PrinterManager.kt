/*
 * Turns order, label and test data into ESC/POS byte streams and sends them to a receipt printer,
 * trying a configured USB device first and Bluetooth second. printOrder and printLabel build lists
 * of byte chunks, join them with concat and pass the result to send, which calls output and logs a
 * print job through the store on success. sendRaw and openDrawer go through output without
 * logging. Receipts are rendered either key by key from a template's order array, where fields,
 * texts and styles control visibility and formatting, or as a fixed fallback layout. The bt and
 * usb connections live in fields and are reused across calls, while settings are re-read from the
 * store each time.
 */
package com.belmefen.pos.hw

import android.content.Context
import com.belmefen.pos.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 打印管理器 —— 把订单按小票模板拼成 ESC/POS，从 USB 或蓝牙小票机输出。
 *
 * 连接优先级：USB（已配置）→ 蓝牙 → 都不可用则报错。
 */
class PrinterManager(private val ctx: Context, private val store: Store) {
    /**
     * Held for the manager's lifetime, so a connection opened by one call is reused by later ones.
     */
    private val bt = BtPrinter()
    private val usb = UsbSerial(ctx)
    /**
     * Column width passed to every row3 call for the three-column item, header and total rows.
     */
    private val WIDTH = 32                       // 小票每行宽度（字符）

    private fun money(v: Any?): String = try {
        String.format(Locale.CHINA, "%.2f", v?.toString()?.toDouble() ?: 0.0)
    } catch (_: Exception) { "0.00" }

    /**
     * A template counts as enabled only when it has a fields object with at least one key. An
     * empty {} counts as disabled, which sends buildReceipt to the fallback layout.
     */
    private fun tplEnabled(tpl: JSONObject?): Boolean {
        if (tpl == null) return false
        val f = tpl.optJSONObject("fields") ?: return false
        return f.length() > 0
    }

    /**
     * Only an explicit enabled key reading false turns the template off. A template with no
     * enabled key is never treated as off.
     */
    private fun isTplOff(tpl: JSONObject?): Boolean =
        tpl != null && tpl.has("enabled") && tpl.optBoolean("enabled", true) == false

    /** 尝试连接蓝牙（已连则复用）。地址取自设置，未设置则传 null */
    private fun ensureConnected(): Boolean {
        // Returns early whenever any Bluetooth connection is open, without comparing it to the
        // saved address.
        if (bt.isConnected) return true
        val addr = store.settings().optString("printer_bt_address", "")
        // A blank saved address is passed as null. Exceptions become false so that output can
        // raise its own user-facing message.
        return try { bt.connect(addr.ifBlank { null }) } catch (_: Exception) { false }
    }

    /** 用户在设置里选定的 USB 小票机选择器，空=未配置 */
    private fun usbSelector(): String = store.settings().optString("printer_usb", "").trim()

    /**
     * 确保 USB 小票机连接（已连则复用；未配置返回 false）。
     */
    fun ensureUsb(): Boolean {
        val sel = usbSelector()
        // The blank selector is checked before isConnected, so clearing the setting stops USB use
        // even while a USB connection is still open.
        if (sel.isBlank()) return false
        if (usb.isConnected) return true
        // Falls back to 115200 baud when no baud setting is stored.
        val baud = store.settings().optInt("printer_usb_baud", 115200)
        return try { usb.open(sel, baud) } catch (_: Exception) { false }
    }

    /** 把 ESC/POS 字节送出去：USB 优先，其次蓝牙 */
    private fun output(bytes: ByteArray): Pair<Boolean, String> {
        // If USB is configured but fails to open, control falls through to Bluetooth. The Boolean
        // in the returned pair is always true, because failure is reported by throwing.
        if (ensureUsb()) {
            usb.write(bytes)
            return true to usb.deviceName().ifBlank { "USB打印机" }
        }
        // The exception propagates to send, sendRaw and openDrawer, which turn its message into an
        // ok:false result.
        if (!ensureConnected()) {
            throw Exception("打印机未连接：请在「设备管理 → 打印设置」选择蓝牙或 USB 小票机")
        }
        bt.write(bytes)
        return true to (bt.deviceName ?: "蓝牙打印机")
    }

    /**
     * 打印小票。tpl 为模板 JSON（来自 store.receiptTpl(type)）。
     *   tpl 有 fields 且有非空 order → 按 order 顺序逐项输出，套 texts 文案、styles 字号/加粗/对齐
     *   否则 → 输出固定格式的兜底小票
     *   tpl.enabled=false 且非强制 → 跳过不打印
     */
    fun printOrder(order: JSONObject, type: String?, force: Boolean = false): JSONObject {
        // 模板已关闭且非强制打印 → 跳过
        val tpl = store.receiptTpl(type)
        // force lets printTest print even when the template for this type is switched off.
        if (!force && isTplOff(tpl)) {
            // Nothing is sent and no job is logged. The type field falls back to the
            // shopping-receipt name when type is null.
            return JSONObject().put("skipped", true).put("reason", "tpl_off").put("type", type ?: "购物小票")
        }
        return send(buildReceipt(order, tpl), "小票")
    }

    /** 打印自测小票 */
    fun printTest(): JSONObject {
        val o = JSONObject()
        // The default name is used both when the store object is missing and when it lacks
        // name.
        o.put("store_name", store.state().optJSONObject("store")?.optString("name", "智汇云店") ?: "智汇云店")
        // Uses the last five digits of the epoch millis, so 1700000012345 gives TEST-12345.
        // Leading zeros are dropped, so a remainder of 42 gives TEST-42.
        o.put("order_no", "TEST-" + (System.currentTimeMillis() % 100000))
        o.put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
        o.put("emp_name", store.state().optJSONObject("emp")?.optString("name", "管理员") ?: "管理员")
        // A single 0.01 item, so the test receipt exercises the item, total and payment lines.
        val items = JSONArray(); items.put(JSONObject().put("name", "测试商品").put("quantity", 1).put("amount", 0.01))
        o.put("items", items)
        o.put("total_amount", 0.01); o.put("pay_amount", 0.01); o.put("pay_method", "现金")
        // 自测强制打印，不受模板关闭影响
        return printOrder(o, null, force = true)
    }

    /** 打印价签（单品一张）：商品名 +（可选）条码 + 零售价 +（可选）规格 */
    fun printLabel(goods: JSONObject): JSONObject {
        // The name is printed centred at size 1, then the size is reset before the remaining
        // lines. The centring stays on for the rest of the label.
        val b = ArrayList<ByteArray>()
        b.add(EscPos.init())
        b.add(EscPos.align(1)); b.add(EscPos.charSize(1))
        b.add(EscPos.text(goods.optString("name", "商品")))
        b.add(EscPos.charSize(0))
        // The barcode and spec lines are left out entirely when their values are blank.
        goods.optString("barcode").takeIf { it.isNotBlank() }?.let { b.add(EscPos.text("条码:$it")) }
        b.add(EscPos.text("零售价:¥${money(goods.opt("price"))}"))
        goods.optString("spec").takeIf { it.isNotBlank() }?.let { b.add(EscPos.text("规格:$it")) }
        // Labels feed 2 lines before cutting, whereas receipts feed 3.
        b.add(EscPos.feed(2)); b.add(EscPos.cut())
        return send(concat(b), "标签")
    }

    /** 独立开钱箱（不打印）。返回 {ok, via} 或 {ok:false, msg} */
    fun openDrawer(): JSONObject {
        return try {
            // Sends only the drawer-kick command. Unlike send, it writes no print-job record.
            val (_, name) = output(EscPos.openDrawer())
            JSONObject().put("ok", true).put("via", name)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("msg", e.message)
        }
    }

    /* ============ 小票模板渲染为 ESC/POS ============ */

    private fun buildReceipt(order: JSONObject, tpl: JSONObject?): ByteArray {
        val on = tplEnabled(tpl)
        // When the template is disabled, fields is replaced with an empty object.
        val f = if (on) (tpl?.optJSONObject("fields") ?: JSONObject()) else JSONObject()
        val t = tpl?.optJSONObject("texts") ?: JSONObject()
        val s = tpl?.optJSONObject("styles") ?: JSONObject()
        // The order array is honoured only when fields is non-empty, so a template with order but
        // no fields prints the fallback layout.
        val tplOrder: JSONArray? = if (on && tpl != null && tpl.has("order")) tpl.optJSONArray("order") else null

        val b = ArrayList<ByteArray>()
        // init resets the printer before anything else, so styles left over from an earlier job do
        // not carry into this receipt.
        b.add(EscPos.init()); b.add(EscPos.lineSpace(24))   // 行距 24

        val items = order.optJSONArray("items") ?: JSONArray()

        // An order array that is present but empty also falls through to the fallback layout.
        if (tplOrder != null && tplOrder.length() > 0) {
            for (i in 0 until tplOrder.length()) {
                val key = tplOrder.optString(i)
                // blank, hr, g_head, g_line, g_total and attr keys print regardless of the fields
                // switches and styles. Any other key goes to lineByKey, gated by its fields
                // switch, and unknown keys produce empty output there.
                when (key) {
                    "blank" -> b.add(EscPos.lf())
                    "hr"    -> b.add(EscPos.hr())
                    "g_head" -> b.add(EscPos.row3("品名", "数量", "小计", WIDTH))
                    "g_line" -> {
                        for (j in 0 until items.length()) {
                            // The number prefix uses j + 1, so skipped non-object entries still
                            // consume a number: items [obj, null, obj] print as "1." and "3.".
                            val it = items.optJSONObject(j) ?: continue
                            val nm = (j + 1).toString() + "." + it.optString("name")
                            // The quantity is read as a string and printed as stored, for example
                            // "2.5" stays "2.5".
                            val qty = it.optString("quantity", "1")
                            b.add(EscPos.row3(nm, qty, money(it.opt("amount")), WIDTH))
                            val sp = it.optString("specs")
                            if (sp.isNotBlank()) b.add(EscPos.text("   规格：" + sp))
                        }
                    }
                    "g_total" -> {
                        // optInt truncates fractional quantities, and a non-object entry counts as
                        // 1. Quantities 2 and 3 plus a null entry sum to 6.
                        var sum = 0; for (k in 0 until items.length()) sum += items.optJSONObject(k)?.optInt("quantity", 1) ?: 1
                        // The money column shows the order's total_amount, not a sum of the item
                        // amounts.
                        b.add(EscPos.row3("合计:", sum.toString(), money(order.opt("total_amount")), WIDTH))
                    }
                    "attr1", "attr2", "attr3", "attr4" -> {
                        // A text configured under the same key replaces the order value. Otherwise
                        // the value is labelled with the key's last digit, so attr2 with value
                        // "red" prints as 属性2:red.
                        val txt = t.optString(key, "")
                        if (txt.isNotBlank()) b.add(EscPos.text(txt))
                        else { val v = order.optString(key); if (v.isNotBlank()) b.add(EscPos.text("属性" + key.last() + ":" + v)) }
                    }
                    else -> b.add(lineByKey(key, order, t, s, isOn(on, f, key, defaultOn(key))))
                }
            }
        } else {
            // The fallback layout reads the order fields directly, with the store name centred at
            // size 1.
            b.add(EscPos.align(1)); b.add(EscPos.charSize(1)); b.add(EscPos.text(order.optString("store_name", "智汇云店"))); b.add(EscPos.charSize(0))
            b.add(EscPos.align(0)); b.add(EscPos.hr())
            b.add(EscPos.text("订单号:${order.optString("order_no")}"))
            b.add(EscPos.text("时间:${order.optString("created_at")}"))
            b.add(EscPos.text("收银员:${order.optString("emp_name")}"))
            b.add(EscPos.hr())
            b.add(EscPos.row3("品名", "数量", "小计", WIDTH))
            for (j in 0 until items.length()) {
                val it = items.optJSONObject(j) ?: continue
                val nm = (j + 1).toString() + "." + it.optString("name")
                val qty = it.optString("quantity", "1")
                b.add(EscPos.row3(nm, qty, money(it.opt("amount")), WIDTH))
                val sp = it.optString("specs"); if (sp.isNotBlank()) b.add(EscPos.text("   规格：" + sp))
            }
            b.add(EscPos.hr())
            var sum = 0; for (k in 0 until items.length()) sum += items.optJSONObject(k)?.optInt("quantity", 1) ?: 1
            b.add(EscPos.row3("合计:", sum.toString(), money(order.opt("total_amount")), WIDTH))
            // The discount line appears only when discount_amount is strictly positive; a missing
            // value counts as 0.
            if (order.optDouble("discount_amount", 0.0) > 0) b.add(EscPos.text("优惠:"+money(order.opt("discount_amount"))))
            // The paid amount is printed at size 1, then the size is reset so the payment method
            // line returns to normal size.
            b.add(EscPos.charSize(1)); b.add(EscPos.text("实付:¥" + money(order.opt("pay_amount")))); b.add(EscPos.charSize(0))
            b.add(EscPos.text("支付方式:${order.optString("pay_method")}"))
            b.add(EscPos.hr()); b.add(EscPos.align(1)); b.add(EscPos.text("谢谢惠顾，欢迎下次光临"))
        }
        // Both the template and the fallback receipt end with a feed of 3 lines and a cut.
        b.add(EscPos.feed(3)); b.add(EscPos.cut())

        // The template output and the fallback output are joined into a single buffer and sent in
        // one write.
        return concat(b)
    }

    /** 模板启用时按 fields 里的开关决定是否输出，否则取默认值 */
    private fun isOn(on: Boolean, f: JSONObject, key: String, fallback: Boolean) =
        if (on) f.optBoolean(key, false) else fallback

    /**
     * Keys that count as visible by default when isOn is called with the template disabled.
     */
    private fun defaultOn(k: String): Boolean = when (k) {
        "footer","g_name","orderno","merchant","ordertime","g_total","due","pay","paid","g_qty","g_sub","store","cashier" -> true
        else -> false
    }

    private fun lineByKey(k: String, order: JSONObject, t: JSONObject, s: JSONObject, show: Boolean): ByteArray {
        // Returning an empty array lets the caller add the result unconditionally.
        if (!show) return byteArrayOf()

        val style = s.optJSONObject(k)
        val b = ArrayList<ByteArray>()
        // A size of 0 or no style leaves the current size unchanged, and no reset is emitted
        // afterwards.
        val size = style?.optInt("size", 0) ?: 0
        if (size > 0) b.add(EscPos.charSize(size))
        if (style?.optString("font") == "加粗") b.add(EscPos.bold(true))
        // Alignment is always emitted, defaulting to left, so the alignment of one template line
        // does not leak into the next.
        when (style?.optString("align")) {
            "center" -> b.add(EscPos.align(1))
            "right"  -> b.add(EscPos.align(2))
            else     -> b.add(EscPos.align(0))
        }

        // Labelled lines still print when the order field is missing, for example "订单号:" with
        // nothing after it. The member lines become empty instead and are then skipped.
        val line = when (k) {
            "header"   -> t.optString("header", "欢迎光临")
            "footer"   -> t.optString("footer", "谢谢惠顾，欢迎下次光临")
            "remark"   -> t.optString("remark", "").ifBlank { order.optString("remark", "") }
            "store"    -> order.optString("store_name")
            "merchant" -> order.optString("store_name")
            "cashier"  -> "收银员:" + order.optString("emp_name")
            "orderno"  -> "订单号:" + order.optString("order_no")
            "serial"   -> "流水号:" + order.optString("order_no")
            "cashierno"-> "收银员工号:" + order.optString("emp_no")
            "ordertime"-> "下单时间:" + order.optString("created_at")
            "printtime"-> "打印时间:" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            "change"   -> "找零:" + money(order.opt("change"))
            "due"      -> "应收:" + money(order.opt("total_amount"))
            "paid"     -> "实收:" + money(order.opt("pay_amount"))
            "orig"     -> "原价:" + money(order.opt("original_amount"))
            "pay"      -> "支付方式:" + order.optString("pay_method")
            "channel"  -> "交易渠道:" + order.optString("pay_method")
            "qty"      -> {
                // Counts items with the same rule as g_total: non-object entries and missing
                // quantities each count as 1.
                var n = 0; val a = order.optJSONArray("items") ?: JSONArray(); for (i in 0 until a.length()) n += a.optJSONObject(i)?.optInt("quantity", 1) ?: 1
                "件数:" + n
            }
            "market"   -> order.optString("market_name")
            "member"   -> order.optString("member_name").takeIf{it.isNotBlank()}?.let{"会员:$it"} ?: ""
            "mphone"   -> order.optString("member_phone").takeIf{it.isNotBlank()}?.let{"会员手机:$it"} ?: ""
            "mbal"     -> order.optString("member_balance").takeIf{it.isNotBlank()}?.let{"余额:$it"} ?: ""
            else -> ""
        }

        // The style bytes are still emitted when the line text is blank; only the text itself is
        // skipped.
        if (line.isNotBlank()) b.add(EscPos.text(line))
        // Bold and size are turned back off so the next template line starts at normal weight and
        // size.
        if (style?.optString("font") == "加粗") b.add(EscPos.bold(false))
        if (size > 0) b.add(EscPos.charSize(0))
        return concat(b)
    }

    /** 发送并记录打印任务 */
    private fun send(bytes: ByteArray, label: String): JSONObject {
        // A print job is logged only after output succeeds. A failure returns msg and leaves the
        // job log unchanged.
        return try {
            val (_, printer) = output(bytes)
            store.appendPrintJob(JSONObject().apply {
                put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())); put("type", label); put("ok", true)
            })
            JSONObject().put("ok", true).put("printer", printer)
        } catch (e: Exception) { JSONObject().put("ok", false).put("msg", e.message) }
    }

    /** 透传：把调用方构造好的一段 ESC/POS 字节直接推给打印机 */
    fun sendRaw(bytes: ByteArray): JSONObject {
        return try {
            // Sends the caller's bytes unchanged with no init or cut added, and writes no job
            // record.
            val (_, printer) = output(bytes)
            JSONObject().put("ok", true).put("printer", printer)
        } catch (e: Exception) { JSONObject().put("ok", false).put("msg", e.message) }
    }

    /* ============ USB 小票机枚举 / 连接 / 测试 ============ */

    /** 列出当前接入的 USB 设备 [{name,key,vid,pid,printer,permission}] */
    fun listUsb(): JSONArray {
        val arr = JSONArray()
        // The name prefers product over name. Missing keys fall back to "", 0 or false so every
        // entry has the same fields.
        for (d in usb.list()) arr.put(JSONObject()
            .put("name", (d["product"] ?: d["name"] ?: "").toString())
            .put("key", d["key"] ?: "").put("vid", d["vid"] ?: 0).put("pid", d["pid"] ?: 0)
            .put("printer", d["printer"] ?: false).put("permission", d["permission"] ?: false))
        return arr
    }

    /** 测试 USB 小票机：连接并打印一行自检文字 */
    fun testUsb(selector: String?, baud: Int): JSONObject {
        return try {
            // Opens the given selector and baud directly, ignoring the saved settings and not
            // saving these values. The connection stays open afterwards, and ensureUsb reuses it
            // whenever a USB selector is configured.
            usb.open(selector, baud)
            val devName = usb.deviceName()
            // The self-test feeds 2 lines but does not cut.
            usb.write(EscPos.init() + EscPos.align(1) + EscPos.charSize(1)
                    + EscPos.text("USB 连接测试成功") + EscPos.charSize(0)
                    + EscPos.text(devName) + EscPos.feed(2))
            JSONObject().put("ok", true).put("device", devName)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("msg", e.message)
        }
    }

    fun closeUsb() { usb.close() }

    private fun concat(list: List<ByteArray>): ByteArray {
        // The total length is computed first so that the output is allocated once. The chunks are
        // then copied in list order.
        val total = list.sumOf { it.size }
        val out = ByteArray(total); var p = 0
        for (a in list) { System.arraycopy(a, 0, out, p, a.size); p += a.size }
        return out
    }

    /* ============ 蓝牙打印机发现 / 连接 ============ */

    /** 列出已配对的蓝牙设备 [{name,address,printer,connected}]，供选择打印机 */
    fun listPrinters(): JSONArray {
        val arr = JSONArray()
        for (d in bt.pairedDevices()) arr.put(JSONObject()
            .put("name", d["name"] ?: "").put("address", d["address"] ?: "")
            .put("printer", d["printer"] ?: false).put("connected", bt.isConnected && bt.deviceAddress == d["address"]))
        return arr
    }

    /** 连接选定的蓝牙打印机，成功后保存其地址 */
    fun connectPrinter(address: String?): JSONObject {
        return try {
            // The address is saved only when the connection succeeds, taken from bt.deviceAddress,
            // or "" if that is null. ensureConnected later passes a blank saved address as null.
            if (bt.connect(address)) {
                store.patchSettings(JSONObject().put("printer_bt_address", bt.deviceAddress ?: ""))
                JSONObject().put("ok", true).put("name", bt.deviceName ?: "")
            } else JSONObject().put("ok", false).put("msg", "连接失败")
        } catch (e: Exception) { JSONObject().put("ok", false).put("msg", e.message) }
    }
}
