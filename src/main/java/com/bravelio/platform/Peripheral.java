package com.bravelio.platform;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.RequiresPermission;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Holds the per-device state of a BLE peripheral: the device, its address and GATT handle, the
 * discovered characteristics, an operation queue with its lock, connection flags, a retry timer
 * and a buffer for the native layer. Characteristics are added and looked up under the private
 * lock _chLock.
 */
class Peripheral {


    public List<ServiceCharacteristic> characteristics = new ArrayList<ServiceCharacteristic>();
    public final Object opQLock = new Object();
    public List<opQItem> opQ = new ArrayList<>();
    public int opQCurItemType = 0;
    public int currentBleWriteType = 0;

    public int opQIsDFUDisconnect = 0;
    public int isConnected = 0;
    public Timer connectRetryTimer = null;
    /**
     * A direct buffer, so its memory lies outside the Java heap where native code can reach it;
     * its capacity is 64 bytes.
     */
    public ByteBuffer byteBufferForPlatformCpp = ByteBuffer.allocateDirect(64);//default
    private final Object _chLock = new Object();
    private String _address;
    private BluetoothDevice _device;
    private BluetoothGatt _gatt;
    public void addCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic bluetoothGattCharacteristic ) {
        synchronized (_chLock) {
            // Duplicates are not checked, so adding the same characteristic twice leaves two
            // entries and lookups find the first.
            ServiceCharacteristic ch = new ServiceCharacteristic(service.getUuid(), bluetoothGattCharacteristic.getUuid());
            ch.ch = bluetoothGattCharacteristic;
            characteristics.add(ch);
        }
    }

    public ServiceCharacteristic getServiceCharacteristicForUuid(String UUIDstring) {
        synchronized (_chLock) {
            for (ServiceCharacteristic sc : characteristics) {
                // Only the characteristic UUID is compared, ignoring case and the service. If two
                // services share a UUID, the first match wins; null is returned when none match.
                if (sc.characteristicUUID.toString().compareToIgnoreCase(UUIDstring) == 0) {
                    return sc;
                }
            }
        }
        return null;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String addr) {
        _address = addr;
    }

    public BluetoothDevice getDevice() {
        return _device;
    }
    public void setDevice(BluetoothDevice device) {
        _device = device;
    }


    public BluetoothGatt getGatt() {
        return _gatt;
    }
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public void setGatt(BluetoothGatt gatt) {
        this._gatt = gatt;
        // The priority is requested at once, so gatt must not be null here.
        this._gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    public int isMatching(BluetoothDevice device) {
        // Compares references, not addresses, so a different BluetoothDevice object for the same
        // address gives 0.
        return (_device == device) ? 1 : 0;
    }
}
