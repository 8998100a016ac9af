/*
 * Tests BtLe against Robolectric's Bluetooth and LE scanner shadows, checking its return codes and
 * the SDK calls that NativeSdk records. setUp clears the recording, grants both permissions,
 * declares the LE feature and turns the adapter on before making the BtLe, so each test starts
 * with the constructor's signal already recorded. seeToy feeds scan results into a captured scan
 * callback, and connectedToy builds a toy with a writable LED and a readable, notifying sensor and
 * connects it through the shadow gatt. Tests then drive BtLe by calling its registered GATT
 * callback directly and idling the main looper, where results are posted; tearDown resets the
 * static debug switch.
 */
package com.bravelio.platform;

import static com.bravelio.platform.NativeSdk.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtLeTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID LED = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID SENSOR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, which setCharacteristicOptions
     * writes to switch notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private ShadowLooper main;
    private BtLe le;

    @Before
    public void setUp() {
        NativeSdk.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        main = shadowOf(Looper.getMainLooper());
        // Made with the adapter already on, so its construction signal 28271 is the first entry of
        // signals().
        le = new BtLe(app);
    }

    @After
    public void tearDown() {
        // The debug switch is static and would otherwise carry into later tests.
        BtLe.setDebug(false);
    }

    /**
     * First argument of each recorded btLeSigFromJava call, in order.
     */
    private static List<Object> signals() {
        return values("btLeSigFromJava", 0);
    }

    private void adapterState(int state) {
        // Idles so the broadcast receiver has run before the caller checks signals.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        main.idle();
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    /** The filters of each running scan. */
    private List<List<ScanFilter>> scans() {
        List<List<ScanFilter>> scans = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams s : shadowOf(scanner()).getActiveScans()) {
            // A scan without filters gives null; mapping it to an empty list lets tests count
            // filters either way.
            scans.add(s.scanFilters() == null ? List.of() : s.scanFilters());
        }
        return scans;
    }

    private void seeToy(ScanCallback callback, String address, String name, int rssi) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        // The result goes straight to the captured callback, as if the radio had heard it, and the
        // idle lets any posted report run.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(d, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), rssi, 0));
        main.idle();
    }

    /**
     * Kept so tests can change values and hand these characteristics to the GATT callback as the
     * toy would.
     */
    private BluetoothGattCharacteristic led;
    private BluetoothGattCharacteristic sensor;

    /** A toy with one service: a writable LED and a readable, notifying sensor. */
    private Peripheral connectedToy() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // WRITE 8 plus WRITE_NO_RESPONSE 4 gives the LED properties 12; the sensor's READ 2 plus
        // NOTIFY 16 give 18.
        led = new BluetoothGattCharacteristic(LED, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        sensor = new BluetoothGattCharacteristic(SENSOR, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        sensor.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(led);
        service.addCharacteristic(sensor);

        Peripheral p = NativeSdk.newPeripheral(ADDRESS);
        // Returns 0 and leaves a shadow gatt on the peripheral to drive.
        assertEquals(0, le.connectPeripheral(p));
        BluetoothGatt gatt = p.getGatt();
        // Services and notify permission go in before notifyConnection, because the connection
        // starts service discovery, and a discovery that finds nothing closes the gatt and
        // reconnects.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(sensor);
        shadowOf(gatt).notifyConnection(ADDRESS);
        main.idle();
        return p;
    }

    private BluetoothGattCallback callbackOf(Peripheral p) {
        // The callback BtLe registered with the gatt, called directly to play the toy's answers.
        return shadowOf(p.getGatt()).getGattCallback();
    }

    @Test
    public void lifeAndAdapterStateReachTheSdk() {
        // The only signal so far is the constructor's.
        assertEquals(List.of(28271), signals());
        // TURNING_OFF sends nothing; OFF sends 6710895 and ON sends 28271.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        adapterState(BluetoothAdapter.STATE_OFF);
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(List.of(28271, 6710895, 28271), signals());

        // Returns 0 while the adapter is on and -1 once it is off.
        assertEquals(0, le.getBtLeInternalOp(0));
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, le.getBtLeInternalOp(0));

        // After destroy the OFF broadcast adds no signal, so the count stays at 3.
        le.destroy();
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(3, signals().size());
    }

    @Test
    public void anAdapterOffAtStartIsNotSignalledAndDebugSwitchesLogging() {
        // Cleared again so only what the second BtLe sends counts.
        NativeSdk.clear();
        shadowOf(adapter).setEnabled(false);
        // Made with the adapter off, it sends no signal.
        new BtLe(app);
        assertTrue(signals().isEmpty());

        ShadowLog.clear();
        BtLe.setDebug(true);
        // stopDiscovery serves as a call that logs under the tag BLE when debug is on; with debug
        // off nothing is logged.
        le.stopDiscovery();
        assertTrue(ShadowLog.getLogsForTag("BLE").size() > 0);
        ShadowLog.clear();
        BtLe.setDebug(false);
        le.stopDiscovery();
        assertTrue(ShadowLog.getLogsForTag("BLE").isEmpty());
    }

    @Test
    public void discoveryReportsNamedToysUntilStopped() {
        assertEquals(0, le.startDiscovery(new Discover(), SERVICE.toString()));
        // The one callback registered by the scan.
        ScanCallback callback = shadowOf(scanner()).getScanCallbacks().iterator().next();

        seeToy(callback, "C0:FF:EE:00:00:02", "Toy-A", -40);
        // A device without a name is not reported.
        seeToy(callback, "C0:FF:EE:00:00:03", null, -41);
        seeToy(callback, "C0:FF:EE:00:00:04", "Toy-B", -70);
        // Format name/L/address/rssi, in the order the devices were seen.
        assertEquals(List.of("Toy-A/L/C0:FF:EE:00:00:02/-40", "Toy-B/L/C0:FF:EE:00:00:04/-70"),
                values("handleDiscoveryString", 0));

        // Stopping returns 0 and removes the callback; a result still fed to the old callback is
        // ignored, so the count stays 2.
        assertEquals(0, le.stopDiscovery());
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
        seeToy(callback, "C0:FF:EE:00:00:05", "Toy-C", -50);
        assertEquals(2, values("handleDiscoveryString", 0).size());
    }

    @Test
    public void scanFiltersOnTheGivenServicesAndRunsTenSecondsThenPausesTwo() {
        UUID other = UUID.fromString("0000aaa0-0000-1000-8000-00805f9b34fb");
        // The service string is split at the comma with the space ignored, one filter per UUID in
        // the given order.
        le.startDiscovery(new Discover(), SERVICE + ", " + other);
        List<List<ScanFilter>> scans = scans();
        assertEquals(1, scans.size());
        assertEquals(new ParcelUuid(SERVICE), scans.get(0).get(0).getServiceUuid());
        assertEquals(new ParcelUuid(other), scans.get(0).get(1).getServiceUuid());

        // A round scans 10 s and then pauses 2 s: at 9999 ms the scan still runs, at 10000 ms it
        // has stopped, and 2000 ms later a new round starts.
        main.idleFor(Duration.ofMillis(9999));
        assertEquals(1, scans().size());
        main.idleFor(Duration.ofMillis(1));
        assertTrue(scans().isEmpty());
        main.idleFor(Duration.ofMillis(2000));
        assertEquals(1, scans().size());

        // restart keeps the filters; no filter at all for an empty service string
        assertEquals(0, le.restartDiscovery());
        assertEquals(2, scans().get(0).size());
        le.stopDiscovery();
        // With discovery stopped there is nothing to restart, hence -1.
        assertEquals(-1, le.restartDiscovery());
        // An empty service string scans with no filter at all.
        le.startDiscovery(new Discover(), "");
        assertTrue(scans().get(0).isEmpty());
        le.stopDiscovery();
        // After stop no round restarts, even past a full 12 s scan-and-pause cycle.
        main.idleFor(Duration.ofSeconds(12));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void aRestartWithinTheScanPeriodIsNotCutShortByTheOldRound() {
        le.startDiscovery(new Discover(), "");
        main.idleFor(Duration.ofSeconds(5));
        // The restart at t = 5000 ms begins a new 10 s round ending at 15000 ms, and the first
        // round's end at 10000 ms must not stop it: at 10001 ms the scan still runs, and 4999 ms
        // later, at 15000 ms, it has stopped.
        assertEquals(0, le.restartDiscovery());
        main.idleFor(Duration.ofMillis(5001));
        assertEquals(1, scans().size());
        main.idleFor(Duration.ofMillis(4999));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void discoveryErrorCodes() {
        // Without the LE feature, a new BtLe's discovery returns -23.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(-23, new BtLe(app).startDiscovery(new Discover(), ""));

        // With the adapter off, discovery returns -24 and the SDK gets the off signal 6710895.
        shadowOf(adapter).setEnabled(false);
        NativeSdk.clear();
        assertEquals(-24, le.startDiscovery(new Discover(), ""));
        assertEquals(List.of(6710895), signals());

        // With Bluetooth unsupported, discovery returns -22 and connecting -24; the setting is
        // static, so finally restores it for the other tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            assertEquals(-22, new BtLe(app).startDiscovery(new Discover(), ""));
            // and nothing to connect over
            assertEquals(-24, new BtLe(app).connectPeripheral(NativeSdk.newPeripheral(ADDRESS)));
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void connectFindsEveryCharacteristicThenStopsDiscovery() {
        // Discovery is running when the toy connects, so the test can see the connection stop it.
        le.startDiscovery(new Discover(), "");
        Peripheral p = connectedToy();

        BluetoothGatt gatt = p.getGatt();
        // The gatt belongs to the device at the peripheral's address.
        assertEquals(adapter.getRemoteDevice(ADDRESS), gatt.getDevice());
        // The second argument is the new state, STATE_CONNECTED, reported once.
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), values("handleConnectionStateChange", 1));
        assertEquals(1, p.isConnected);
        // One notifyCharacteristicFound per characteristic, in service order, each with the
        // peripheral as first argument and the service UUID as second.
        assertEquals(List.of(LED.toString(), SENSOR.toString()), values("notifyCharacteristicFound", 2));
        assertEquals(SERVICE.toString(), NativeSdk.calls("notifyCharacteristicFound").get(0)[1]);
        assertTrue(NativeSdk.calls("notifyCharacteristicFound").get(0)[0] == p);
        // Connecting stops the scan, so a restart afterwards finds no discovery and returns -1.
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        assertEquals(-1, le.restartDiscovery());
    }

    @Test
    public void connectFailsWithTheAdapterOffAndRetriesAFailedDropBeforeConnecting() {
        // Setting only the adapter's state to OFF is enough for the connect to fail with -24.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals(-24, le.connectPeripheral(NativeSdk.newPeripheral(ADDRESS)));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        Peripheral p = NativeSdk.newPeripheral("C0:FF:EE:00:00:09");
        le.connectPeripheral(p);
        BluetoothGatt gatt = p.getGatt();
        // a drop with status 133 before connecting: the gatt is closed, not retried
        callbackOf(p).onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        main.idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, p.isConnected);
        // any other drop before connecting retries on the same gatt, which then connects
        callbackOf(p).onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        main.idle();
        assertEquals(1, p.isConnected);
        // Both drops are reported with state 0 before the final 2 for connected.
        assertEquals(List.of(0, 0, 2), values("handleConnectionStateChange", 1));

        // a disconnect asked for before connecting closes the gatt, not retried
        Peripheral q = NativeSdk.newPeripheral("C0:FF:EE:00:00:0A");
        le.connectPeripheral(q);
        BluetoothGatt cancelled = q.getGatt();
        le.disconnectPeripheral(q, 0);
        callbackOf(q).onConnectionStateChange(cancelled, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        main.idle();
        assertTrue(shadowOf(cancelled).isClosed());
        assertEquals(0, q.isConnected);
    }

    @Test
    public void noServicesFoundReconnectsOnANewGattThatThePeripheralKeeps() {
        Peripheral p = NativeSdk.newPeripheral(ADDRESS);
        le.connectPeripheral(p);
        BluetoothGatt first = p.getGatt();
        shadowOf(first).notifyConnection(ADDRESS);
        main.idle();
        // Connected, but discovery finds no services on this gatt, so BtLe closes it and connects
        // again; the device's gatt list then holds both, and the peripheral keeps the newer one.
        callbackOf(p).onServicesDiscovered(first, BluetoothGatt.GATT_SUCCESS);
        assertTrue(shadowOf(first).isClosed());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(p.getGatt() == gatts.get(1));
    }

    @Test
    public void disconnectClosesTheGattAndDestroyReachesTheSdk() {
        Peripheral p = connectedToy();
        BluetoothGatt gatt = p.getGatt();
        // Returns 0; after idling, the state goes 2 then 0, the peripheral is marked disconnected
        // and the gatt is closed.
        assertEquals(0, le.disconnectPeripheral(p, 7));
        main.idle();
        assertEquals(0, p.isConnected);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(List.of(2, 0), values("handleConnectionStateChange", 1));

        // destroyPeripheral hands the peripheral and the given 7 to removePeripheralNow.
        assertEquals(0, le.destroyPeripheral(p, 7L));
        assertEquals(List.of(p), values("removePeripheralNow", 0));
        assertEquals(List.of(7L), values("removePeripheralNow", 1));
    }

    @Test
    public void writeReadAndNotifyReachTheSdk() {
        Peripheral p = connectedToy();
        BluetoothGatt gatt = p.getGatt();

        // Flag 1 writes with response; the shadow records the bytes.
        le.writeCharacteristic(p, LED.toString(), 1, new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        sensor.setValue(new byte[] {42});
        // The upper-case UUID still finds the sensor, so UUID matching ignores case.
        le.readCharacteristic(p, SENSOR.toString().toUpperCase());
        // Option 1 writes the enable value into the sensor's descriptor.
        le.setCharacteristicOptions(p, SENSOR.toString(), 1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.getDescriptor(CCCD).getValue());
        // A notification carrying {7, 7}, delivered through BtLe's callback.
        sensor.setValue(new byte[] {7, 7});
        callbackOf(p).onCharacteristicChanged(gatt, sensor);
        main.idle();

        // The write is reported with the LED's UUID and status 0.
        assertEquals(List.of(LED.toString()), values("notifyCharacteristicWrite", 1));
        assertEquals(List.of(0), values("notifyCharacteristicWrite", 2));
        List<Object[]> updates = NativeSdk.calls("notifyCharacteristicUpdated");
        // Two updates: the read's {42}, then the notification's {7, 7}.
        assertEquals(2, updates.size());
        assertArrayEquals(new byte[] {42}, (byte[]) updates.get(0)[2]);
        assertArrayEquals(new byte[] {7, 7}, (byte[]) updates.get(1)[2]);
        assertEquals(0, updates.get(1)[3]);
        assertEquals(List.of(SENSOR.toString()), values("notifyDescriptorWrite", 1));
        // 0 means no operation is in flight once all answers are in.
        assertEquals(0, p.opQCurItemType);
    }

    @Test
    public void oneOperationInFlightTheRestInOrder() {
        Peripheral p = connectedToy();
        BluetoothGatt gatt = p.getGatt();
        BluetoothGattCallback bridge = callbackOf(p);
        // the toy takes the first operation and answers nothing yet
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });

        sensor.setValue(new byte[] {5});
        // With nobody answering, the write stays in flight and the read and the option call wait
        // in the queue: two queued, current type 1 for the write.
        le.writeCharacteristic(p, LED.toString(), 1, new byte[] {9});
        le.readCharacteristic(p, SENSOR.toString());
        le.setCharacteristicOptions(p, SENSOR.toString(), 2);
        assertEquals(2, p.opQ.size());
        assertEquals(1, p.opQCurItemType);

        // Putting BtLe's callback back and answering the write lets the queue drain, each answer
        // sending the next operation, so the SDK hears write, update and descriptor write in that
        // order.
        shadowOf(gatt).setGattCallback(bridge);
        bridge.onCharacteristicWrite(gatt, led, 0);
        main.idle();
        assertTrue(p.opQ.isEmpty());
        List<String> order = new ArrayList<>();
        for (NativeSdk.Call c : NativeSdk.calls()) {
            if (c.method.startsWith("notifyCharacteristicW") || c.method.startsWith("notifyCharacteristicU")
                    || c.method.startsWith("notifyDescriptor")) {
                order.add(c.method);
            }
        }
        assertEquals(List.of("notifyCharacteristicWrite", "notifyCharacteristicUpdated", "notifyDescriptorWrite"), order);
        // Option 2 writes the disable value.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, sensor.getDescriptor(CCCD).getValue());
    }

    @Test
    public void aWriteWithoutResponseIsNotReported() {
        Peripheral p = connectedToy();
        // Flag 0 writes without response: the bytes are sent but not reported, so only the second
        // write reaches notifyCharacteristicWrite.
        le.writeCharacteristic(p, LED.toString(), 0, new byte[] {3});
        le.writeCharacteristic(p, LED.toString(), 1, new byte[] {4});
        main.idle();
        assertArrayEquals(new byte[] {4}, shadowOf(p.getGatt()).getLatestWrittenBytes());
        assertEquals(1, NativeSdk.calls("notifyCharacteristicWrite").size());
        // The write with response leaves the characteristic's write type at the default.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, led.getWriteType());
    }

    @Test
    public void anUnknownUuidFailsAloneAndFreesTheSlot() {
        Peripheral p = connectedToy();
        // An unknown UUID fails on its own and frees the slot, so the type drops back to 0 and the
        // next write goes out at once.
        le.writeCharacteristic(p, "0000dead-0000-1000-8000-00805f9b34fb", 1, new byte[] {1});
        assertEquals(0, p.opQCurItemType);
        le.writeCharacteristic(p, LED.toString(), 1, new byte[] {2});
        main.idle();
        assertArrayEquals(new byte[] {2}, shadowOf(p.getGatt()).getLatestWrittenBytes());
        assertEquals(List.of(LED.toString()), values("notifyCharacteristicWrite", 1));
    }

    @Test
    public void propertiesOfACharacteristic() {
        Peripheral p = connectedToy();
        // 18 = READ 2 + NOTIFY 16; 12 = WRITE 8 + WRITE_NO_RESPONSE 4; -25 for a UUID the toy
        // lacks; -26 for a peripheral never connected.
        assertEquals(18, le.getPropertiesCharacteristic(p, SENSOR.toString()));
        assertEquals(12, le.getPropertiesCharacteristic(p, LED.toString()));
        assertEquals(-25, le.getPropertiesCharacteristic(p, "0000dead-0000-1000-8000-00805f9b34fb"));
        assertEquals(-26, le.getPropertiesCharacteristic(NativeSdk.newPeripheral(ADDRESS), SENSOR.toString()));
    }

    @Test
    public void heartbeatTicksOnTheMainThreadWhileItHasUsers() throws InterruptedException {
        NativeSdk.clear();
        // Two users: the heartbeat keeps ticking until both have turned it off.
        le.setHeartbeat(1);
        le.setHeartbeat(1);
        Thread.sleep(200);
        main.idle();
        int ticks = signals().size();
        // At least two ticks in 200 ms, each the signal 1952540002.
        assertTrue(ticks >= 2);
        assertTrue(signals().stream().allMatch(s -> s.equals(1952540002)));

        // One user is left, so ticks keep coming.
        le.setHeartbeat(0);
        Thread.sleep(100);
        main.idle();
        assertTrue(signals().size() > ticks);

        // The second 0 removes the last user: after one idle has run any tick already posted, the
        // count stays fixed across the next 100 ms.
        le.setHeartbeat(0);
        Thread.sleep(50);
        main.idle();
        ticks = signals().size();
        Thread.sleep(100);
        main.idle();
        assertEquals(ticks, signals().size());
        // A tick carries null as its second argument.
        assertNull(values("btLeSigFromJava", 1).get(0));
    }
}
