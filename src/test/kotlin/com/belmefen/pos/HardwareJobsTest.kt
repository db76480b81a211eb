/*
 * Checks hardware bridge calls against byte sinks: receipts, templates and labels, Bluetooth
 * printer listing, connection and permission, USB listing, testing and binding, the cash drawer
 * and the customer display. Sinks.bt and Sinks.usb collect the bytes written to each channel. take
 * copies and clears a sink under its lock, so each check sees only the bytes from calls since the
 * last take. Output goes to a bound USB device before the Bluetooth printer, and is only recorded
 * when neither is available.
 */
package com.belmefen.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PosHost
import stubs.Sinks
import java.io.ByteArrayOutputStream

/** 小票、蓝牙打印机、USB、钱箱、客显 */
class HardwareJobsTest : PosHost() {
    /**
     * The fixed tail every receipt must end with.
     */
    private val cut = byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 0x42, 0)
    /**
     * The sequence the drawer output must contain, whichever channel carries it.
     */
    private val drawerPulse = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
    private val order = """{"store_name":"示例门店","order_no":"T1","items":[{"name":"可乐","quantity":1,"amount":0.01}],"total_amount":0.01,"pay_amount":0.01,"pay_method":"现金"}"""

    /**
     * Copying and resetting under the sink's own lock keeps bytes written concurrently from being
     * lost between the two steps.
     */
    private fun take(sink: ByteArrayOutputStream) = synchronized(sink) { sink.toByteArray().also { sink.reset() } }
    private fun text(sink: ByteArrayOutputStream) = Sinks.readable(take(sink))
    /**
     * The size check comes first, so copyOfRange is never given a negative start.
     */
    private fun endsWith(b: ByteArray, tail: ByteArray) = b.size >= tail.size && b.copyOfRange(b.size - tail.size, b.size).contentEquals(tail)
    /**
     * Tries every start index; when part is longer than b the range is empty and the result is
     * false.
     */
    private fun has(b: ByteArray, part: ByteArray) = (0..b.size - part.size).any { b.copyOfRange(it, it + part.size).contentEquals(part) }

    @Test
    fun receiptsPrintFixedOrByTemplateAndAreRecorded() {
        login()
        assertTrue(call("hw:printTest").obj().getBoolean("ok"))
        val test = take(Sinks.bt)
        assertTrue(Sinks.readable(test).contains("示例门店"))
        // The line "1 0.01" carries the quantity and the amount.
        assertTrue(Sinks.readable(test).contains("1 0.01"))
        assertTrue(endsWith(test, cut))

        // The template turns off the store field and lists the rows, so the receipt has the order
        // number and goods header but neither the store name nor the 谢谢惠顾 footer.
        call("pos:setReceiptTpl", """[{"fields":{"orderno":true,"store":false},"order":["store","orderno","g_head","hr"],"texts":{}}]""")
        assertEquals("XP-58", call("hw:printReceipt", "[$order]").obj().getString("printer"))
        val tpl = take(Sinks.bt)
        val t = Sinks.readable(tpl)
        assertTrue(t.contains("订单号:T1") && t.contains("数量 小计") && !t.contains("示例门店") && !t.contains("谢谢惠顾"))
        assertTrue(endsWith(tpl, cut))
        assertTrue(call("pos:getReceiptTpl", """[""]""").obj().has("order"))

        // A disabled template, named by the second argument, makes kitchen printing return
        // skipped, and its demo prints nothing either.
        call("pos:setReceiptTpl", """[{"enabled":false,"fields":{}}, "扫码点单后厨"]""")
        assertTrue(call("hw:printKitchen", "[$order]").obj().getBoolean("skipped"))
        assertEquals(0, take(Sinks.bt).size)
        call("hw:printTplDemo", """["扫码点单后厨"]""")
        assertEquals(0, take(Sinks.bt).size)
        // With the default template disabled, the test print falls back to the fixed layout that
        // contains 测试商品.
        call("pos:setReceiptTpl", """[{"enabled":false,"fields":{}}]""")
        call("hw:printTest")
        assertTrue(text(Sinks.bt).contains("测试商品"))

        call("hw:printLabelTest", """[{"name":"薯片","barcode":"6901234567892","price":6.5}]""")
        // The dot matches the single character printed between the colon and 6.50.
        assertTrue(Regex("零售价:.6\\.50").containsMatchIn(text(Sinks.bt)))
        // Four jobs are recorded: two test prints, the template receipt and the label; the skipped
        // kitchen print and the demo add none.
        assertEquals(4, call("pos:printJobs").arr().length())
    }

    @Test
    fun noPrinterGivesError() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // With Bluetooth off and no USB device bound, printing fails and records no job.
        val r = call("hw:printTest").obj()
        assertFalse(r.getBoolean("ok")); assertTrue(r.getString("msg").contains("打印机未连接"))
        assertEquals(0, call("pos:printJobs").arr().length())
    }

    @Test
    fun bluetoothPrinterListedConnectedAndPermission() {
        val p = call("hw:listPrinters").arr().getJSONObject(0)
        assertEquals("XP-58", p.getString("name")); assertTrue(p.getBoolean("printer")); assertFalse(p.getBoolean("connected"))
        // A lowercase address is accepted and saved in the uppercase form BT_ADDR.
        assertEquals("XP-58", call("hw:connectPrinter", """["${BT_ADDR.lowercase()}"]""").obj().getString("name"))
        assertEquals(BT_ADDR, call("pos:getSettings").obj().getString("printer_bt_address"))
        assertTrue(call("hw:listPrinters").arr().getJSONObject(0).getBoolean("connected"))
        // While the permission is granted nothing is requested; after it is denied, both
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are requested.
        assertFalse(call("hw:ensureBtPermission").obj().getBoolean("requested"))

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(call("hw:ensureBtPermission").obj().getBoolean("requested")); idle()
        val asked = shadowOf(act).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked)
    }

    @Test
    fun usbDevicesListedTestedAndBound() {
        val d = call("hw:listUsb").arr().getJSONObject(0)
        // The key is the vendor id and product id written in decimal, joined by a colon.
        assertEquals("${0x0fe6}:${0x811e}", d.getString("key")); assertTrue(d.getBoolean("printer") && d.getBoolean("permission"))
        val r = call("hw:testUsb", """["$USB_VP", 9600]""").obj()
        assertEquals("USB Receipt Printer", r.getString("device"))
        assertTrue(text(Sinks.usb).contains("USB 连接测试成功"))
        assertEquals("未知的 USB 设备类型：scale", call("hw:setUsb", """["scale","$USB_VP"]""").payload)
        // Binding the printer with baud 115200 saves that rate, and test prints then go to USB
        // with nothing sent over Bluetooth.
        call("hw:setUsb", """["printer","$USB_VP",115200]""")
        assertEquals(115200, call("pos:getSettings").obj().getInt("printer_usb_baud"))
        assertEquals("USB Receipt Printer", call("hw:printTest").obj().getString("printer"))
        assertTrue(text(Sinks.usb).contains("测试商品"))
        assertEquals(0, take(Sinks.bt).size)
        // list() 给的十进制键（各不超过 4 位）也选得中；CDC 串口的 SET_LINE_CODING 发 7 字节
        attachUsb(usbDevice("/dev/bus/usb/001/005", 0x0519, 0x0003, 2, "CDC Printer"))
        // 0x0519 is 1305 and 0x0003 is 3 in decimal.
        assertEquals("CDC Printer", call("hw:testUsb", """["1305:3", 9600]""").obj().getString("device"))
        assertEquals(listOf(0x20 to 7, 0x22 to 0), Sinks.usbControl)
    }

    @Test
    fun cashDrawerOpensThroughUsbOrPrinter() {
        val diag = call("hw:drawerDiag").obj().getJSONArray("channels")
        // Before any drawer is bound the USB channel is not ready but the printer channel is, so
        // the printer opens the drawer.
        assertFalse(diag.getJSONObject(0).getBoolean("ready")); assertTrue(diag.getJSONObject(1).getBoolean("ready"))
        assertEquals("XP-58", call("hw:openCashDrawer").obj().getString("via"))
        assertTrue(has(take(Sinks.bt), drawerPulse))
        call("hw:setUsb", """["drawer","$USB_VP"]""")
        assertTrue(call("hw:drawerDiag").obj().getJSONArray("channels").getJSONObject(0).getBoolean("ready"))
        assertTrue(call("hw:openCashDrawer").obj().getString("via").startsWith("USB钱箱"))
        assertTrue(has(take(Sinks.usb), drawerPulse))
        assertEquals("[]", call("hw:drawerPorts").payload); assertEquals("[]", call("hw:drawerLog").payload)
    }

    @Test
    fun customerDisplayUsbPrinterOrRecorded() {
        // The expected display frame: a fixed prefix, the amount text and one trailing byte.
        val frame = byteArrayOf(0x1B, 0x40, 0x1B, 0x51, 0x41) + "12.50".toByteArray() + 0x0D
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // With no Bluetooth and no USB display, the text is only saved, under
        // customer_display_last.
        assertEquals("无硬件(仅记录)", call("hw:setCustomerDisplay", """["合计 8.00"]""").obj().getString("via"))
        assertEquals("合计 8.00", call("pos:getSettings").obj().getString("customer_display_last"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The printer carries the frame until a USB display is bound; after that the same frame
        // goes to USB.
        assertEquals("打印机通道", call("hw:setCustomerDisplay", """["12.50"]""").obj().getString("via"))
        assertTrue(take(Sinks.bt).contentEquals(frame))
        call("hw:setUsb", """["display","$USB_VP"]""")
        assertEquals("USB客显", call("hw:setCustomerDisplay", """["12.50"]""").obj().getString("via"))
        assertTrue(take(Sinks.usb).contentEquals(frame))
        // The port list is empty and the display test reports failure.
        assertEquals("[]", call("hw:custListPorts").payload)
        assertFalse(call("hw:custTest").obj().getBoolean("ok"))
    }
}
