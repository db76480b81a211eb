/*
 * Checks how the app turns receipt templates, orders and device settings into printer output, by
 * driving it through `call` with a method name and a JSON-array argument string. Each check then
 * reads either the reply's JSON fields or the bytes captured in `Sinks`. The Bluetooth buffer
 * collects bytes across calls, so `btBytes` empties it after each read. The USB buffer and its
 * chunk list are cleared just before the write they measure.
 */
package com.belmefen.pos

import android.bluetooth.BluetoothAdapter
import android.hardware.usb.UsbManager
import com.belmefen.pos.hw.EscPos
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PosHost
import stubs.Sinks
import java.nio.charset.Charset

/** 小票模板、列宽、USB / 蓝牙设备选择、钱箱与客显回落 */
class HardwareRulesTest : PosHost() {
    /**
     * Expected strings are encoded with GBK so they can be compared byte for byte with `EscPos`
     * output, which the column test decodes the same way.
     */
    private val gbk = Charset.forName("GBK")
    /**
     * Copies and resets the Bluetooth sink while holding its lock, so the next read sees only
     * bytes written after this one.
     */
    private fun btBytes() = synchronized(Sinks.bt) { Sinks.bt.toByteArray().also { Sinks.bt.reset() } }

    @Test
    fun templateFieldsStylesAttrsAndTotal() {
        // Header and paid are switched on and remark is off. `order` sets the print sequence.
        // `texts` replaces the header text and the whole attr1 line. `styles` asks for a size-1,
        // bold, centred header.
        call("pos:setReceiptTpl", """[{"fields":{"header":true,"paid":true,"remark":false},
            "order":["header","paid","remark","attr1","attr2","g_total","g_line"],
            "texts":{"header":"欢迎","attr1":"桌号A1"},
            "styles":{"header":{"size":1,"font":"加粗","align":"center"}}}]""")
        // The order carries a remark that must stay hidden and attr2 with no template text. Its
        // second item is a plain string, which must not stop the receipt from printing.
        val o = """{"remark":"备注X","attr2":"少冰","pay_amount":6,"total_amount":6,
            "items":[{"name":"可乐","quantity":2,"amount":6,"specs":"大杯"},"bad"]}"""
        call("hw:printReceipt", "[$o]")
        val b = btBytes()
        // ESC/POS sequence: GS ! 0x11 for double width and height, ESC E 1 for bold, ESC a 1 for
        // centre, then the text. After the text, bold and size are reset.
        val header = byteArrayOf(0x1D, 0x21, 0x11, 0x1B, 0x45, 1, 0x1B, 0x61, 1) + "欢迎\n".toByteArray(gbk) + byteArrayOf(0x1B, 0x45, 0, 0x1D, 0x21, 0)
        // ISO-8859-1 maps each byte to one char, so `contains` here is a raw byte-subsequence
        // search.
        assertTrue(String(b, Charsets.ISO_8859_1).contains(String(header, Charsets.ISO_8859_1)))
        val t = Sinks.readable(b)
        assertTrue(t, t.contains("实收:6.00") && !t.contains("备注X"))
        // attr1 prints only its template text, while attr2 falls back to the label 属性2: followed
        // by the order's value.
        assertTrue(t, t.contains("桌号A1\n") && t.contains("属性2:少冰\n"))
        assertTrue(t, Regex("""合计: +3 6\.00""").containsMatchIn(t))
        assertTrue(t, t.contains("1.可乐") && t.contains("规格：大杯"))
    }

    @Test
    fun columnsCountChineseAsTwo() {
        // Each CJK character counts as 2 columns and each ASCII character as 1, so 2×2 + 2 = 6.
        assertEquals(6, EscPos.displayWidth("可乐x2"))
        // In a 16-column row, 可乐 takes 4 columns and 6 pad spaces reach column 10. Then come "2",
        // a space and "6.00", which end exactly at column 16.
        assertEquals("可乐      2 6.00\n", String(EscPos.row3("可乐", "2", "6.00", 16), gbk))
        // A name that already fills the 16 columns is not cut; the other columns follow after
        // single spaces, so the row runs past 16.
        assertEquals("商品名称很长很长 10 0.01\n", String(EscPos.row3("商品名称很长很长", "10", "0.01", 16), gbk))
    }

    @Test
    fun usbChoiceAndChunkedWrites() {
        val um = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        attachUsb(usbDevice("/dev/bus/usb/001/003", 0x1234, 0x0001, 0, "Scanner"))
        attachUsb(usbDevice("/dev/bus/usb/001/004", 0x1A86, 0x7523, 0xFF, "USB-Serial CH340"))
        // An empty selector picks "USB Receipt Printer", which is not attached in this test; the
        // device at …/002 is removed below and re-attached under that name.
        assertEquals("USB Receipt Printer", call("hw:testUsb", """["", 9600]""").obj().getString("device"))
        // A selector of the form vvvv:pppp in hex matches vendor and product ids.
        assertEquals("USB-Serial CH340", call("hw:testUsb", """["1a86:7523", 9600]""").obj().getString("device"))
        // "scan" matches no id, yet the test expects the device named Scanner, so a name match
        // ignoring case is expected.
        assertEquals("Scanner", call("hw:testUsb", """["scan", 9600]""").obj().getString("device"))
        assertTrue(call("hw:testUsb", """["abcd:0001", 9600]""").obj().getString("msg").contains("未找到 USB 设备"))
        shadowOf(um).removeUsbDevice(um.deviceList["/dev/bus/usb/001/002"])
        // Once the printer is gone, the empty selector is expected to prefer the CH340 serial
        // adapter over the scanner.
        assertEquals("USB-Serial CH340", call("hw:testUsb", """["", 9600]""").obj().getString("device"))

        attachUsb(usbDevice("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 7, "USB Receipt Printer"))
        call("hw:setUsb", """["printer","$USB_VP"]""")
        Sinks.usbChunks.clear(); Sinks.usb.reset()
        // 300 item lines make the receipt long enough to need several USB writes.
        val items = JSONArray(); repeat(300) { items.put(JSONObject().put("name", "商品").put("quantity", 1).put("amount", 1)) }
        assertTrue(call("hw:printReceipt", JSONArray().put(JSONObject().put("items", items)).toString()).obj().getBoolean("ok"))
        // Every write is at most 4096 bytes, the first one is a full 4096, and there are at least
        // three.
        assertTrue(Sinks.usbChunks.size >= 3 && Sinks.usbChunks.all { it <= 4096 } && Sinks.usbChunks[0] == 4096)
        // The chunk sizes add up to all bytes received, so no byte is dropped or sent twice.
        assertEquals(Sinks.usb.size(), Sinks.usbChunks.sum())
    }

    @Test
    fun bluetoothChoice() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val phone = adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("Galaxy Tab") }
        // The phone is listed first in the bonded set, so choosing XP-58 for an empty address
        // below cannot come from set order.
        shadowOf(adapter).setBondedDevices(linkedSetOf(phone, adapter.getRemoteDevice(BT_ADDR)))
        assertTrue(call("hw:connectPrinter", """["00:00:00:00:00:01"]""").obj().getString("msg").contains("未找到已配对的打印机"))
        assertEquals("XP-58", call("hw:connectPrinter", """[""]""").obj().getString("name"))
        assertEquals("Galaxy Tab", call("hw:connectPrinter", """["11:22:33:44:55:66"]""").obj().getString("name"))
        shadowOf(adapter).setBondedDevices(linkedSetOf(phone))
        // With no printer-like device bonded, an empty argument list is expected to fall back to
        // the only bonded device.
        assertEquals("Galaxy Tab", call("hw:connectPrinter", "[]").obj().getString("name"))
    }

    @Test
    fun drawerAndDisplayFallBackFromUsbToPrinter() {
        // Both the drawer and the display point at an id this test never attaches.
        call("pos:setSettings", """[{"drawer_usb":"ffff:0001","display_usb":"ffff:0001"}]""")
        assertEquals("XP-58", call("hw:openCashDrawer").obj().getString("via"))
        assertEquals("打印机通道", call("hw:setCustomerDisplay", """["1.00"]""").obj().getString("via"))
        // Both actions are expected to go through the printer channel without writing anything to
        // USB.
        assertEquals(0, Sinks.usb.size())
    }
}
