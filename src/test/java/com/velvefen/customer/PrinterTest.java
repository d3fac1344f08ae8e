/*
 * Drives the bridge's Bluetooth printing with a shadow adapter. Printing first fails with a toast
 * while nothing is connected. Then startBa lists the bonded devices in a dialog, and picking the
 * first connects in the background. A second print then writes the text, GBK-encoded with a
 * trailing newline, to the device's socket.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velvefen.customer.btprint.BtPrinterManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

// Pick a paired printer, connect, print to it.
public class PrinterTest extends ScreenTest {
    public PrinterTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @After
    public void release() {
        controller.destroy();
    }

    @Test
    public void printsToThePickedPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        start();
        // With no printer connected, the print only toasts and the connected printer's name is
        // empty.
        bridge("printText", "打印测试", "x");
        assertEquals("打印机未连接", ShadowToast.getTextOfLatestToast());
        assertEquals("", bridge("currentConnectedBTPrinter"));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        bridge("startBa");
        // The device list dialog shows the bonded devices, so item 0 is the one device set just
        // above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The connection is made off the main thread, so the static isConnected is polled with
        // main-looper idling until it turns true.
        await(BtPrinterManager::isConnected);
        assertEquals("PT-210", bridge("currentConnectedBTPrinter"));

        bridge("printText", "打印测试", "x");
        // The bytes the print sent are read through a socket shadow taken from the device; the
        // UUID asked for here is arbitrary.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // available() sizes the buffer to everything written so far, so one read takes the whole
        // print.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals("打印测试\n", new String(sent, "GBK"));
    }
}
