/*
 * Opens the cash drawer through a USB serial device named in settings.drawer_usb. If that setting
 * is blank, or any step throws, it falls back to the printer's drawer command.
 */
package com.belmefen.pos.hw

import android.content.Context
import com.belmefen.pos.Store
import org.json.JSONObject

/**
 * 钱箱：优先用 USB 串口直发开钱箱指令（Store.settings.drawer_usb 配了设备名时），
 * 否则或失败时复用打印机的开钱箱指令。
 */
class CashDrawer(private val ctx: Context, private val printer: PrinterManager, private val store: Store) {
    private var usb: UsbSerial? = null

    fun open(): JSONObject {
        // 1) USB 串口钱箱（设置 drawer_usb=设备名）
        val drawerPort = store.settings().optString("drawer_usb", "").trim()
        if (drawerPort.isNotBlank()) {
            try {
                // The serial object is created once and kept in usb. It is reopened only when not
                // connected, and the baud rate defaults to 9600.
                val u = usb ?: UsbSerial(ctx).also { usb = it }
                if (!u.isConnected) u.open(drawerPort, store.settings().optInt("drawer_usb_baud", 9600))
                u.write(EscPos.openDrawer())
                return JSONObject().put("ok", true).put("via", "USB钱箱 ${u.deviceName()}")
            } catch (e: Exception) { /* 落到打印机通道 */ }
        }
        // 2) 打印机开钱箱指令
        val r = printer.openDrawer()
        // Keeps the printer's own via label if it has one, else uses 打印机.
        if (r.optBoolean("ok", false)) return r.put("via", r.optString("via", "打印机"))
        // On failure, passes on the printer's msg, or a default message when there is none.
        return JSONObject().put("ok", false).put("msg",
            r.optString("msg", "钱箱弹开失败：请确认钱箱已接打印机/USB 钱箱口并完成连接"))
    }

    fun close() { try { usb?.close() } catch (e: Exception) {} }
}
