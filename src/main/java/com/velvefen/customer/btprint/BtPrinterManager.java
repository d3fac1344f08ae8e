/*
 * Keeps at most one RFCOMM socket to a printer in a static instance. connect closes any earlier
 * instance, opens a socket on the serial-port UUID, and publishes a new instance only after the
 * socket connects, so getInstance and isConnected never see a half-open one. close and the
 * accessors synchronize on the class, while write uses the socket of the instance it is called on.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

// Holds the one connection to a paired Bluetooth printer.
public class BtPrinterManager {
    // The serial-port profile, which receipt printers speak.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BtPrinterManager instance;

    private final BluetoothDevice device;
    private final BluetoothSocket socket;

    private BtPrinterManager(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
    }

    public static synchronized boolean isConnected() {
        return instance != null && instance.socket.isConnected();
    }

    // The connection, or null while there is none.
    public static synchronized BtPrinterManager getInstance() {
        return instance;
    }

    // Connects to the device, closing any earlier connection. Blocks: call it off the UI thread.
    static void connect(BluetoothDevice device) throws IOException {
        close();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            // Closes the unconnected socket so a failed attempt leaves no open handle; instance
            // stays null from the close above.
            socket.close();
            throw e;
        }
        // The blocking connect runs outside the lock, so isConnected and getInstance callers are
        // not held up while it waits.
        synchronized (BtPrinterManager.class) {
            instance = new BtPrinterManager(device, socket);
        }
    }

    static synchronized void close() {
        if (instance != null) {
            try {
                instance.socket.close();
            } catch (IOException ignored) {
            }
            instance = null;
        }
    }

    public String getDeviceName() {
        return device.getName();
    }

    void write(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }
}
