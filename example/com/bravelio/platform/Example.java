/*
 * The project's start: one short run that does the native SDK's part. Robolectric plays Android
 * and its Bluetooth shadows play the radio and the toys; the stand-in in stubs/ takes the SDK's
 * callbacks. It drives each job with the real classes and prints what came back.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.bravelio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavevex.androidtoswebview.WebViewActivity;
import com.quavevex.storepagelauncher.StorePageLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each job once against the shadowed adapter and prints the SDK calls recorded along the way;
 * report keeps the output in step by printing only the calls past the index held in shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * SERVICE, MOTOR and BATTERY are in the Bluetooth base-UUID form, so the scan filter, the GATT
     * service built in lowEnergy and the toy's advert all name the same service.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID MOTOR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Main-looper shadow: idle() runs whatever broadcasts and callbacks are queued there, and
     * several results reach the SDK only that way.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    /**
     * Index of the first recorded SDK call not yet printed; report moves it to the end of the
     * list, and lowEnergy moves it past the heartbeat calls so they are counted instead of listed.
     */
    private int shown = 0;

    /** Prints what the SDK was handed since the last report. */
    private void report(String what) {
        // Idles first so callbacks posted to the main thread are recorded before the list is read;
        // otherwise they would show up under the next heading.
        main.idle();
        List<NativeSdk.Call> calls = NativeSdk.calls();
        System.out.println("== " + what);
        for (; shown < calls.size(); shown++) {
            System.out.println("   SDK got " + calls.get(shown));
        }
    }

    /**
     * getRemoteDevice hands back the device for this address, and the name set on its shadow is
     * what scans and classic discovery then report.
     */
    private BluetoothDevice toy(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    @Test
    public void run() throws Exception {
        // Recorded calls start empty, matching shown's start at 0.
        NativeSdk.clear();
        // Permissions and the LE feature must be in place before BtLe and BtClassic are made:
        // without BLUETOOTH_CONNECT the paired list comes back empty, and without the LE feature
        // BtLe's discovery returns -23.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter is on from the start, since a BtLe made with it on signals the SDK at once,
        // and discovery with it off returns -24.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        lowEnergy();
        classic();
        webViewAndStorePage();
    }

    private void lowEnergy() throws Exception {
        BtLe le = new BtLe(app);
        report("LE: new BtLe with the adapter on");

        // Returns 0 once the scan runs, filtered on the one service given.
        System.out.println("startDiscovery: " + le.startDiscovery(new Discover(), SERVICE.toString()));
        // The single scan callback that startDiscovery registered; calling it stands for the radio
        // hearing an advert.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // each toy advertises the 16-bit service 0xfff0
        byte[] advert = {3, 0x03, (byte) 0xf0, (byte) 0xff};
        // Reported to the SDK as name/L/address/rssi, e.g. Rover/L/C0:FF:EE:00:00:01/-48.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                toy("C0:FF:EE:00:00:01", "Rover"), ScanRecord.parseFromBytes(advert), -48, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                toy("C0:FF:EE:00:00:02", "Drone"), ScanRecord.parseFromBytes(advert), -71, 0));
        report("LE: two toys seen");

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic motor = new BluetoothGattCharacteristic(MOTOR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The standard Client Characteristic Configuration descriptor: setCharacteristicOptions
        // writes the notify switch into it, so without it notifications could not be turned on.
        battery.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(motor);
        service.addCharacteristic(battery);

        Peripheral rover = NativeSdk.newPeripheral("C0:FF:EE:00:00:01");
        // Returns 0 and leaves a new gatt on the peripheral, which the shadow then drives.
        System.out.println("connectPeripheral: " + le.connectPeripheral(rover));
        BluetoothGatt gatt = rover.getGatt();
        // The service must be discoverable before the connection is announced, because connecting
        // starts service discovery, and a discovery that finds nothing closes this gatt and
        // connects on a new one.
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept the notify switch for the battery.
        shadowOf(gatt).allowCharacteristicNotification(battery);
        shadowOf(gatt).notifyConnection(rover.getAddress());
        report("LE: connected to Rover, its services found");
        // Properties bitmask: READ 2 plus NOTIFY 16 gives 18.
        System.out.println("battery properties: " + le.getPropertiesCharacteristic(rover, BATTERY.toString()));

        // Flag 1 asks for a write with response, which the SDK hears about; flag 0 would go out
        // unreported.
        le.writeCharacteristic(rover, MOTOR.toString(), 1, new byte[] {100, 0});
        System.out.println("Rover's motor received " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        // A read answers with the characteristic's current value, so 87 is set beforehand; 86
        // later is the new value the notification carries.
        battery.setValue(new byte[] {87});
        le.readCharacteristic(rover, BATTERY.toString());
        // Option 1 turns notifications on by writing the enable value into the descriptor; option
        // 2 would turn them off.
        le.setCharacteristicOptions(rover, BATTERY.toString(), 1);
        battery.setValue(new byte[] {86});
        // Calls BtLe's own GATT callback as if the toy had notified.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
        report("LE: a write with response, a read, notify on and a notification");

        // The heartbeat counts its users: this call turns it on and the setHeartbeat(0) below
        // turns it off again; ticks are posted to the main thread, hence the idle before counting.
        le.setHeartbeat(1);
        Thread.sleep(150);
        le.setHeartbeat(0);
        main.idle();
        // Counts only the heartbeat signal, 1952540002, among the signals' first arguments.
        System.out.println("== LE: heartbeat on for 150 ms: "
                + NativeSdk.values("btLeSigFromJava", 0).stream().filter(s -> s.equals(1952540002)).count() + " ticks");
        shown = NativeSdk.calls().size();

        // Closes the gatt; the SDK hears the state go to 0.
        le.disconnectPeripheral(rover, 1);
        report("LE: disconnect Rover");
        // The second argument reaches the SDK with the removal, next to the peripheral.
        le.destroyPeripheral(rover, 1);
        report("LE: destroy Rover");
        // After destroy, adapter broadcasts no longer reach the SDK from this BtLe.
        le.destroy();
    }

    private void classic() throws Exception {
        String alpha = "00:06:66:00:00:0A";
        // Insertion order is kept, and getPairedDevices lists the Bravelio names in it,
        // comma-separated: Bravelio-Alpha,Bravelio-Beta, without Headphones.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(toy(alpha, "Bravelio-Alpha"));
        bonded.add(toy("68:86:E7:00:00:0B", "Bravelio-Beta"));
        bonded.add(toy("11:22:33:44:55:66", "Headphones"));
        shadowOf(adapter).setBondedDevices(bonded);

        BtClassic bt = new BtClassic(app);
        System.out.println("== Classic: getPairedDevices: " + bt.getPairedDevices());

        // Returns 0; the bonded Bravelio toys are reported first as name/B/address, then each
        // device a found broadcast names.
        System.out.println("startDiscovery: " + bt.startDiscovery(new BtDiscover()));
        // Delivered on the main looper, so it reaches BtClassic only when report idles it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, toy("00:06:66:00:00:0C", "Bravelio-Gamma")));
        report("Classic: discovery, bonded toys and one in range");
        // 0 while a discovery runs, 1 when none does.
        System.out.println("stopDiscovery: " + bt.stopDiscovery());

        BtPeripheral peri = new BtPeripheral();
        // The SDK's handle for this peripheral, carried as the first argument of its signals and
        // reads.
        peri.globalP = 1001;
        // Returns 0 at once; the socket connects on another thread, so the loop below waits for
        // its signal before the socket is used.
        System.out.println("startConnection: " + bt.startConnection(peri, alpha));
        while (NativeSdk.calls("btSigFromJava").isEmpty()) {
            Thread.sleep(10);
            main.idle();
        }
        report("Classic: serial link to Bravelio-Alpha");

        // the toy's end of the link sends from a thread of its own, which lives as long as the link
        BluetoothSocket link = peri._socket;
        // Bytes written here appear on the socket's input stream, where the link's read loop picks
        // them up.
        OutputStream fromToy = shadowOf(link).getInputStreamFeeder();
        ExecutorService toyEnd = Executors.newSingleThreadExecutor();
        // Returning null makes the lambda a Callable, so the IOException that write and flush
        // declare needs no catch.
        toyEnd.submit(() -> {
            fromToy.write(new byte[] {'h', 'i'});
            fromToy.flush();
            return null;
        });
        // Waits for the read loop to hand the bytes to the SDK.
        while (NativeSdk.calls("btReadFromJava").isEmpty()) {
            Thread.sleep(10);
            main.idle();
        }
        report("Classic: the toy sent 'hi'");

        // 0 once the bytes are sent, -1 with no link.
        System.out.println("writeBytes: " + bt.writeBytes(peri, new byte[] {'g', 'o'}));
        byte[] received = new byte[2];
        // The sink holds what the link wrote; n is the count actually read, and it bounds the
        // decoded string.
        int n = shadowOf(link).getOutputStreamSink().read(received);
        System.out.println("the toy received " + new String(received, 0, n, "US-ASCII"));

        // Closes the socket, which ends the read loop; the toy's thread is shut down after it.
        System.out.println("disconnectDestroy: " + bt.disconnectDestroy(peri, 0));
        toyEnd.shutdown();
        bt.destroy();
    }

    private void webViewAndStorePage() throws Exception {
        // A running activity to launch the web view from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A remote page, and a local asset to fall back to.
        WebViewActivity.StartWebViewActivity(host, "https://terms.example.test/tos.html", "file:///android_asset/tos.html");
        // The shadow records the started intent instead of launching it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("== Web view: started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());

        // setup() takes the activity through create, start and resume, so it has loaded its page.
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ViewGroup decor = (ViewGroup) terms.getWindow().getDecorView();
        // The WebView is the first child of the last view under the decor view.
        WebView web = (WebView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reports a host lookup failure for the remote page.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "https://terms.example.test/tos.html");
        // Gives the activity's reaction to the error time and then runs the main looper, so the
        // fallback load has happened before the URL is read.
        Thread.sleep(300);
        main.idle();
        System.out.println("after an error it fell back to " + shadowOf(web).getLastLoadedUrl());

        // Builds the intent only; nothing is started.
        Intent store = StorePageLauncher.launchStorePageURL("com.quavevex.toys");
        System.out.println("== Store page: " + store.getAction() + " " + store.getData()
                + " flags 0x" + Integer.toHexString(store.getFlags()));
    }
}
