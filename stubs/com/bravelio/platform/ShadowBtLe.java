/*
 * Stand-in for the native robotics SDK's side of BtLe: a Robolectric shadow whose methods take the
 * place of BtLe's native methods. It keeps what it is handed in NativeSdk.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BtLe.class)
public class ShadowBtLe {

    @Implementation
    protected void btLeSigFromJava(int sig, Peripheral data) {
        NativeSdk.record("btLeSigFromJava", sig, data);
    }

    @Implementation
    protected Peripheral getPeripheralFromBluetoothDevice(BluetoothDevice d) {
        return NativeSdk.peripheralFor(d);
    }

    @Implementation
    protected void handleConnectionStateChange(Peripheral peripheral, int state) {
        NativeSdk.record("handleConnectionStateChange", peripheral, state);
    }

    @Implementation
    protected void handleDiscoveryString(String str) {
        NativeSdk.record("handleDiscoveryString", str);
    }

    @Implementation
    protected void notifyCharacteristicFound(Peripheral peripheral, String suuid, String cuuid) {
        NativeSdk.record("notifyCharacteristicFound", peripheral, suuid, cuuid);
    }

    @Implementation
    protected void notifyCharacteristicUpdated(Peripheral peripheral, String cuuid, byte[] data, int status) {
        NativeSdk.record("notifyCharacteristicUpdated", peripheral, cuuid, data, status);
    }

    @Implementation
    protected void notifyCharacteristicWrite(Peripheral peripheral, String cuuid, int status) {
        NativeSdk.record("notifyCharacteristicWrite", peripheral, cuuid, status);
    }

    @Implementation
    protected void notifyDescriptorWrite(Peripheral peripheral, String cuuid, int status) {
        NativeSdk.record("notifyDescriptorWrite", peripheral, cuuid, status);
    }

    @Implementation
    protected void removePeripheralNow(Peripheral peripheral, long cookie) {
        NativeSdk.record("removePeripheralNow", peripheral, cookie);
    }
}
