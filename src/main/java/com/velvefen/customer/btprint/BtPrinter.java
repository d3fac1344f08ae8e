/*
 * Lets an activity choose a paired Bluetooth printer, connect to it and send text to it, while the
 * socket itself lives in BtPrinterManager's static connection. start lists the bonded devices in a
 * dialog and connects the one picked; init silently reconnects to the address saved under
 * bt_printer_address. Connecting runs on a new thread, and results are reported by toasts posted
 * to the UI thread. print writes the text plus a newline in GBK, and release closes the shared
 * connection.
 */
package com.velvefen.customer.btprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.velvefen.customer.util.AppUtil;
import com.velvefen.customer.util.PrefsUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

// A Bluetooth receipt printer: picks a paired one, connects to it and prints text on it.
public class BtPrinter {
    private static final String PREF_ADDRESS = "bt_printer_address";
    // Receipt printers read Chinese text as GBK.
    private static final Charset GBK = Charset.forName("GBK");

    private final Activity activity;
    /**
     * Null on a device without Bluetooth; start and init check for that before any other use.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BtPrinter(Activity activity) {
        this.activity = activity;
    }

    // Reconnects to the printer chosen last, when Bluetooth is on.
    public void init() {
        String address = PrefsUtil.getString(PREF_ADDRESS);
        // Skips the reconnect while a connection is up, because connect closes the old socket
        // first and would drop a working one.
        if (adapter != null && adapter.isEnabled() && !TextUtils.isEmpty(address)
                && !BtPrinterManager.isConnected()) {
            // tell is false, so a failed silent reconnect is only logged, never shown.
            connect(adapter.getRemoteDevice(address), false);
        }
    }

    // Shows the paired devices; the one picked is connected and kept.
    public void start() {
        if (adapter == null) {
            toast("该设备不支持蓝牙");
            return;
        }
        if (!adapter.isEnabled()) {
            // This only asks the system to turn Bluetooth on; the user must call start again
            // afterwards to see the devices.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        // Copied into a list so the dialog's position index picks the same device whose name
        // stands at that index.
        final List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            toast("没有已配对的蓝牙打印机");
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Name and address go on two lines; a null getName shows as the text "null" through
            // string concatenation.
            names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择蓝牙打印机")
                .setItems(names, (dialog, which) -> connect(devices.get(which), true))
                .show();
    }

    private void connect(final BluetoothDevice device, final boolean tell) {
        // The socket connect blocks, so it runs off the UI thread, and toast switches back to the
        // UI thread.
        new Thread(() -> {
            try {
                BtPrinterManager.connect(device);
                // The address is kept only after a successful connect, so init later reconnects to
                // the last printer that worked.
                PrefsUtil.putString(PREF_ADDRESS, device.getAddress());
                if (tell) {
                    toast("已连接 " + device.getName());
                }
            } catch (IOException e) {
                AppUtil.logLong("BtPrinter", "connect " + device.getAddress() + ": " + e);
                if (tell) {
                    toast("连接打印机失败");
                }
            }
        }).start();
    }

    // Sends the text to the connected printer; the callers pass 0 as type.
    public void print(String text, int type) {
        BtPrinterManager manager = BtPrinterManager.getInstance();
        // Both checks are needed: the instance is null after close, and its socket may have
        // dropped while the instance remains.
        if (manager == null || !BtPrinterManager.isConnected()) {
            toast("打印机未连接");
            return;
        }
        try {
            // The trailing newline ends the printed line; type does not change what is sent.
            manager.write((text + "\n").getBytes(GBK));
        } catch (IOException e) {
            AppUtil.logLong("BtPrinter", "print: " + e);
            toast("打印失败");
        }
    }

    /**
     * Closes the static connection shared by every BtPrinter, not just one tied to this activity.
     */
    public void release() {
        BtPrinterManager.close();
    }

    private void toast(final String text) {
        // Toasts must be shown on the UI thread, and connect calls this from its worker thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }
}
