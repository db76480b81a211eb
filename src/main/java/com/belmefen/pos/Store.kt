/*
 * Persists the POS app's data in two places: scalar values and JSON objects as strings in the
 * private SharedPreferences file belmefen_pos, and JSON arrays as whole files named <name>.json
 * under filesDir/pos. The state and settings objects are changed by read-modify-write: a patch
 * loads the current object, merges into it, saves it and returns the merged copy. Every preference
 * write goes through apply(), so the new value is visible in memory at once while the disk write
 * happens later. The two device identifiers are created on first request and read back from
 * preferences after that.
 */
package com.belmefen.pos

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

/** 简单 KV + JSON 持久化 */
class Store(private val ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("belmefen_pos", Context.MODE_PRIVATE)
    /**
     * Created in the constructor so that readArray and writeArray can assume the directory exists.
     */
    private val dir: File = File(ctx.filesDir, "pos").apply { if (!exists()) mkdirs() }

    fun getString(key: String, def: String = ""): String = sp.getString(key, def) ?: def
    fun putString(key: String, v: String) { sp.edit().putString(key, v).apply() }

    fun getBool(key: String, def: Boolean = false): Boolean = sp.getBoolean(key, def)
    fun putBool(key: String, v: Boolean) { sp.edit().putBoolean(key, v).apply() }

    fun getLong(key: String, def: Long = 0L): Long = sp.getLong(key, def)
    fun putLong(key: String, v: Long) { sp.edit().putLong(key, v).apply() }

    fun remove(key: String) { sp.edit().remove(key).apply() }

    fun token(): String = getString("token")
    fun setToken(t: String) { putString("token", t) }

    fun apiBase(): String = getString("api_base")
    fun setApiBase(b: String) { putString("api_base", b) }

    /**
     * Stored text that does not parse yields an empty object, so the next saveState overwrites the
     * bad value.
     */
    fun state(): JSONObject = try { JSONObject(sp.getString("state", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    fun saveState(obj: JSONObject) { sp.edit().putString("state", obj.toString()).apply() }
    fun patchState(patch: JSONObject): JSONObject {
        val cur = state()
        val it = patch.keys()
        // A key whose patch value is JSON null is deleted, and any other value replaces or adds.
        // Example: state {a:1,b:2} patched with {a:null,c:3} becomes {b:2,c:3}.
        while (it.hasNext()) { val k = it.next(); if (patch.isNull(k)) cur.remove(k) else cur.put(k, patch.get(k)) }
        saveState(cur); return cur
    }

    fun settings(): JSONObject = try { JSONObject(sp.getString("settings", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    fun saveSettings(o: JSONObject) { sp.edit().putString("settings", o.toString()).apply() }
    /**
     * Uses the same merge rule as patchState, applied to the settings object.
     */
    fun patchSettings(patch: JSONObject): JSONObject {
        val cur = settings()
        val it = patch.keys()
        while (it.hasNext()) { val k = it.next(); if (patch.isNull(k)) cur.remove(k) else cur.put(k, patch.get(k)) }
        saveSettings(cur); return cur
    }

    /**
     * 打印模板按小票类型分别保存。未传 type、type 为空、"购物小票" 或 "receipt" 时走默认键 receipt_tpl，
     * 其他类型各存一份 receipt_tpl_<type>。
     */
    private fun tplKey(type: String?): String {
        val t = (type ?: "").trim()
        // Example: " 购物小票 " trims to the default key receipt_tpl, while "label" maps to
        // receipt_tpl_label.
        return if (t.isEmpty() || t == "购物小票" || t == "receipt") "receipt_tpl" else "receipt_tpl_$t"
    }
    fun receiptTpl(type: String?): JSONObject? {
        val raw = sp.getString(tplKey(type), "") ?: ""
        // Returns null both when no template is stored and when the stored text is not valid JSON.
        if (raw.isBlank()) return null
        return try { JSONObject(raw) } catch (e: Exception) { null }
    }
    fun saveReceiptTpl(type: String?, o: JSONObject) { sp.edit().putString(tplKey(type), o.toString()).apply() }

    private fun readArray(name: String): JSONArray {
        val f = File(dir, "$name.json")
        if (!f.exists()) return JSONArray()
        return try { JSONArray(f.readText()) } catch (e: Exception) { JSONArray() }
    }
    /**
     * Rewrites the whole file on each call, so every append costs one full read and one full write
     * of the array.
     */
    private fun writeArray(name: String, arr: JSONArray) { File(dir, "$name.json").writeText(arr.toString()) }

    fun localOrders(): JSONArray = readArray("local_orders")
    fun appendLocalOrder(o: JSONObject) {
        val a = localOrders(); a.put(o); writeArray("local_orders", a)
    }
    fun saveLocalOrders(a: JSONArray) { writeArray("local_orders", a) }
    /* 打印记录，只保留最近 50 条。 */
    fun printJobs(): JSONArray = readArray("print_jobs")
    fun appendPrintJob(o: JSONObject) {
        val a = printJobs(); a.put(o)
        val cap = 50
        // Keeps only the newest 50. With 51 entries, the copy takes indices 1 through 50 and drops
        // the oldest.
        val trimmed = if (a.length() > cap) {
            val n = JSONArray(); for (i in a.length() - cap until a.length()) n.put(a.get(i)); n
        } else a
        writeArray("print_jobs", trimmed)
    }

    /**
     * 机器指纹 hw_fp：首次生成并持久化，
     * 取 Settings.Secure.ANDROID_ID 的哈希（十六进制大写，前缀 "A"）。
     */
    fun deviceFingerprint(): String {
        var fp = sp.getString("hw_fp", "") ?: ""
        if (fp.isBlank()) {
            val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            // hashCode is a signed Int, so a negative value keeps its minus sign. For example, -1F
            // gives "A-1F".
            fp = "A" + aid.hashCode().toString(16).uppercase()
            sp.edit().putString("hw_fp", fp).apply()
        }
        return fp
    }

    /** 设备码："ZH" + 10 字节随机数的十六进制，首次生成并持久化。 */
    fun deviceId(): String {
        var d = sp.getString("device_id", "") ?: ""
        if (d.isBlank()) {
            val b = ByteArray(10); SecureRandom().nextBytes(b)
            // Ten bytes become 20 uppercase hex digits, so the finished id is 22 characters long.
            d = "ZH" + b.joinToString("") { "%02X".format(it) }
            sp.edit().putString("device_id", d).apply()
        }
        return d
    }
}
