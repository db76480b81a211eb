// 云端替身（stand-in）：不是真正的云端服务器，只按 App（PosBridge / ApiClient）的接口调用写成。
// 本文件是 HTTP 外壳：/api/pos/<name>.php 交给 CloudData 计算。
package stubs

/*
 * 字段约定（请求体 → data）：
 *  bind/login: phone, password（bind 另有 device_id）→ {token, store, emp, device}；unbind: device_id?
 *  emp_switch: action list | switch(emp_id, password)；device_emp: action bind, emp_id；send_sms: phone
 *  register: phone, password, code, name?；forgot_password: phone, code, password；app_check_update: current
 *  sync_goods: last_version, force → {list, version}；stock: action query | adjust(goods_id|id, qty) → {goods_id, before, stock}
 *  mobile_goods: action create|update|delete + id, name, price, barcode, sn, category_id, stock；goods_create 同 create
 *  goods_order_save / guqing_save: list；goods_rank: limit?；mobile_upload: image → {url}
 *  member_query: keyword；member_list: keyword?；member_create: phone, name?, card_no?；member_auto_create: card_no
 *  member_manage: action recharge(member_id, amount, gift?) | update(member_id, name/phone/card_no) | delete(member_id)
 *  member_gift: member_id, points；gift_card_sale: amount, member_id?；pos_member_cards: action list(member_id?) | sell(member_id, package_id)
 *  credit: action add|repay|list, member_id, amount → {member_id, balance} / {list, balance}；coupon_verify: action query|verify, code
 *  order_create、sync.php 的 orders[]: order_no, items[{goods_id,name,price,quantity,amount}], total_amount, pay_amount, pay_method, member_id?
 *  order_refund: order_no, items[{goods_id, quantity}]（空=全退）；order_list: order_no?, date?, limit?；report: date | date_from, date_to
 *  hang: action save(items, remark?, table_id?)→hang_no | list | view/take/delete/remark(hang_no) | take_by_table/delete_by_table(table_id)
 *  table_status: table_id, status；table_orders: table_id；callnum: action take | call(number?) | list
 *  shift: action start(start_cash?) | current | end(end_cash?)；schedule: action save(date, emp_id, shift) | list；print_test_to: printer?
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CloudStandIn {
    private val data = CloudData()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** 在 127.0.0.1 的空闲端口启动，返回 "http://127.0.0.1:<port>" */
    @Synchronized
    fun start(): String {
        server?.let { return "http://127.0.0.1:${it.address.port}" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val p = Executors.newFixedThreadPool(8) { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                runCatching { send(ex, 500, JSON, json(500, "替身内部错误：${e.message}")) }
            } finally { ex.close() }
        }
        s.start()
        server = s; pool = p
        return "http://127.0.0.1:${s.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path ?: "/"
        val get = ex.requestMethod.equals("GET", true)
        when {
            path.startsWith("/api/pos/") && path.endsWith(".php") -> {
                val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
                val token = ex.requestHeaders.getFirst("token") ?: ""
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
                val (status, body) = data.respond(path.removePrefix("/api/pos/").removeSuffix(".php"), text, token, host)
                send(ex, status, JSON, body.toByteArray(Charsets.UTF_8))
            }
            get && (path.startsWith("/uploads/") || path.startsWith("/download/")) -> {
                val f = data.file(path)
                if (f == null) page(ex, 404) else send(ex, 200, f.first, f.second)
            }
            get && path == "/pos/app/index.html" -> page(ex, 200)
            else -> page(ex, 404)
        }
    }

    /** 收银页面不在替身里：只给一张说明页 */
    private fun page(ex: HttpExchange, status: Int) {
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>云端替身</title></head><body>" +
            "<p>这是云端替身（stand-in），收银页面不在这个替身里。</p></body></html>"
        send(ex, status, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    private fun json(code: Int, msg: String): ByteArray =
        JSONObject().put("code", code).put("msg", msg).toString().toByteArray(Charsets.UTF_8)

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}
