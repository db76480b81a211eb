/*
 * Sends JSON POST requests to a cloud server and unwraps its reply envelope of code, msg and data.
 * The server root comes from base(), which takes the stored address (or the build default when it
 * is blank) and passes it through normalizeBase, so that request can append /api/pos/<path>.
 * request attaches the stored token, sends the payload and reads the reply body even on error
 * statuses. Failures surface as ApiException: -1 for transport, empty, HTML or non-JSON replies,
 * and the server's own code otherwise. isOnline turns a 5-second heartbeat call into a boolean.
 */
package com.belmefen.pos

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * 轻量 HTTP 客户端。
 *
 * 用 HttpURLConnection。所有接口都是 POST + application/json。
 */
class ApiClient(private val store: Store) {

    companion object {
        private const val TAG = "ApiClient"
    }

    /** 把用户在"云端地址"里任意写法 —— http://host/pos/app/index.php / .html / .html/ /
     *  末尾带斜杠 / 包括旧版"接口根路径" http://host/api/pos —— 全部规整为纯域名根地址。 */
    fun normalizeBase(s: String?): String {
        var b = (s ?: "").trim().trimEnd('/')
        b = b.replace(Regex("""(/pos/app)?/index\.(php|html?)$""", RegexOption.IGNORE_CASE), "")
        b = b.replace(Regex("""/api/pos/?$""", RegexOption.IGNORE_CASE), "") // 兼容旧版根路径
        return b.trimEnd('/')
    }

    /** 接口根地址（自动规整）。 */
    fun base(): String {
        val raw = store.apiBase()
        // A blank stored value falls back to the build default, and that default is normalized the
        // same way.
        return normalizeBase(raw.ifBlank { BuildConfig.DEFAULT_API_BASE })
    }

    /**
     * 调用云端接口。
     * @param path 形如 "heartbeat.php"
     * @param payload null / 字符串 / JSONObject / Map
     * @param timeoutMs 超时
     * @return 成功返回 (data)，失败抛 ApiException
     */
    @Suppress("UNCHECKED_CAST")
    fun request(path: String, payload: Any? = null, timeoutMs: Int = 30_000): Any? {
        val url = URL("${base()}/api/pos/$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            val tk = store.token()
            // The token header is only sent when a token is stored, so calls made before login
            // carry no token.
            if (tk.isNotBlank()) setRequestProperty("token", tk)
        }
        return try {
            val json = when (payload) {
                null -> "{}"
                is String -> payload
                is JSONObject -> payload.toString()
                is Map<*, *> -> JSONObject(payload as Map<String, Any?>).toString()
                else -> JSONObject(payload as Map<String, Any?>).toString()
            }
            // The body is written and the writer closed before responseCode is read, so the whole
            // payload is sent before the reply is awaited.
            OutputStreamWriter(conn.outputStream, Charset.forName("UTF-8")).use { it.write(json) }

            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which may be null; in that case the text
            // is "", which is reported as no response.
            val text = if (code in 200..299) {
                BufferedReader(InputStreamReader(conn.inputStream, Charset.forName("UTF-8")))
                    .use { it.readText() }
            } else {
                // 4xx/5xx 仍要读错误体以取到 msg
                conn.errorStream?.let { es ->
                    BufferedReader(InputStreamReader(es, Charset.forName("UTF-8")))
                        .use { it.readText() }
                } ?: ""
            }
            if (text.isBlank()) {
                throw ApiException(-1, "服务器无响应（HTTP $code）")
            }
            // 常见故障：API 地址配错，返回了网页（index.html）而不是接口 JSON
            val head = text.trimStart()
            if (head.startsWith("<")) {
                throw ApiException(-1,
                    "云端地址或接口路径有误：服务器返回了网页而非接口数据。请确认云端地址形如 http://域名（不要带 /index.php）")
            }
            val obj = try { JSONObject(text) } catch (e: Exception) {
                throw ApiException(-1, text.take(200))
            }
            // A reply without a "code" field defaults to -1 and is treated as a failure.
            val apiCode = obj.optInt("code", -1)
            if (apiCode != 0) {
                throw ApiException(apiCode, obj.optString("msg", ""))
            }
            // Returns whatever "data" holds (object, array or primitive), or null when it is
            // absent or JSON null.
            if (!obj.has("data") || obj.isNull("data")) null else obj.get("data")
        } catch (e: ApiException) {
            // ApiException is rethrown unchanged so that the generic catch below does not rewrap
            // it with code -1.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "request $path failed", e)
            throw ApiException(-1, e.message ?: "")
        } finally {
            // The connection is disconnected on every path, including thrown errors.
            conn.disconnect()
        }
    }

    /**
     * This blocks the calling thread for up to the 5-second connect and read timeouts, and any
     * failure, including a business error code, yields false.
     */
    fun isOnline(): Boolean {
        return try {
            // 5 秒心跳
            request("heartbeat.php", emptyMap<String, Any>(), timeoutMs = 5_000)
            true
        } catch (e: Exception) {
            false
        }
    }
}
