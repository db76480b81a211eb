/*
 * Opens one USB device through the Android host API, sends it raw bytes and lists the devices
 * attached. open() picks a device from a selector, then picks an interface and an OUT endpoint. It
 * asks for permission if needed and may configure a serial chip with vendor control transfers
 * before it stores the connection. write() then pushes bytes to the stored endpoint in bulk
 * chunks. open() must succeed before write(). close() releases the interface and clears all four
 * connection fields, and open() calls it first, so one instance holds at most one device.
 */
package com.belmefen.pos.hw

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.Locale

/**
 * USB 虚拟串口 / 打印机直连。
 *
 *  - 使用 Android USB Host API：UsbManager.openDevice + claimInterface + bulkTransfer
 *  - 自动判定接口：优先 USB 打印类(Class 7) → CDC(Class 2) → 其它
 *  - 常见转串口芯片：CH340 / CP210x / FTDI / PL2303 —— 设置波特率做基础初始化
 */
class UsbSerial(private val ctx: Context) {

    /**
     * Used as the action of the broadcast PendingIntent passed to requestPermission; setPackage
     * keeps that broadcast inside this app.
     */
    companion object {
        const val ACTION_USB_PERMISSION = "com.belmefen.pos.USB_PERMISSION"
        private const val TAG = "UsbSerial"
    }

    /**
     * Null when the USB service is unavailable; list() then returns an empty list and open()
     * throws.
     */
    private val manager: UsbManager? = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * These four fields are assigned together only at the end of a successful open() and are
     * nulled together by close(); isConnected reads conn and epOut.
     */
    private var conn: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var epOut: UsbEndpoint? = null
    private var device: UsbDevice? = null

    /** 列举可用 USB 设备（含是否为打印机/串口） */
    fun list(): List<Map<String, Any>> {
        val m = manager ?: return emptyList()
        return try {
            // The decimal "key" here is the form pick() accepts as its last fallback, and
            // "printer" is also true for the serial-chip vendor IDs.
            m.deviceList.values.map { d ->
                val name = runCatching { d.deviceName }.getOrNull() ?: ""
                mapOf(
                    "name" to name,
                    "vid" to d.vendorId,
                    "pid" to d.productId,
                    "product" to readString(d, "productName"),
                    "manufacturer" to readString(d, "manufacturerName"),
                    "cls" to d.deviceClass,                // 7 = 打印类，2 = CDC
                    "key" to "${d.vendorId}:${d.productId}",
                    "printer" to (d.deviceClass == UsbConstants.USB_CLASS_PRINTER || isSerialChip(d.vendorId)),
                    "permission" to m.hasPermission(d)
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "list failed", e); emptyList()
        }
    }

    /**
     * The getter name is built from the field, e.g. "productName" becomes "getProductName". Any
     * reflection failure or non-String result yields "".
     */
    private fun readString(d: UsbDevice, field: String): String = try {
        // 通过反射调用对应的 getter，失败时返回空串
        val f = d.javaClass.getMethod("get${field.replaceFirstChar { it.uppercase(Locale.ROOT) }}")
        (f.invoke(d) as? String) ?: ""
    } catch (e: Exception) { "" }

    /**
     * 打开并连接设备。selector 可为 "vid:pid" / 设备名称子串 / 空(自动选打印机/首个)。
     * @param baud 串口波特率（虚拟串口才用，打印机忽略）
     */
    @Throws(Exception::class)
    fun open(selector: String?, baud: Int = 9600): Boolean {
        val m = manager ?: throw Exception("本机不支持 USB Host")
        // Releases any earlier connection before its fields are replaced.
        close()
        val d = pick(m, selector) ?: throw Exception(
            "未找到 USB 设备" + (selector?.let { "（$it）" } ?: "")
        )
        // May block for up to 5 s; if permission is still missing, openDevice below is expected to
        // return null and open() throws.
        if (!m.hasPermission(d)) requestPermission(m, d)
        val c = m.openDevice(d) ?: throw Exception("无法打开 USB 设备（可能被占用或无权限）")
        // A failure after openDevice closes the connection. Fields are assigned only after every
        // step succeeds, so isConnected stays false on failure.
        try {
            val i = pickInterface(d) ?: throw Exception("该 USB 设备没有可用的输出接口")
            if (!c.claimInterface(i, true)) throw Exception("USB 接口被占用")
            val eo = pickEndpointOut(i) ?: throw Exception("该 USB 设备没有输出端点")
            // 基础串口芯片初始化（CDC-ACM：SET_LINE_CODING + 行=8N1）
            initChip(c, d, i, baud)
            conn = c; iface = i; epOut = eo; device = d
            return true
        } catch (e: Exception) {
            // Close errors are ignored so the original exception is the one rethrown.
            try { c.close() } catch (e2: Exception) {}
            throw e
        }
    }

    private fun pick(m: UsbManager, selector: String?): UsbDevice? {
        val list = m.deviceList.values.toList()
        // With no devices attached this returns null, and open() reports the device as not found.
        if (list.isEmpty()) return null
        val sel = selector?.trim().orEmpty()
        if (sel.isBlank()) {
            // 优先打印机类 → 常见串口芯片 → 首个
            return list.firstOrNull { it.deviceClass == UsbConstants.USB_CLASS_PRINTER }
                ?: list.firstOrNull { isSerialChip(it.vendorId) }
                ?: list.first()
        }
        // vid:pid
        Regex("""^([0-9a-fA-F]{1,4}):([0-9a-fA-F]{1,4})$""").find(sel)?.let {
            // Hex parts, e.g. "1a86:7523" gives vid 6790 and pid 29987. With no matching device,
            // name matching and then the decimal key that list() gives (e.g. "1305:3") are tried.
            val vid = it.groupValues[1].toInt(16)
            val pid = it.groupValues[2].toInt(16)
            list.firstOrNull { d -> d.vendorId == vid && d.productId == pid }?.let { d -> return d }
        }
        // 名称子串
        return list.firstOrNull {
            // Matching ignores case against the system device name, product name and manufacturer
            // name, in that order.
            it.deviceName.contains(sel, true) ||
            readString(it, "productName").contains(sel, true) ||
            readString(it, "manufacturerName").contains(sel, true)
        } ?: list.firstOrNull { "${it.vendorId}:${it.productId}".equals(sel, true) }
    }

    /**
     * Each loop scans every interface for one class, so class beats position. A device with CDC at
     * index 0 and a printer class at index 1 yields index 1.
     */
    private fun pickInterface(d: UsbDevice): UsbInterface? {
        // 1) 打印类；2) CDC 通信类；3) 厂商自定义类；否则取第一个接口
        for (idx in 0 until d.interfaceCount) {
            val i = d.getInterface(idx)
            if (i.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return i
        }
        for (idx in 0 until d.interfaceCount) {
            val i = d.getInterface(idx)
            if (i.interfaceClass == UsbConstants.USB_CLASS_COMM) return i
        }
        for (idx in 0 until d.interfaceCount) {
            val i = d.getInterface(idx); if (i.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) return i
        }
        return if (d.interfaceCount > 0) d.getInterface(0) else null
    }

    /**
     * A bulk OUT endpoint is preferred, then any OUT endpoint. An interface with only IN endpoints
     * returns null, and open() throws.
     */
    private fun pickEndpointOut(i: UsbInterface): UsbEndpoint? {
        for (idx in 0 until i.endpointCount) {
            val ep = i.getEndpoint(idx)
            if (ep.direction == UsbConstants.USB_DIR_OUT &&
                ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) return ep
        }
        for (idx in 0 until i.endpointCount) {
            val ep = i.getEndpoint(idx)
            if (ep.direction == UsbConstants.USB_DIR_OUT) return ep
        }
        return null
    }

    /** 基础串口芯片初始化：CDC-ACM SET_LINE_CODING（baud/8N1）或 FTDI/CP210x/CH34x/PL2303 命令 */
    private fun initChip(c: UsbDeviceConnection, d: UsbDevice, i: UsbInterface, baud: Int) {
        // Any exception here is logged and swallowed, so open() still stores the connection. The
        // return values of controlTransfer are not checked.
        try {
            // 打印机接口不需要：直接返回
            if (d.deviceClass == UsbConstants.USB_CLASS_PRINTER) return
            // The CDC test runs before the vendor checks, so a CDC interface from any vendor gets
            // SET_LINE_CODING, while printer-class devices returned above.
            if (i.interfaceClass == UsbConstants.USB_CLASS_COMM) {
                // SET_LINE_CODING: bRequest=0x20, wValue=0, wIndex=0, data=[dwDTERate(4), bStopBits, bParity, bDataBits]
                val data = ByteArray(7)
                // 4 字节小端序 dwDTERate
                setDW(data, 0, baud)
                data[4] = 0x00      // bStopBits: 1
                data[5] = 0x00      // bParity: None
                data[6] = 0x08      // bDataBits: 8
                // 0x21 is host-to-device, class request, interface recipient in the standard USB
                // request-type layout.
                c.controlTransfer(0x21, 0x20, 0, 0, data, 7, 2000)
                // SET_CONTROL_LINE_STATE: bRequest=0x22, wValue=0x03 (DTR+RTS on)
                c.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 2000)
            } else if (d.vendorId == 0x0403) {
                // FTDI：Reset + 设速率
                c.controlTransfer(0x40, 0x00, 0, 0, null, 0, 2000) // RESET
                // The value sent comes from baudDiv: 9600 baud gives 24000000 / 9600 = 2500.
                c.controlTransfer(0x40, 0x03, baudDiv(baud), 0, null, 0, 2000) // SET_BAUDRATE
                c.controlTransfer(0x40, 0x09, 1, 0, null, 0, 2000) // latency 1ms
            } else if (d.vendorId == 0x10C4) {
                // CP210x：enable + 设波特率
                c.controlTransfer(0x41, 0x00, 0x0001, 0, null, 0, 2000) // IFC_ENABLE
                // Same little-endian layout as setDW: 9600 (0x2580) becomes 80 25 00 00.
                val baudLE = ByteArray(4) { ((baud shr (it * 8)) and 0xFF).toByte() }
                c.controlTransfer(0x41, 0x1E, 0, 0, baudLE, 4, 2000) // SET_BAUD_RATE
                c.controlTransfer(0x41, 0x07, 0x0303, 0, null, 0, 2000) // DTR+RTS
            } else if (d.vendorId == 0x1A86) {
                // CH34x：行初始化（仅设波特率）
                val divisor = if (baud == 9600) 0x0252 else 0x0000
                // Only 9600 baud has a divisor here; every other rate sends 0x0000.
                c.controlTransfer(0x40, 0xA1, divisor, 0x0000, null, 0, 2000)
                c.controlTransfer(0x40, 0x9A, 0x2518, 0x005C, null, 0, 2000) // 8N1
            } else if (d.vendorId == 0x067B) {
                // PL2303：SET_CONTROL_LINE_STATE（DTR/RTS 关）
                c.controlTransfer(0x21, 0x22, 0x0000, 0, null, 0, 2000)
            }
        } catch (e: Exception) {
            Log.w(TAG, "chip init skipped: ${e.message}")
        }
    }

    /**
     * Writes v little-endian into arr[i..i+3], so arr must have room for four bytes from i.
     */
    private fun setDW(arr: ByteArray, i: Int, v: Int) {
        arr[i] = (v and 0xFF).toByte()
        arr[i + 1] = ((v shr 8) and 0xFF).toByte()
        arr[i + 2] = ((v shr 16) and 0xFF).toByte()
        arr[i + 3] = ((v shr 24) and 0xFF).toByte()
    }

    /** FTDI 波特率分频值（24MHz 基准） */
    private fun baudDiv(baud: Int): Int {
        // A baud of 0 throws ArithmeticException and yields 26; a negative baud gives a negative
        // quotient coerced to 1. 115200 gives 208.
        return try {
            // 24000000 / baud，限制在 1..65535
            (24_000_000 / baud).coerceIn(1, 65535)
        } catch (e: Exception) { 26 }
    }

    private fun requestPermission(m: UsbManager, d: UsbDevice) {
        try {
            // FLAG_IMMUTABLE is set on Android 12 (S) and later.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                ctx, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName),
                flags
            )
            m.requestPermission(d, pi)
            // 系统对话框，最多等 5s 直到授权
            val until = System.currentTimeMillis() + 5000
            // Polls every 120 ms on the calling thread until permission is granted or 5 s pass.
            while (!m.hasPermission(d) && System.currentTimeMillis() < until) {
                Thread.sleep(120)
            }
        } catch (e: Exception) {
            // Failures are only logged; open() goes on and openDevice decides the outcome.
            Log.w(TAG, "requestPermission: ${e.message}")
        }
    }

    /**
     * The two null checks throw their own messages directly. Transfer errors are rethrown with a
     * "USB 写入失败：" prefix, so the message from the sent < 0 check carries that prefix twice.
     */
    @Throws(Exception::class)
    fun write(bytes: ByteArray): Boolean {
        val c = conn ?: throw Exception("USB 设备未连接")
        val ep = epOut ?: throw Exception("USB 输出端点未就绪")
        return try {
            var off = 0
            while (off < bytes.size) {
                // Sends at most 4096 bytes per call with a 5 s timeout, and the offset advances by
                // the count actually sent. 10000 bytes fully accepted go as 4096, 4096 and 1808.
                val sent = c.bulkTransfer(ep, bytes, off, minOf(4096, bytes.size - off), 5000)
                if (sent < 0) throw Exception("USB 写入失败（返回值 $sent），请检查设备连接")
                off += sent
            }
            true
        } catch (e: Exception) {
            throw Exception("USB 写入失败：${e.message}")
        }
    }

    /**
     * True only between a successful open() and the next close().
     */
    val isConnected: Boolean get() = conn != null && epOut != null

    /**
     * Prefers the product name read via reflection and falls back to the system device name;
     * returns "" when no device is open.
     */
    fun deviceName(): String = device?.let { d ->
        readString(d, "productName").ifBlank { d.deviceName } ?: ""
    } ?: ""

    /**
     * The interface is released before the connection is closed. Each step ignores its own errors,
     * so the fields are cleared even if release or close throws.
     */
    fun close() {
        try { iface?.let { conn?.releaseInterface(it) } } catch (e: Exception) {}
        try { conn?.close() } catch (e: Exception) {}
        conn = null; iface = null; epOut = null; device = null
    }

    /**
     * The same four vendor IDs choose the initChip branches and raise device priority in pick().
     */
    private fun isSerialChip(vid: Int) = when (vid) {
        0x1A86 /*CH340*/, 0x10C4 /*CP210x*/, 0x0403 /*FTDI*/, 0x067B /*PL2303*/ -> true
        else -> false
    }
}
