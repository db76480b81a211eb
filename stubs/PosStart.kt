// 启动命令的宿主部分（不是产品代码）：在 Robolectric 里启动收银 App，
// 从标准输入每行读一个页面调用，打印页面收到的脚本、启动的界面、toast 和打印机收到的内容。
//   pos:xxx / hw:xxx [argsJson]    → posBridge.call(id, method, argsJson)
//   toast / screenH / exit / hideKeyboard [argsJson] → 同名 @JavascriptInterface 方法
//   !broadcast <action>            → 发送系统广播
//   !usb <vid> <pid> <class> <名称>  → 接上一台已授权的 USB 设备（vid/pid 为十六进制）
package stubs

import android.content.Intent
import org.json.JSONArray
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PosStart : PosHost() {
    @Test
    fun run() {
        println("云端替身：$base    收银页：${shadowOf(web).lastLoadedUrl}")
        report()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for (raw in System.`in`.bufferedReader().lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val name = line.substringBefore(' ')
            val args = line.substringAfter(' ', "").trim()
            try {
                when {
                    name == "!broadcast" -> RuntimeEnvironment.getApplication().sendBroadcast(Intent(args))
                    name == "!usb" -> args.split(' ', limit = 4).let {
                        attachUsb(usbDevice("/dev/bus/usb/002/${it[0]}${it[1]}", it[0].toInt(16), it[1].toInt(16), it[2].toInt(), it[3]))
                    }
                    name.startsWith("pos:") || name.startsWith("hw:") -> {
                        call(name, args)
                        Thread.sleep(300)               // 留给随后推送的事件（emit）
                    }
                    else -> {
                        val a = if (args.isBlank()) JSONArray() else JSONArray(args)
                        val m = bridge.javaClass.methods.first { it.name == name && it.parameterCount == a.length() }
                        val r = m.invoke(bridge, *Array(a.length()) { a.get(it) })
                        if (m.returnType != Void.TYPE) println("  返回：$r")
                    }
                }
            } catch (e: Exception) {
                println("  出错：${e.cause ?: e}")
            }
            idle()
            report()
            generateSequence { app.nextStartedActivity }.forEach { println("  启动界面：$it") }
        }
    }

    private var scriptsShown = 0
    private var toastsShown = 0

    /** 打印上次以来的新脚本、toast 和打印机输出 */
    private fun report() {
        synchronized(Sinks.scripts) {
            while (scriptsShown < Sinks.scripts.size) println("  脚本：" + Sinks.scripts[scriptsShown++])
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount(); println("  toast：" + ShadowToast.getTextOfLatestToast())
        }
        synchronized(Sinks.usbControl) {
            Sinks.usbControl.forEach { (req, len) -> println("  USB 控制传输：bRequest 0x%02X，%d 字节".format(req, len)) }
            Sinks.usbControl.clear()
        }
        for ((label, sink) in listOf("蓝牙小票机 XP-58" to Sinks.bt, "USB 设备" to Sinks.usb)) {
            val b = synchronized(sink) { sink.toByteArray().also { sink.reset() } }
            if (b.isNotEmpty()) println("  $label 收到：\n" + Sinks.readable(b).trimEnd().prependIndent("    | "))
        }
    }
}
