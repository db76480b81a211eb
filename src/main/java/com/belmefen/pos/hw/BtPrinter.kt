/*
 * Talks to a paired Bluetooth Classic printer over one RFCOMM socket that stays open between
 * calls. connect chooses a bonded device and drops any previous connection. It then tries the
 * standard SPP socket and, if that fails, a socket on channel 1 obtained by reflection. write
 * sends bytes through the saved output stream, and close clears both fields. Failures surface as
 * IOException with a user-facing message.
 */
package com.belmefen.pos.hw

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * 蓝牙经典(SPP) 打印机接口：
 * - pairedDevices：列出系统已配对设备（不主动发现）。
 * - connect(address)：RFCOMM 连接指定设备；address 空则取首个看起来像打印机的已配对设备，没有则取首个已配对设备。
 * - write(bytes)：复用持久连接发送 ESC/POS 字节。
 * - close：断开。
 */
class BtPrinter {
    companion object {
        private const val TAG = "BtPrinter"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private var socket: BluetoothSocket? = null
    private var out: OutputStream? = null
    /**
     * Name and address of the last device that connected successfully; close does not clear them.
     */
    var deviceName: String? = null
        private set
    var deviceAddress: String? = null
        private set

    val isConnected: Boolean
        get() = try { socket?.isConnected == true && out != null } catch (e: Exception) { false }

    /** 已配对设备列表（[{name,address,printer}]）。printer 为看起来像打印机的标记。 */
    @SuppressLint("MissingPermission")
    fun pairedDevices(): List<Map<String, Any>> {
        // Without an adapter, or if reading the bonded devices throws, the list is empty.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return try {
            adapter.bondedDevices.map {
                mapOf(
                    "name" to (it.name ?: ""),
                    "address" to it.address,
                    "printer" to looksLikePrinter(it.name ?: "")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun looksLikePrinter(name: String): Boolean {
        val n = name.lowercase()
        // Matches substrings of the lowercased name, so digits count too. A name like "Headset
        // X580" matches through "58" and "80".
        return Regex("print|pos|58|80|xp|bee|snbc|佳博|芯烨|汉印|得力|tsp|tm-|epson|star|zjiang|ztco").containsMatchIn(n)
    }

    @SuppressLint("MissingPermission")
    fun connect(address: String?): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("本机不支持蓝牙")
        if (!adapter.isEnabled) throw IOException("蓝牙未开启，请先在系统中打开蓝牙")
        // With an address, only a case-insensitive exact address match is accepted. With a blank
        // address, the first printer-like device is taken, or else the first bonded device.
        val device = if (!address.isNullOrBlank()) {
            adapter.bondedDevices.firstOrNull { it.address.equals(address, true) }
        } else {
            adapter.bondedDevices.firstOrNull { looksLikePrinter(it.name ?: "") }
        } ?: run {
            if (address.isNullOrBlank()) adapter.bondedDevices.firstOrNull() else null
        }
        device ?: throw IOException("未找到已配对的打印机，请先在系统蓝牙中配对")

        // The old connection is closed before the new attempt, so a failed connect leaves the
        // printer disconnected.
        close()
        try {
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery is cancelled before connecting, because an active scan slows RFCOMM
            // connections.
            adapter.cancelDiscovery()
            try { s.connect() } catch (x: IOException) { runCatching { s.close() }; throw x }
            socket = s
            out = s.outputStream
        } catch (e: IOException) {
            // 降级：反射调用 createRfcommSocket(1) 兜底
            try {
                val s = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
                try { s.connect() } catch (x: IOException) { runCatching { s.close() }; throw x }
                socket = s
                out = s.outputStream
            } catch (e2: Exception) {
                Log.e(TAG, "connect failed", e2)
                // The thrown message carries the first attempt's error; the fallback's error is
                // only logged.
                throw IOException("连接打印机失败：${e.message}")
            }
        }
        deviceName = device.name
        deviceAddress = device.address
        return true
    }

    /**
     * Returns true on success and otherwise throws, so callers never receive false.
     */
    fun write(bytes: ByteArray): Boolean {
        try {
            val o = out ?: throw IOException("打印机未连接")
            o.write(bytes)
            o.flush()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "write failed", e)
            throw IOException("打印失败：${e.message}")
        }
    }

    fun close() {
        try { out?.close() } catch (e: Exception) {}
        try { socket?.close() } catch (e: Exception) {}
        out = null
        socket = null
    }
}
