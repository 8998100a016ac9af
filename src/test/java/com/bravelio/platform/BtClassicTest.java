/*
 * Tests BtClassic against Robolectric's Bluetooth shadows by checking its return codes and the SDK
 * calls that NativeSdk records. setUp clears the recording, grants both permissions, turns the
 * adapter on and bonds five devices, only two of them with Bravelio names, before making a fresh
 * BtClassic. Serial links are opened with link, which waits for the connected signal; toyOf then
 * plays the toy's side from its own executor, one chunk per read, and hangUp shuts those executors
 * down after each test. await polls while idling the main looper, since broadcasts and some
 * signals arrive there.
 */
package com.bravelio.platform;

import static com.bravelio.platform.NativeSdk.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BtClassicTest {

    /**
     * ALPHA is bonded and is the address every link connects to; BETA is bonded only to appear in
     * the paired and discovered lists.
     */
    private static final String ALPHA = "00:06:66:00:00:01";
    private static final String BETA = "68:86:E7:00:00:02";

    private Application app;
    private BluetoothAdapter adapter;
    private ShadowLooper main;
    private BtClassic bt;
    /** The toys' ends of the links: a toy writes from its own thread, and hangs up by ending it. */
    private final List<ExecutorService> toys = new ArrayList<>();

    @Before
    public void setUp() {
        // The recording is shared between tests, so each one starts from an empty list.
        NativeSdk.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Insertion order is the order the bonded devices are listed in; the null and blank names
        // check that unnamed devices are left out.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device(ALPHA, "Bravelio-Alpha"));
        bonded.add(device("11:22:33:44:55:66", "Headset"));
        bonded.add(device("11:22:33:44:55:67", null));
        bonded.add(device("11:22:33:44:55:68", "  "));
        bonded.add(device(BETA, "Bravelio-Beta"));
        shadowOf(adapter).setBondedDevices(bonded);
        main = shadowOf(Looper.getMainLooper());
        // Made only after the permissions, the adapter and the bonded set are in place.
        bt = new BtClassic(app);
    }

    @After
    public void hangUp() {
        for (ExecutorService toy : toys) {
            // shutdown lets a feeding task finish but accepts no new one, so each toy's thread
            // ends.
            toy.shutdown();
        }
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
     * broadcasts and signals run, then fails if the condition still does not hold.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            main.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * globalP is the handle the SDK later receives; the link counts as open once 7237475 arrives
     * as the second argument of btSigFromJava.
     */
    private BtPeripheral link(long globalP) throws InterruptedException {
        BtPeripheral peri = new BtPeripheral();
        peri.globalP = globalP;
        assertEquals(0, bt.startConnection(peri, ALPHA));
        await(() -> values("btSigFromJava", 1).contains(7237475));
        return peri;
    }

    private ExecutorService toyOf(BtPeripheral peri, byte[]... chunks) {
        ExecutorService toy = Executors.newSingleThreadExecutor();
        toys.add(toy);
        // Taken now, because the peripheral's socket field goes null when the link closes.
        BluetoothSocket socket = peri._socket;
        toy.submit(() -> {
            for (byte[] chunk : chunks) {
                // Since each chunk is drained before the next is written, {1, 2, 3} and {4} reach
                // the SDK as two separate reads instead of one.
                shadowOf(socket).getInputStreamFeeder().write(chunk);
                shadowOf(socket).getInputStreamFeeder().flush();
                // the next chunk only once the link has read this one
                while (socket.getInputStream().available() > 0) {
                    Thread.sleep(5);
                }
            }
            return null;
        });
        return toy;
    }

    /**
     * True while any thread has a BtConnection frame on its stack, that is while a link's read
     * loop or other BtConnection code still runs.
     */
    private static boolean aLinkIsReading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(BtConnection.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pairedDevicesAreTheBondedBravelioNames() {
        // Only the Bravelio names, comma-separated in bonded order; the headset and the null and
        // blank names are dropped.
        assertEquals("Bravelio-Alpha,Bravelio-Beta", bt.getPairedDevices());
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Without BLUETOOTH_CONNECT the list is empty rather than an error.
        assertEquals("", bt.getPairedDevices());
    }

    @Test
    public void discoveryReportsBondedThenFoundDevicesAndRestartsWhenFinished() {
        assertEquals(0, bt.startDiscovery(new BtDiscover()));
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:06:66:00:00:03", "Bravelio-Gamma")));
        main.idle();
        // Format name/B/address; the two bonded toys come from the start itself, the found one
        // after them.
        assertEquals(List.of("Bravelio-Alpha/B/" + ALPHA, "Bravelio-Beta/B/" + BETA,
                "Bravelio-Gamma/B/00:06:66:00:00:03"), values("btDiscoveryStringFromJava", 0));

        // Cancelling and then broadcasting the finish stands for a discovery round ending;
        // BtClassic starts a new one, so the adapter is discovering again.
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        main.idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void stopRestartAndAdapterOff() {
        // 1 means there was nothing to stop; restart likewise refuses with -1 while no discovery
        // was started.
        assertEquals(1, bt.stopDiscovery());
        assertEquals(-1, bt.restartDiscovery());
        bt.startDiscovery(new BtDiscover());
        // A restart reports the bonded toys again: 2 from the start plus 2 from the restart gives
        // 4.
        assertEquals(0, bt.restartDiscovery());
        assertEquals(4, NativeSdk.calls("btDiscoveryStringFromJava").size());
        assertEquals(0, bt.stopDiscovery());
        assertFalse(adapter.isDiscovering());
        assertEquals(1, bt.stopDiscovery());

        // With the adapter off, starting fails with -1 and the SDK gets the signal 6710895 with
        // handle 0.
        shadowOf(adapter).setEnabled(false);
        assertEquals(-1, bt.startDiscovery(new BtDiscover()));
        assertEquals(List.of(6710895), values("btSigFromJava", 1));
        assertEquals(List.of(0L), values("btSigFromJava", 0));
    }

    @Test
    public void aSerialLinkCarriesBytesBothWays() throws Exception {
        // The handle 41 is the first argument of the connected signal and of every read.
        BtPeripheral peri = link(41);
        assertEquals(List.of(41L), values("btSigFromJava", 0));

        toyOf(peri, new byte[] {1, 2, 3}, new byte[] {4});
        await(() -> NativeSdk.calls("btReadFromJava").size() == 2);
        List<Object[]> reads = NativeSdk.calls("btReadFromJava");
        assertEquals(41L, reads.get(0)[0]);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) reads.get(0)[1]);
        assertArrayEquals(new byte[] {4}, (byte[]) reads.get(1)[1]);

        // The write goes straight to the socket's output stream, where the sink finds both bytes.
        assertEquals(0, bt.writeBytes(peri, new byte[] {9, 8}));
        byte[] received = new byte[2];
        assertEquals(2, shadowOf(peri._socket).getOutputStreamSink().read(received));
        assertArrayEquals(new byte[] {9, 8}, received);
    }

    @Test
    public void aFailedConnectOrAnUnknownMacReachesTheSdk() throws InterruptedException {
        // Closing the socket before it is stored makes its connect fail.
        BtPeripheral peri = new BtPeripheral() {
            @Override
            public synchronized void setSocket(BluetoothSocket socket) {
                // the toy does not answer: connecting this socket fails
                try {
                    socket.close();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                super.setSocket(socket);
            }
        };
        peri.globalP = 42;
        // Still 0: the connect runs on another thread, and its failure reaches the SDK as 6713187
        // with the peripheral's handle.
        assertEquals(0, bt.startConnection(peri, ALPHA));
        await(() -> values("btSigFromJava", 1).contains(6713187));
        assertEquals(List.of(42L), values("btSigFromJava", 0));
        // No stream was ever stored for the failed socket, so there is nothing to write to.
        assertEquals(-1, bt.writeBytes(peri, new byte[] {1}));

        // An address outside the bonded set fails at once with -1 and sends no signal, as the
        // two-entry list below shows.
        assertEquals(-1, bt.startConnection(new BtPeripheral(), "00:06:66:00:00:99"));

        // with the adapter off no socket can be made, and the SDK hears that too
        shadowOf(adapter).setEnabled(false);
        BtPeripheral off = new BtPeripheral();
        off.globalP = 44;
        // Accepted at first; no socket can be made, and the failure arrives with handle 44 next to
        // the earlier one for 42.
        assertEquals(0, bt.startConnection(off, ALPHA));
        await(() -> values("btSigFromJava", 0).contains(44L));
        assertEquals(List.of(6713187, 6713187), values("btSigFromJava", 1));
    }

    @Test
    public void disconnectDestroyClosesTheLinkAndTheReadLoopEnds() throws Exception {
        BtPeripheral peri = link(43);
        BluetoothSocket socket = peri._socket;
        ExecutorService toy = toyOf(peri, new byte[] {5});
        await(() -> NativeSdk.calls("btReadFromJava").size() == 1);

        // Returns 0, closes the socket and clears the stored stream, so the next write gets -1.
        assertEquals(0, bt.disconnectDestroy(peri, 0));
        assertFalse(socket.isConnected());
        assertEquals(-1, bt.writeBytes(peri, new byte[] {1}));
        toy.shutdown();
        // Waits until no BtConnection code runs, i.e. the read loop has ended after the close; the
        // single read shows nothing more reached the SDK.
        await(() -> !aLinkIsReading());
        assertEquals(1, NativeSdk.calls("btReadFromJava").size());
    }

    @Test
    public void adapterOnAndOffReachTheSdkUntilDestroyed() {
        // TURNING_OFF sends nothing; OFF sends 6710895 and ON sends 28271, each with handle 0.
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        main.idle();
        assertEquals(List.of(6710895, 28271), values("btSigFromJava", 1));
        assertEquals(List.of(0L, 0L), values("btSigFromJava", 0));

        // destroy stops state broadcasts from reaching the SDK, so the count stays at 2.
        bt.destroy();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        main.idle();
        assertEquals(2, NativeSdk.calls("btSigFromJava").size());
    }
}
