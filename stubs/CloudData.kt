// 云端替身（stand-in）：不是真正的云端服务器，只按 App（PosBridge / ApiClient）的接口调用写成。
// 本文件是内存数据（构造时写入种子）和各接口的计算。
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** 接口拒绝：code 1 为业务错误（HTTP 200），401/403/404 同时作 HTTP 状态码 */
internal class Refuse(val code: Int, msg: String) : Exception(msg)

internal class CloudData {

    companion object {
        const val LATEST = "1.0.91"
        // 不需要 token 的接口
        val OPEN = setOf("bind", "login", "send_sms", "register", "forgot_password", "app_check_update", "license_sync")
        // App 调用的全部接口，其余一律 404
        val NAMES = OPEN + ("unbind emp_switch device_emp heartbeat sync_goods sync_categories settings_sync mobile_goods " +
            "goods_create barcode_lookup sku_code_lookup stock goods_rank goods_order_save guqing_save mobile_upload " +
            "member_query member_list member_create member_auto_create member_manage member_gift gift_card_sale " +
            "pos_member_cards mobile_card_package credit coupon_verify order_create order_refund order_list report sync " +
            "wxpay_micropay alipay_pay shouqianba_pay shouqianba_query shouqianba_status wxpay_auth_openid hang tables " +
            "table_status table_orders scan_notify callnum shift schedule print_log print_test_to print_log_clear").split(" ")
    }

    private val rnd = SecureRandom()
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private fun now(): String = fmt.format(Date())

    // ===== 种子 =====
    private val store = obj("id" to 1, "name" to "示例门店", "expire_time" to "2025-06-30 23:59:59")
    private val emps = mutableListOf(
        obj("id" to 1, "name" to "店长", "no" to "001", "phone" to "13800000001"),
        obj("id" to 2, "name" to "收银员", "no" to "002", "phone" to "13800000002"))
    private val pwd = mutableMapOf(1 to "123456", 2 to "123456")   // 密码单独存，从不外发
    private val cats = listOf(obj("id" to 1, "name" to "饮料"), obj("id" to 2, "name" to "零食"))
    private val goods = mutableListOf(
        goodsOf(1, "可乐", 3.0, "6901234567890", "SN001", 1, 100),
        goodsOf(2, "矿泉水", 2.0, "6901234567891", "SN002", 1, 50),
        goodsOf(3, "薯片", 6.5, "6901234567892", "SN003", 2, 20))
    private var version = 1   // 商品版本号，每次变更 +1
    private val goodsVer = HashMap<Int, Int>().apply { goods.forEach { put(it.i("id"), 1) } }
    private var stockAt = now()   // 库存最后变动时间
    private val members = mutableListOf(obj("id" to 1, "name" to "张三", "phone" to "13900000001",
        "card_no" to "M0001", "balance" to 100.0, "points" to 0))
    private val packages = listOf(obj("id" to 1, "name" to "充100送20", "price" to 100.0, "value" to 120.0))
    private val coupons = mutableListOf(obj("code" to "CP1001", "value" to 5.0, "used" to false))
    private val tables = mutableListOf(obj("id" to 1, "name" to "A1", "status" to "free"), obj("id" to 2, "name" to "A2", "status" to "free"))
    private val features = obj("member" to 1, "table" to 1, "shift" to 1)
    private val pointsRate = 1.0   // 每消费 1 元积 1 分
    private val qtyPromo = JSONArray()
    private val ads = JSONArray()
    private var goodsOrder = JSONArray()
    private var guqing = JSONArray()
    private val files = HashMap<String, Pair<String, ByteArray>>().apply {
        put("/download/pos-$LATEST.apk", "application/vnd.android.package-archive" to "PK\u0003\u0004stand-in".toByteArray())
    }

    // ===== 运行中产生的数据 =====
    private val sessions = HashMap<String, JSONObject>()   // token → {emp_id, device_id}
    private val devices = HashMap<String, JSONObject>()             // device_id → 设备
    private val smsCodes = HashMap<String, String>()
    private val cards = mutableListOf<JSONObject>()
    private val credits = mutableListOf<JSONObject>()   // 挂账流水
    private val orders = mutableListOf<JSONObject>()
    private val refunds = mutableListOf<JSONObject>()
    private val hangs = mutableListOf<JSONObject>()
    private val calls = mutableListOf<JSONObject>()
    private val shifts = mutableListOf<JSONObject>()
    private val schedules = mutableListOf<JSONObject>()
    private val printLog = mutableListOf<JSONObject>()
    private val scanQueue = mutableListOf<JSONObject>()   // 扫码点单队列：替身里无人扫码，始终为空
    private val seq = mutableMapOf("emp" to 2, "goods" to 3, "member" to 1)
    private fun next(k: String): Int = ((seq[k] ?: 0) + 1).also { seq[k] = it }

    /** 处理一个接口请求，返回 (HTTP 状态, 答复 JSON 文本)；整段加锁，线程安全 */
    @Synchronized
    fun respond(name: String, text: String, token: String, host: String): Pair<Int, String> = try {
        if (name !in NAMES) throw Refuse(404, "接口不存在：$name.php")
        val b = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) { fail("请求体不是有效的 JSON") }
        val ses = if (name in OPEN) JSONObject() else sessions[token] ?: throw Refuse(401, "登录已失效，请重新登录")
        200 to obj("code" to 0, "msg" to "", "data" to call(name, b, token, ses, host)).toString()
    } catch (r: Refuse) {
        (if (r.code == 1) 200 else r.code) to obj("code" to r.code, "msg" to r.message).toString()
    }

    /** 取 /uploads/ 或 /download/ 下存的文件：(类型, 字节) */
    @Synchronized
    fun file(path: String): Pair<String, ByteArray>? = files[path]

    private fun call(name: String, b: JSONObject, token: String, ses: JSONObject, host: String): Any = when (name) {
        // ----- 账号 / 设备 -----
        "bind", "login" -> signIn(b, name == "bind")
        "unbind" -> {
            val dev = b.s("device_id")
            sessions.entries.removeAll { it.key == token || (dev.isNotEmpty() && it.value.s("device_id") == dev) }
            devices.remove(dev)
            obj("device_id" to dev, "unbound" to true)
        }
        "emp_switch" -> when (b.s("action")) {
            "list" -> list(emps)
            "switch" -> {
                val e = checkPwd(emps.find { it.i("id") == b.i("emp_id") } ?: fail("员工不存在"), b.s("password"))
                ses.put("emp_id", e.i("id")); obj("emp" to e)
            }
            else -> badAction(b)
        }
        "device_emp" -> {
            if (b.s("action") != "bind") badAction(b)
            val e = emps.find { it.i("id") == b.i("emp_id") } ?: fail("员工不存在")
            ses.put("emp_id", e.i("id"))
            obj("emp" to e, "device_id" to ses.s("device_id"))
        }
        "send_sms" -> {
            val phone = need(b, "phone", "手机号")
            if (!phone.matches(Regex("1\\d{10}"))) fail("手机号格式不正确")
            val code = String.format("%06d", rnd.nextInt(1_000_000))
            smsCodes[phone] = code
            println("[sms] $phone $code")
            obj("phone" to phone, "sent" to true)
        }
        "register" -> {
            val phone = need(b, "phone", "手机号"); val pw = need(b, "password", "密码"); val code = need(b, "code", "验证码")
            if (emps.any { it.s("phone") == phone }) fail("该手机号已注册")
            useCode(phone, code)
            val id = next("emp")
            val e = obj("id" to id, "name" to b.s("name").ifEmpty { "员工${phone.takeLast(4)}" }, "no" to "%03d".format(id), "phone" to phone)
            emps.add(e); pwd[id] = pw
            obj("emp" to e)
        }
        "forgot_password" -> {
            val phone = need(b, "phone", "手机号"); val code = need(b, "code", "验证码"); val pw = need(b, "password", "新密码")
            val e = emps.find { it.s("phone") == phone } ?: fail("账号不存在")
            useCode(phone, code)
            pwd[e.i("id")] = pw
            obj("phone" to phone, "reset" to true)
        }

        // ----- 授权 / 心跳 / 更新 -----
        "heartbeat" -> throw Refuse(403, "门店已到期（${store.s("expire_time")}），请联系平台续费")
        "license_sync" -> throw Refuse(403, "授权校验未通过：门店已到期（${store.s("expire_time")}）")
        "app_check_update" -> {
            val cur = b.s("current")
            obj("has_update" to (cmpVer(LATEST, cur) > 0), "version" to LATEST, "url" to "http://$host/download/pos-$LATEST.apk")
        }

        // ----- 商品 / 分类 / 设置 -----
        "sync_goods" -> {
            val last = b.i("last_version"); val all = b.optBoolean("force") || b.i("force") != 0 || last <= 0
            obj("list" to JSONArray(goods.filter { all || (goodsVer[it.i("id")] ?: 0) > last }), "version" to version)
        }
        "sync_categories" -> list(cats)
        "settings_sync" -> obj("features" to features, "points_rate" to pointsRate, "qty_promo_rules" to qtyPromo,
            "subscreen_ads" to ads, "guqing_list" to guqing, "goods_order" to goodsOrder, "goods_stock_updated_at" to stockAt)
        "goods_create" -> saveGoods(b, null)
        "mobile_goods" -> when (b.s("action")) {
            "create" -> saveGoods(b, null)
            "update" -> saveGoods(b, findGoods(b.i("id")))
            "delete" -> {
                val g = findGoods(b.i("id"))
                goods.remove(g); goodsVer.remove(g.i("id")); version++
                obj("id" to g.i("id"), "deleted" to true)
            }
            else -> badAction(b)
        }
        "barcode_lookup" -> {
            val code = need(b, "barcode", "条码")
            goods.find { it.s("barcode") == code } ?: throw Refuse(404, "未找到条码为 $code 的商品")
        }
        "sku_code_lookup" -> {
            val code = need(b, "barcode", "商品编码")
            goods.find { it.s("sn").equals(code, true) } ?: goods.find { it.s("barcode") == code }
                ?: throw Refuse(404, "未找到编码为 $code 的商品")
        }
        "stock" -> when (b.s("action")) {
            "query" -> list(goods).put("updated_at", stockAt)
            "adjust" -> {
                val g = findGoods(idOf(b, "goods_id"))
                val q = b.d("qty"); if (q == 0.0) fail("调整数量不能为 0")
                val before = g.d("stock"); setStock(g, max(0.0, before + q))
                obj("goods_id" to g.i("id"), "before" to before, "stock" to g.d("stock"))
            }
            else -> badAction(b)
        }
        "goods_rank" -> {
            val sold = LinkedHashMap<Int, JSONObject>()
            for (o in orders) for (it in items(o)) {
                val r = sold.getOrPut(it.i("goods_id")) { obj("goods_id" to it.i("goods_id"), "name" to it.s("name"), "quantity" to 0.0, "amount" to 0.0) }
                val q = it.d("quantity") - it.d("refunded")
                r.put("quantity", r.d("quantity") + q).put("amount", r2(r.d("amount") + it.d("amount") * q / it.d("quantity")))
            }
            val lim = if (b.i("limit") > 0) b.i("limit") else 20
            obj("list" to JSONArray(sold.values.filter { it.d("quantity") > 0 }.sortedByDescending { it.d("quantity") }.take(lim)))
        }
        "goods_order_save" -> { goodsOrder = b.optJSONArray("list") ?: fail("商品顺序不能为空"); obj("list" to goodsOrder) }
        "guqing_save" -> { guqing = b.optJSONArray("list") ?: JSONArray(); obj("list" to guqing) }
        "mobile_upload" -> upload(need(b, "image", "图片"))

        // ----- 会员 / 卡 / 挂账 / 券 -----
        "member_query" -> {
            val kw = b.s("keyword").ifEmpty { b.s("phone") }.ifEmpty { b.s("card_no") }.ifEmpty { fail("请输入手机号、卡号或姓名") }
            members.find { it.s("phone") == kw || it.s("card_no") == kw } ?: members.find { it.s("name").contains(kw) } ?: fail("未找到会员")
        }
        "member_list" -> {
            val kw = b.s("keyword")
            val l = members.filter { m -> listOf("phone", "card_no", "name").any { m.s(it).contains(kw) } }
            obj("list" to JSONArray(l), "total" to l.size)
        }
        "member_create" -> newMember(need(b, "phone", "手机号"), b.s("name"), b.s("card_no"))
        "member_auto_create" -> {
            val no = need(b, "card_no", "卡号")
            members.find { it.s("card_no") == no } ?: newMember("", "会员$no", no)
        }
        "member_manage" -> {
            val m = findMember(idOf(b, "member_id"))
            when (b.s("action")) {
                "recharge" -> {
                    val amt = b.d("amount"); if (amt <= 0) fail("充值金额必须大于 0")
                    m.put("balance", r2(m.d("balance") + amt + max(0.0, b.d("gift"))))
                }
                "update" -> {
                    val phone = if (b.has("phone")) b.s("phone") else m.s("phone")
                    if (phone.isNotEmpty() && members.any { it !== m && it.s("phone") == phone }) fail("手机号已被其他会员使用")
                    for (k in listOf("name", "card_no")) if (b.has(k)) m.put(k, b.s(k))
                    m.put("phone", phone)
                }
                "delete" -> { members.remove(m); obj("member_id" to m.i("id"), "deleted" to true) }
                else -> badAction(b)
            }
        }
        "member_gift" -> {
            val m = findMember(b.i("member_id")); val p = b.i("points"); if (p <= 0) fail("赠送积分必须大于 0")
            m.put("points", m.i("points") + p)
        }
        "gift_card_sale" -> {
            val amt = b.d("amount"); if (amt <= 0) fail("售卡金额必须大于 0")
            if (b.i("member_id") > 0) findMember(b.i("member_id"))
            newCard(b.i("member_id"), 0, "礼品卡", amt, amt, "G")
        }
        "pos_member_cards" -> when (b.s("action")) {
            "list" -> list(cards.filter { b.i("member_id") <= 0 || it.i("member_id") == b.i("member_id") })
            "sell" -> {
                val m = findMember(b.i("member_id"))
                val p = packages.find { it.i("id") == b.i("package_id") } ?: fail("卡套餐不存在")
                newCard(m.i("id"), p.i("id"), p.s("name"), p.d("price"), p.d("value"), "C")
            }
            else -> badAction(b)
        }
        "mobile_card_package" -> if (b.s("action") == "list") list(packages) else badAction(b)
        "credit" -> {
            val mid = b.i("member_id")
            when (val a = b.s("action")) {
                "add", "repay" -> {
                    findMember(mid)
                    val amt = b.d("amount"); if (amt <= 0) fail("金额必须大于 0")
                    if (a == "repay" && amt > owed(mid) + 0.001) fail("还款金额超过欠款")
                    credits.add(obj("member_id" to mid, "type" to a, "amount" to amt, "remark" to b.s("remark"), "created_at" to now()))
                    obj("member_id" to mid, "balance" to owed(mid))
                }
                "list" -> {
                    val l = credits.filter { mid <= 0 || it.i("member_id") == mid }.reversed()
                    obj("list" to JSONArray(l), "balance" to owed(mid))
                }
                else -> badAction(b)
            }
        }
        "coupon_verify" -> {
            val code = need(b, "code", "券码")
            val c = coupons.find { it.s("code") == code } ?: fail("券码不存在")
            when (b.s("action")) {
                "query" -> c
                "verify" -> {
                    if (c.optBoolean("used")) fail("该券已使用（${c.s("used_at")}）")
                    c.put("used", true).put("used_at", now()).put("order_no", b.s("order_no"))
                }
                else -> badAction(b)
            }
        }

        // ----- 订单 / 报表 -----
        "order_create" -> createOrder(b, ses)
        "sync" -> {
            val src = b.optJSONArray("orders") ?: b.optJSONArray("list") ?: JSONArray()
            var n = 0; var skipped = 0; var failed = 0
            for (k in 0 until src.length()) {
                val o = src.optJSONObject(k) ?: continue
                if (orders.any { it.s("order_no") == o.s("order_no") }) { skipped++; continue }
                try { createOrder(o, ses); n++ } catch (r: Refuse) { failed++ }
            }
            obj("count" to n, "skipped" to skipped, "failed" to failed)
        }
        "order_refund" -> refund(b)
        "order_list" -> {
            val l = orders.filter { (b.s("order_no").isEmpty() || it.s("order_no") == b.s("order_no")) && inDays(b, it) }.reversed()
            obj("list" to JSONArray(l.take(if (b.i("limit") > 0) b.i("limit") else 100)), "total" to l.size)
        }
        "report" -> sums(orders.filter { inDays(b, it) }, refunds.filter { inDays(b, it) })

        // ----- 支付（计费替身：一律未支付）-----
        "wxpay_micropay", "alipay_pay", "shouqianba_pay", "shouqianba_query" ->
            obj("paid" to false, "status" to "NOTPAY", "order_no" to b.s("order_no"))
        "shouqianba_status" -> obj("activated" to false)
        "wxpay_auth_openid" -> fail("微信支付未开通")

        // ----- 挂单 / 桌台 / 叫号 -----
        "hang" -> hang(b)
        "tables" -> list(tables)
        "table_status" -> {
            findTable(idOf(b, "table_id")).put("status", need(b, "status", "状态"))
        }
        "table_orders" -> {
            val t = findTable(b.i("table_id"))
            obj("table" to t, "hangs" to JSONArray(hangs.filter { it.i("table_id") == t.i("id") }),
                "orders" to JSONArray(orders.filter { it.i("table_id") == t.i("id") }.reversed()))
        }
        "scan_notify" -> list(scanQueue)
        "callnum" -> when (b.s("action")) {
            "take" -> obj("number" to next("callnum"), "status" to "waiting", "created_at" to now()).also { calls.add(it) }
            "call" -> {
                val c = (if (b.i("number") > 0) calls.find { it.i("number") == b.i("number") } else calls.find { it.s("status") == "waiting" })
                    ?: fail("没有可叫的号")
                c.put("status", "called").put("called_at", now())
            }
            "list" -> obj("list" to JSONArray(calls), "waiting" to calls.count { it.s("status") == "waiting" })
            else -> badAction(b)
        }

        // ----- 班次 / 排班 / 云打印 -----
        "shift" -> {
            val open = shifts.find { it.s("status") == "open" }
            when (b.s("action")) {
                "start" -> {
                    if (open != null) fail("已有未结束的班次")
                    obj("id" to next("shift"), "emp_id" to ses.i("emp_id"), "start_cash" to b.d("start_cash"),
                        "start_time" to now(), "status" to "open").also { shifts.add(it) }
                }
                "current" -> (open ?: fail("当前没有进行中的班次")).let { merge(copy(it), shiftSums(it)) }
                "end" -> {
                    if (open == null) fail("当前没有进行中的班次")
                    merge(open, shiftSums(open)).put("end_cash", b.d("end_cash")).put("end_time", now()).put("status", "closed")
                }
                else -> badAction(b)
            }
        }
        "schedule" -> when (b.s("action")) {
            "save" -> {
                val date = need(b, "date", "日期"); val e = emps.find { it.i("id") == b.i("emp_id") } ?: fail("员工不存在")
                val s = schedules.find { it.s("date") == date && it.i("emp_id") == e.i("id") }
                    ?: obj("id" to next("schedule"), "date" to date, "emp_id" to e.i("id")).also { schedules.add(it) }
                s.put("shift", need(b, "shift", "班次"))
            }
            "list" -> list(schedules.filter { (b.s("date").isEmpty() || it.s("date") == b.s("date")) && (b.i("emp_id") <= 0 || it.i("emp_id") == b.i("emp_id")) })
            else -> badAction(b)
        }
        "print_log" -> list(printLog.reversed())
        "print_test_to" -> obj("id" to next("print"), "printer" to b.s("printer").ifEmpty { "云打印机" }, "content" to "打印测试",
            "status" to "sent", "created_at" to now()).also { printLog.add(it) }
        "print_log_clear" -> obj("cleared" to printLog.size).also { printLog.clear() }
        else -> throw Refuse(404, "接口不存在：$name.php")
    }

    // ===== 账号 =====
    private fun signIn(b: JSONObject, bind: Boolean): JSONObject {
        val phone = need(b, "phone", "手机号"); val pw = need(b, "password", "密码")
        val e = checkPwd(emps.find { it.s("phone") == phone } ?: fail("账号不存在"), pw)
        val tok = ByteArray(16).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val out = obj("token" to tok, "store" to store, "emp" to e)
        var devId = ""
        if (bind) {
            devId = need(b, "device_id", "设备号")
            val d = devices.getOrPut(devId) { obj("id" to next("device"), "device_id" to devId) }
            d.put("name", b.s("device_name")).put("platform", b.s("platform").ifEmpty { "android" })
                .put("emp_id", e.i("id")).put("bind_time", now())
            out.put("device", d)
        }
        sessions[tok] = obj("emp_id" to e.i("id"), "device_id" to devId)
        return out
    }

    private fun checkPwd(e: JSONObject, pw: String): JSONObject =
        if (pw.isEmpty() || pwd[e.i("id")] != pw) fail("密码错误") else e

    private fun useCode(phone: String, code: String) {
        if (smsCodes[phone] != code) fail("验证码错误")
        smsCodes.remove(phone)
    }

    // ===== 商品 =====
    private fun goodsOf(id: Int, name: String, price: Double, barcode: String, sn: String, cat: Int, stock: Int) =
        obj("id" to id, "name" to name, "price" to price, "barcode" to barcode, "sn" to sn, "category_id" to cat, "stock" to stock)

    private fun findGoods(id: Int): JSONObject = goods.find { it.i("id") == id } ?: fail("商品不存在：$id")

    private fun touch(g: JSONObject) { version++; goodsVer[g.i("id")] = version }

    private fun setStock(g: JSONObject, v: Double) { g.put("stock", v); stockAt = now(); touch(g) }

    /** 新建（g0 为 null）或修改商品：先校验，再落数据 */
    private fun saveGoods(b: JSONObject, g0: JSONObject?): JSONObject {
        val name = if (g0 == null || b.has("name")) need(b, "name", "商品名称") else g0.s("name")
        val bc = if (b.has("barcode")) b.s("barcode") else g0?.s("barcode") ?: ""
        if (bc.isNotEmpty() && goods.any { it !== g0 && it.s("barcode") == bc }) fail("条码已存在：$bc")
        if (b.d("price") < 0) fail("价格不能为负")
        val g = g0 ?: goodsOf(next("goods"), name, 0.0, "", "", 0, 0).also { goods.add(it) }
        g.put("name", name).put("barcode", bc)
        if (b.has("price")) g.put("price", b.d("price"))
        if (b.has("sn")) g.put("sn", b.s("sn"))
        if (b.has("category_id")) g.put("category_id", b.i("category_id"))
        if (b.has("stock")) setStock(g, max(0.0, b.d("stock"))) else touch(g)
        return g
    }

    /** 图片：base64 或 data URL → /uploads/<文件> */
    private fun upload(raw: String): JSONObject {
        val m = Regex("^data:([\\w/+.-]+);base64,(.*)$", RegexOption.DOT_MATCHES_ALL).find(raw)
        val bytes = try { Base64.getMimeDecoder().decode(m?.groupValues?.get(2) ?: raw) } catch (e: Exception) { fail("图片不是有效的 base64") }
        val head = String(bytes.copyOf(4), Charsets.ISO_8859_1)   // 按文件头认类型
        val type = m?.groupValues?.get(1) ?: when {
            head == "\u0089PNG" -> "image/png"
            head.startsWith("\u00ff\u00d8") -> "image/jpeg"
            head.startsWith("GIF") -> "image/gif"
            else -> ""
        }
        if (bytes.isEmpty() || !type.startsWith("image/")) fail("不是可识别的图片")
        val path = "/uploads/img${next("upload")}." + type.removePrefix("image/").replace("jpeg", "jpg")
        files[path] = type to bytes
        return obj("url" to path)
    }

    // ===== 会员 / 卡 =====
    private fun findMember(id: Int): JSONObject = members.find { it.i("id") == id } ?: fail("会员不存在")

    private fun newMember(phone: String, name: String, cardNo: String): JSONObject {
        if (phone.isNotEmpty() && members.any { it.s("phone") == phone }) fail("手机号已是会员")
        if (cardNo.isNotEmpty() && members.any { it.s("card_no") == cardNo }) fail("卡号已存在")
        val id = next("member")
        return obj("id" to id, "name" to name.ifEmpty { "会员${phone.takeLast(4)}" }, "phone" to phone,
            "card_no" to cardNo.ifEmpty { "M%04d".format(id) }, "balance" to 0.0, "points" to 0).also { members.add(it) }
    }

    private fun newCard(mid: Int, pkg: Int, name: String, price: Double, value: Double, prefix: String): JSONObject {
        val id = next("card")
        return obj("id" to id, "card_no" to "$prefix%04d".format(id), "member_id" to mid, "package_id" to pkg, "name" to name,
            "price" to price, "balance" to value, "created_at" to now()).also { cards.add(it) }
    }

    /** 会员欠款 = 挂账合计 − 还款合计 */
    private fun owed(mid: Int): Double = r2(credits.filter { it.i("member_id") == mid }
        .sumOf { if (it.s("type") == "add") it.d("amount") else -it.d("amount") })

    // ===== 订单 =====
    private fun items(o: JSONObject): List<JSONObject> = o.optJSONArray("items").let { a ->
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /** 下单：全部校验通过后才扣库存、记订单 */
    private fun createOrder(b: JSONObject, ses: JSONObject): JSONObject {
        val no = need(b, "order_no", "订单号")
        if (orders.any { it.s("order_no") == no }) fail("订单号已存在：$no")
        val lines = items(b).map {
            val q = it.d("quantity"); if (q <= 0) fail("商品数量必须大于 0")
            if (it.i("goods_id") > 0) findGoods(it.i("goods_id"))
            val name = it.s("name").ifEmpty { goods.find { g -> g.i("id") == it.i("goods_id") }?.s("name") ?: "" }
            obj("goods_id" to it.i("goods_id"), "name" to name, "price" to it.d("price"), "quantity" to q,
                "amount" to if (it.has("amount")) it.d("amount") else r2(it.d("price") * q), "refunded" to 0.0)
        }
        if (lines.isEmpty()) fail("订单没有商品")
        val total = if (b.has("total_amount")) b.d("total_amount") else r2(lines.sumOf { it.d("amount") })
        val pay = if (b.has("pay_amount")) b.d("pay_amount") else total
        val method = b.s("pay_method").ifEmpty { "cash" }
        val m = if (b.i("member_id") > 0) findMember(b.i("member_id")) else null
        if (method == "balance" && (m?.d("balance") ?: -1.0) < pay) fail("会员余额不足")
        // 校验完毕，开始落数据
        for (l in lines) goods.find { it.i("id") == l.i("goods_id") }?.let { setStock(it, max(0.0, it.d("stock") - l.d("quantity"))) }
        if (m != null) {
            if (method == "balance") m.put("balance", r2(m.d("balance") - pay))
            m.put("points", m.i("points") + floor(pay * pointsRate).toInt())
        }
        return obj("order_no" to no, "items" to JSONArray(lines), "total_amount" to total, "pay_amount" to pay, "pay_method" to method,
            "member_id" to b.i("member_id"), "table_id" to b.i("table_id"), "emp_id" to ses.i("emp_id"), "shift_id" to openShift(),
            "remark" to b.s("remark"), "status" to "paid", "refund_amount" to 0.0, "created_at" to now()).also { orders.add(it) }
    }

    /** 退款：items 为空退全部剩余，否则按 goods_id + quantity 退；库存加回 */
    private fun refund(b: JSONObject): JSONObject {
        val no = need(b, "order_no", "订单号")
        val o = orders.find { it.s("order_no") == no } ?: fail("订单不存在：$no")
        val want = items(b)
        val plan = items(o).map { l ->
            val left = l.d("quantity") - l.d("refunded")
            l to if (want.isEmpty()) left else min(left, want.filter { it.i("goods_id") == l.i("goods_id") }
                .sumOf { if (it.has("quantity")) it.d("quantity") else left })
        }.filter { it.second > 0 }
        if (plan.isEmpty()) fail("没有可退的商品")
        val back = plan.map { (l, q) ->
            l.put("refunded", l.d("refunded") + q)
            goods.find { it.i("id") == l.i("goods_id") }?.let { setStock(it, it.d("stock") + q) }
            obj("goods_id" to l.i("goods_id"), "name" to l.s("name"), "quantity" to q, "amount" to r2(l.d("amount") * q / l.d("quantity")))
        }
        val amt = r2(back.sumOf { it.d("amount") })
        if (o.s("pay_method") == "balance") members.find { it.i("id") == o.i("member_id") }?.let { it.put("balance", r2(it.d("balance") + amt)) }
        val all = items(o).all { it.d("refunded") >= it.d("quantity") }
        o.put("refund_amount", r2(o.d("refund_amount") + amt)).put("status", if (all) "refunded" else "part_refunded")
        refunds.add(obj("order_no" to no, "amount" to amt, "pay_method" to o.s("pay_method"), "items" to JSONArray(back),
            "shift_id" to openShift(), "created_at" to now()))
        return obj("order_no" to no, "refund_amount" to amt, "status" to o.s("status"), "order" to o)
    }

    private fun openShift(): Int = shifts.find { it.s("status") == "open" }?.i("id") ?: 0

    /** date（单日）或 date_from / date_to（yyyy-MM-dd）过滤 */
    private fun inDays(b: JSONObject, r: JSONObject): Boolean {
        val d = r.s("created_at").take(10)
        val from = b.s("date_from").ifEmpty { b.s("date") }.take(10); val to = b.s("date_to").ifEmpty { b.s("date") }.take(10)
        return (from.isEmpty() || d >= from) && (to.isEmpty() || d <= to)
    }

    /** 订单与退款汇总，按支付方式分组 */
    private fun sums(os: List<JSONObject>, rs: List<JSONObject>): JSONObject {
        val by = LinkedHashMap<String, DoubleArray>()   // 方式 → [笔数, 金额, 退款]
        os.forEach { by.getOrPut(it.s("pay_method")) { DoubleArray(3) }.apply { this[0] += 1.0; this[1] += it.d("pay_amount") } }
        rs.forEach { by.getOrPut(it.s("pay_method")) { DoubleArray(3) }[2] += it.d("amount") }
        val oa = r2(os.sumOf { it.d("pay_amount") }); val ra = r2(rs.sumOf { it.d("amount") })
        return obj("order_count" to os.size, "order_amount" to oa, "refund_count" to rs.size, "refund_amount" to ra,
            "net_amount" to r2(oa - ra), "by_pay_method" to JSONArray(by.map { (k, v) ->
                obj("pay_method" to k, "count" to v[0].toInt(), "amount" to r2(v[1]), "refund_amount" to r2(v[2])) }))
    }

    private fun shiftSums(s: JSONObject) = sums(orders.filter { it.i("shift_id") == s.i("id") }, refunds.filter { it.i("shift_id") == s.i("id") })

    // ===== 挂单 / 桌台 =====
    private fun findTable(id: Int): JSONObject = tables.find { it.i("id") == id } ?: fail("桌台不存在")

    private fun findHang(b: JSONObject): JSONObject {
        val no = need(b, "hang_no", "挂单号")
        return hangs.find { it.s("hang_no") == no } ?: fail("挂单不存在：$no")
    }

    /** 去掉挂单；桌台上没有挂单了就置空闲 */
    private fun dropHangs(l: List<JSONObject>) {
        hangs.removeAll(l)
        for (t in l.map { it.i("table_id") }.toSet()) if (hangs.none { it.i("table_id") == t }) tables.find { it.i("id") == t }?.put("status", "free")
    }

    private fun hang(b: JSONObject): Any = when (b.s("action")) {
        "save" -> {
            val src = items(b); if (src.isEmpty()) fail("挂单没有商品")
            val tid = b.i("table_id"); if (tid > 0) findTable(tid).put("status", "busy")
            obj("hang_no" to "H%04d".format(next("hang")), "items" to b.getJSONArray("items"), "remark" to b.s("remark"), "table_id" to tid,
                "total_amount" to r2(src.sumOf { l -> if (l.has("amount")) l.d("amount") else l.d("price") * l.d("quantity") }),
                "created_at" to now()).also { hangs.add(it) }
        }
        "list" -> list(hangs)
        "view" -> findHang(b)
        "take" -> findHang(b).also { dropHangs(listOf(it)) }
        "delete" -> findHang(b).let { dropHangs(listOf(it)); obj("hang_no" to it.s("hang_no"), "deleted" to true) }
        "remark" -> findHang(b).put("remark", b.s("remark"))
        "take_by_table" -> hangs.filter { it.i("table_id") == b.i("table_id") }.let { dropHangs(it); list(it) }
        "delete_by_table" -> hangs.filter { it.i("table_id") == b.i("table_id") }.let { dropHangs(it); obj("table_id" to b.i("table_id"), "count" to it.size) }
        else -> badAction(b)
    }

    // ===== 小工具 =====
    private fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    private fun list(l: List<JSONObject>) = obj("list" to JSONArray(l))
    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun merge(o: JSONObject, p: JSONObject) = o.apply { p.keys().forEach { put(it, p.get(it)) } }
    private fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k).trim()
    private fun JSONObject.i(k: String): Int = if (isNull(k)) 0 else optInt(k, 0)
    private fun JSONObject.d(k: String): Double = if (isNull(k)) 0.0 else optDouble(k, 0.0).let { if (it.isNaN()) 0.0 else it }
    private fun idOf(b: JSONObject, k: String) = if (b.i(k) > 0) b.i(k) else b.i("id")
    private fun r2(x: Double) = Math.round(x * 100) / 100.0
    private fun fail(msg: String): Nothing = throw Refuse(1, msg)
    private fun need(b: JSONObject, k: String, label: String) = b.s(k).ifEmpty { fail("${label}不能为空") }
    private fun badAction(b: JSONObject): Nothing = fail("未知操作：${b.s("action")}")

    /** 版本号逐段比较：a > b 为正 */
    private fun cmpVer(a: String, b: String): Int {
        val x = a.split('.'); val y = b.split('.')
        for (k in 0 until max(x.size, y.size)) { val c = (x.getOrNull(k)?.toIntOrNull() ?: 0) - (y.getOrNull(k)?.toIntOrNull() ?: 0); if (c != 0) return c }
        return 0
    }
}
