package com.belmefen.pos.hw

import java.nio.charset.Charset

/**
 * ESC/POS 指令构造工具：把"打印对象"转成一段可写入设备的字节数组。
 * 中文按 GBK 编码，失败时退回 UTF-8。
 */
object EscPos {

    private val ESC = byteArrayOf(0x1B)
    private val GS = byteArrayOf(0x1D)

    /**
     * ESC @ returns the printer to its power-on defaults, so it normally goes first in a job.
     */
    fun init(): ByteArray = ESC + byteArrayOf(0x40)                       // ESC @ 初始化

    fun text(s: String): ByteArray {
        val bytes = try {
            // Charset.forName throws if the runtime has no GBK charset, so UTF-8 is used instead.
            s.toByteArray(Charset.forName("GBK"))
        } catch (e: Exception) {
            s.toByteArray(Charsets.UTF_8)
        }
        return bytes + byteArrayOf(0x0A)                                   // 追加换行
    }

    fun textNoLf(s: String): ByteArray = try {
        s.toByteArray(Charset.forName("GBK"))
    } catch (e: Exception) {
        s.toByteArray(Charsets.UTF_8)
    }

    fun lf(): ByteArray = byteArrayOf(0x0A)

    fun align(n: Int): ByteArray = ESC + byteArrayOf(0x61, n.toByte())     // 0左 1中 2右

    fun bold(on: Boolean): ByteArray = ESC + byteArrayOf(0x45, if (on) 1 else 0)

    /** 字号：1 两倍宽高，2 三倍宽高，其它为正常尺寸 */
    fun charSize(size: Int): ByteArray {
        val s = when (size) {
            // GS ! uses the high nibble for width and the low nibble for height, each value plus
            // one being the multiplier: 0x11 gives 2x2 and 0x22 gives 3x3.
            1 -> 0x11
            2 -> 0x22
            else -> 0x00
        }
        return GS + byteArrayOf(0x21, s.toByte())
    }

    fun lineSpace(n: Int): ByteArray = ESC + byteArrayOf(0x33, n.toByte()) // 行间距(点)

    /**
     * The count is a single byte, so it is clamped rather than wrapped: feed(300) feeds 255 lines.
     */
    fun feed(n: Int): ByteArray = ESC + byteArrayOf(0x64, n.coerceIn(0, 255).toByte())

    /** 分割线（默认 32 列） */
    fun hr(ch: Char = '-', width: Int = 32): ByteArray = text(ch.toString().repeat(width))

    /** 切纸：partial 半切 / full 全切 */
    fun cut(partial: Boolean = true): ByteArray =
        if (partial) GS + byteArrayOf(0x56, 0x42, 0x00) else GS + byteArrayOf(0x56, 0x00)

    /** 钱箱脉冲 ESC p */
    fun openDrawer(): ByteArray = ESC + byteArrayOf(0x70, 0x00, 0x19, 0xFA.toByte())

    /** 蜂鸣 ESC B n t（n 次，单次时长 t*100ms） */
    fun beep(): ByteArray = ESC + byteArrayOf(0x42, 0x03, 0x02)   // 3 声，每声 200ms

    /** 三列文本（左 / 中 / 右）：剩余空格全部放在左列与中列之间 */
    fun row3(left: String, mid: String, right: String, width: Int = 32): ByteArray {
        val lw = displayWidth(left); val mw = displayWidth(mid); val rw = displayWidth(right)
        // At least one space is always kept, so over-wide rows run past width instead of touching.
        // Mid and right are joined by one space. Example: "Cola"(4), "x2"(2), "6.00"(4) at 32
        // gives 21 spaces.
        val spare = (width - lw - mw - rw - 1).coerceAtLeast(1)
        return text(left + " ".repeat(spare) + mid + " " + right)
    }

    /** 计算字符串的"显示宽度"（中文/全角算 2） */
    fun displayWidth(s: String): Int {
        var w = 0
        // Only printable ASCII counts 1; everything else counts 2, including control characters.
        // Example: "可乐x2" is 6.
        for (c in s) w += if (c.code in 0x20..0x7E) 1 else 2
        return w
    }

    /** 把字符串填充到显示宽度 width（右对齐）—— 中文按 2 格算，保证列对齐 */
    fun padStartDisplay(s: String, width: Int): String {
        val cur = displayWidth(s)
        // Strings already at or beyond width come back unchanged and are never cut.
        if (cur >= width) return s
        return " ".repeat(width - cur) + s
    }

    /** 填充（左对齐） */
    fun padEndDisplay(s: String, width: Int): String {
        val cur = displayWidth(s)
        if (cur >= width) return s
        return s + " ".repeat(width - cur)
    }
}
