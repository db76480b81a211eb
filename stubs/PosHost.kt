// 宿主替身（不是产品代码）：在 Robolectric 里扮演收银设备和云端页面——
// 设备给出 ANDROID_ID、已配对的蓝牙小票机、接好并授权的 USB 小票机；
// 页面像前端脚本那样调用 posBridge.call(id, method, argsJson)，读 window.__posBridgeSettle 的回传。
// 启动命令（PosStart）和各项测试都从这里起步。
package stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.belmefen.pos.MainActivity
import com.belmefen.pos.PosBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.nio.charset.Charset
import java.util.Collections
import java.util.UUID

/** 设备另一端收到的东西：页面收到的脚本、两台打印机收到的字节 */
object Sinks {
    val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())
    val bt = ByteArrayOutputStream()
    val usb = ByteArrayOutputStream()
    val usbChunks: MutableList<Int> = Collections.synchronizedList(ArrayList())   // 每次批量传输的字节数
    val usbControl: MutableList<Pair<Int, Int>> = Collections.synchronizedList(ArrayList())   // 控制传输的 (bRequest, 长度)
    fun reset() { scripts.clear(); bt.reset(); usb.reset(); usbChunks.clear(); usbControl.clear() }

    /** 打印机字节转可读文本：GBK 文字与换行照印，其它控制字节显示为点 */
    fun readable(b: ByteArray): String {
        val sb = StringBuilder(); var i = 0
        while (i < b.size) {
            val c = b[i].toInt() and 0xFF
            if (c in 0x81..0xFE && i + 1 < b.size && (b[i + 1].toInt() and 0xFF) in 0x40..0xFE) {
                sb.append(String(b, i, 2, Charset.forName("GBK"))); i += 2; continue
            }
            sb.append(if (c == 0x0A || c in 0x20..0x7E) c.toChar() else '.'); i++
        }
        return sb.toString()
    }
}

/** WebView：记下每一段被执行的脚本（ShadowWebView 只留最后一段） */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        Sinks.scripts.add(script ?: "")
        super.evaluateJavascript(script, callback)
    }
}

/** USB 设备：批量输出的字节收进 Sinks.usb（原影子的 1 KiB 管道写满会卡住），控制传输记进 Sinks.usbControl */
@Implements(UsbDeviceConnection::class)
class HostUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
        // Every call records the bytes and reports all of them as sent, ignoring the endpoint and
        // timeout; only a null buffer gives -1, whereas Android's UsbDeviceConnection.bulkTransfer
        // returns a negative value when a transfer fails.
        synchronized(Sinks.usb) { Sinks.usb.write(buffer ?: return -1, offset, length) }
        Sinks.usbChunks.add(length)
        return length
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // The buffer is neither read nor filled and the requested length always comes back, unlike
        // Android's controlTransfer, which returns the number of bytes actually transferred or a
        // negative value on failure.
        Sinks.usbControl.add(request to length)
        return length
    }
}

/** 蓝牙小票机：每次 RFCOMM 连接给一个新套接字，写出的字节收进 Sinks.bt */
@Implements(BluetoothDevice::class)
class HostBtDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket {
        // The UUID argument is ignored: every call gives a new socket whose written bytes land in
        // Sinks.bt, whereas Android's createRfcommSocketToServiceRecord opens the socket for the
        // service record of the given UUID.
        val s = Shadow.newInstanceOf(BluetoothSocket::class.java)
        Shadow.extract<ShadowBluetoothSocket>(s).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) { synchronized(Sinks.bt) { Sinks.bt.write(b) } }
            override fun write(b: ByteArray, off: Int, len: Int) { synchronized(Sinks.bt) { Sinks.bt.write(b, off, len) } }
        })
        return s
    }
}

/** 页面收到的一次回传：window.__posBridgeSettle(id, ok, payload) */
class Settle(val ok: Boolean, val payload: String) {
    fun obj() = JSONObject(payload)
    fun arr() = JSONArray(payload)
    override fun toString() = "ok=$ok payload=$payload"
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class, HostUsbConnection::class, HostBtDevice::class])
abstract class PosHost {
    companion object {
        const val BT_ADDR = "DC:0D:30:58:00:01"
        const val USB_VP = "0fe6:811e"          // USB 小票机的 vid:pid
    }

    protected val cloud = CloudStandIn()
    protected lateinit var base: String
    protected lateinit var act: MainActivity
    protected lateinit var web: WebView
    protected lateinit var bridge: PosBridge
    private var nextId = 0

    @Before
    fun launch() {
        Sinks.reset()
        val app = RuntimeEnvironment.getApplication()
        // 1) 云端替身，地址像用户填写的那样存为 api_base
        base = cloud.start()
        app.getSharedPreferences("belmefen_pos", Context.MODE_PRIVATE).edit().putString("api_base", base).commit()
        // 2) 真机都有的东西：ANDROID_ID、蓝牙小票机、USB 小票机
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a7e21b04d68")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice(BT_ADDR)
        shadowOf(printer).setName("XP-58")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        attachUsb(usbDevice("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 7, "USB Receipt Printer"))
        // 3) 像桌面图标那样启动，再让页面“加载完成”
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        act = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        bridge = shadowOf(web).getJavascriptInterface("posBridge") as PosBridge
        idle()
    }

    @After
    fun stopCloud() { cloud.stop() }

    /** 接上一台 USB 设备（已授权）；cls=7 为打印类 */
    protected fun attachUsb(d: UsbDevice) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(d, true)
    }

    protected fun usbDevice(name: String, vid: Int, pid: Int, cls: Int, product: String): UsbDevice {
        val ep = UsbEndpoint(0x01, 2, 64, 0)                          // bulk OUT
        val itf = UsbInterface(0, 0, product, cls, 0, 0).apply { setEndpoints(arrayOf(ep)) }
        val cfg = UsbConfiguration(1, product, 0, 50).apply { setInterfaces(arrayOf(itf)) }
        return UsbDevice.Builder(name, vid, pid, cls, 0, 0, "Host", product, "1.0", arrayOf(cfg), "SN$pid",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN$pid"
        })
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** 反复排空主线程队列，直到 cond 给出结果（最多 timeoutMs） */
    protected fun <T> waitFor(timeoutMs: Long = 40_000, cond: () -> T?): T {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            cond()?.let { return it }
            if (System.currentTimeMillis() > until) throw AssertionError("等待超时")
            Thread.sleep(5)
        }
    }

    /** 像页面脚本那样调用 posBridge.call(id, method, argsJson)，等到回传 */
    fun call(method: String, args: String = "[]"): Settle {
        val id = ++nextId; val prefix = "window.__posBridgeSettle($id, "
        bridge.call(id, method, args)
        val s = waitFor { synchronized(Sinks.scripts) { Sinks.scripts.lastOrNull { it.startsWith(prefix) } } }
        val rest = s.removePrefix(prefix).removeSuffix(")")
        val ok = rest.startsWith("true")
        return Settle(ok, JSONArray("[" + rest.substringAfter(", ") + "]").getString(0))
    }

    /** 用种子里的店长登录（多数云端接口要 token） */
    protected fun login(): Settle = call("pos:empLogin", """[{"phone":"13800000001","password":"123456"}]""")
}
