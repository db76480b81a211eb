/*
 * Shows one line of text on a customer display by trying three routes in order. The first is a USB
 * serial device named in settings.display_usb, the second is the printer's raw channel, and the
 * last only saves the text in settings. Every return reports ok true, so only via tells callers
 * which route was used.
 */
package com.belmefen.pos.hw

import android.content.Context
import com.belmefen.pos.Store
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * 客显。
 * 兼容常见 ESC/POS 客显：ESC @ 初始化 + ESC Q A 上排文本 + CR。
 * 优先用 USB 串口直发（Store.settings.display_usb 配了即不经打印机）；
 * 否则通过打印机通道发同一串指令；都不可用时仅把文本记录到设置。
 */
class CustomerDisplay(private val ctx: Context, private val store: Store, private val printer: PrinterManager) {
    private var usb: UsbSerial? = null
    private var lastText: String = ""

    private fun frameOf(text: String): ByteArray {
        val init = byteArrayOf(0x1B, 0x40)              // ESC @ 初始化
        val line1 = byteArrayOf(0x1B, 0x51, 0x41)        // ESC Q A 上排
        val body = text.toByteArray(Charset.forName("GBK"))
        val cr = byteArrayOf(0x0D)                       // CR
        // Example: "12.5" becomes 1B 40 1B 51 41 31 32 2E 35 0D, ten bytes, with the text encoded
        // as GBK.
        return init + line1 + body + cr
    }

    /** 显示文本。返回 { ok, via, text }。 */
    fun setText(text: String): JSONObject {
        // Stored before any sending, so last() reflects the request even if no display received
        // it.
        lastText = text
        val bytes = frameOf(text)
        // 1) USB 串口客显（设置 display_usb=设备名）
        val dispPort = store.settings().optString("display_usb", "").trim()
        if (dispPort.isNotBlank()) {
            try {
                val u = usb ?: UsbSerial(ctx).also { usb = it }
                if (!u.isConnected) u.open(dispPort, store.settings().optInt("display_usb_baud", 9600))
                u.write(bytes)
                return JSONObject().put("ok", true).put("via", "USB客显").put("text", text)
            } catch (e: Exception) { /* 落到打印机通道 */ }
        }
        // 2) 打印机通道
        val r = printer.sendRaw(bytes)
        if (r.optBoolean("ok", false)) return r.put("via", "打印机通道").put("text", text)
        // 3) 都不可用：仅记录
        store.patchSettings(JSONObject().put("customer_display_last", text))
        return JSONObject().put("ok", true).put("via", "无硬件(仅记录)").put("text", text)
    }

    /**
     * Held only in memory; it is empty until the first setText.
     */
    fun last(): String = lastText
    fun close() { try { usb?.close() } catch (e: Exception) {} }
}
