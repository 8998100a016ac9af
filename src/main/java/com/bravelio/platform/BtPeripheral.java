package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A classic peripheral as the native SDK holds it, with its serial link. BtConnection opens the
 * link on a pool thread; the SDK writes and closes it from its own.
 */
class BtPeripheral {

    public BluetoothDevice device;
    public String address;
    /**
     * The native side's handle for this peripheral, carried by its signals and reads.
     */
    public long globalP;

    /**
     * The link's socket, package-visible so that the toy's end of it can be reached.
     */
    BluetoothSocket _socket;
    private OutputStream _outStream;

    public synchronized void setSocket(BluetoothSocket socket) {
        _socket = socket;
    }

    public synchronized void setInputAndOutputStreamForSocket(BluetoothSocket socket, InputStream in, OutputStream out) {
        // A socket that was closed or replaced meanwhile keeps no streams. The input stream stays
        // with BtConnection's read loop.
        if (socket != _socket) {
            return;
        }
        _outStream = out;
    }

    public synchronized void closeSocketIfOpen() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
            }
        }
        _socket = null;
        _outStream = null;
    }

    /**
     * Called by BtConnection when the read loop of that socket has ended. A newer link is left
     * alone.
     */
    public synchronized void releaseNotCalledDirectly(BluetoothSocket socket) {
        if (socket == _socket) {
            closeSocketIfOpen();
        }
    }

    public void close() {
        closeSocketIfOpen();
    }

    /**
     * @return 0 once the bytes are sent, -1 with no link or when the send fails
     */
    public synchronized int writeBytes(byte[] data) {
        if (_outStream == null) {
            return -1;
        }
        try {
            _outStream.write(data);
            _outStream.flush();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
