package com.bravelio.platform;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * One characteristic found on a peripheral, with the service it belongs to.
 */
class ServiceCharacteristic {

    public BluetoothGattCharacteristic ch;
    public UUID serviceUUID;
    public UUID characteristicUUID;

    public ServiceCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }
}
