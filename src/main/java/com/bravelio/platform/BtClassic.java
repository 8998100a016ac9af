package com.bravelio.platform;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Contains the class BtClassic which talks to a Bravelio Classic Robot.
 */
public class BtClassic {
    //all BT Classic communication is routed through this Bluetooth adapter
    BluetoothAdapter bluetoothAdapter;

    //the current Discovery
    BtDiscover discoverCurDiscover = null;


    //contains the current thread pool executor
    private ThreadPoolExecutor threadPool;
    /**
     * Main-looper handler. BtConnection posts its connected and read callbacks through it so the
     * native layer receives them on the main thread, in posting order.
     */
    public Handler mainThreadHandler;
    //contains the context
    private Context _context;

    /**
     * Captured once at construction and only used in the discovery log line.
     */
    private int androidAPI = 0;

    /**
     * Starts true and stays true when there is no adapter. Only the STATE_OFF and STATE_ON
     * broadcasts change it.
     */
    private boolean btIsOff = true;

    // log categories
    public static final int LOG_MSG = 0x1;
    public static final int LOG_VRB = 0x2;
    public static final int LOG_ERR = 0x3;
    public static final int LOG_BT = 0x2;

    // signals passed to the native layer
    private static final int SGC_SIG_LE_BTOFF = 6710895;
    private static final int SGC_SIG_LE_BTON = 28271;

    //enables debugging - disabled by default
    private static PrivateUtilities _util = new PrivateUtilities();
    /**
     * _util is static, so the prefix and the logging switch are shared by every BtClassic
     * instance.
     */
    public static void setDebug(boolean enable)
    {
        _util.setLogPrefix("BT-CLASSIC");
        _util.enableLogging(enable);
    }


    //boilerplate native declarations
    public native void btLogFromJava(int level, int category, String str);
    /**
     * obj 0 means an adapter-level signal. A peripheral signal carries that peripheral's globalP.
     */
    public native void btSigFromJava(long obj, int signal);
    public native void btDiscoveryStringFromJava(String str);
    /**
     * Only the first len bytes of buffer are valid. BtConnection passes a 1024-byte buffer with
     * the count returned by read.
     */
    public native void btReadFromJava(long obj, byte[] buffer, int len);


    public BtClassic(Context context)
    {
        _context = context;
        androidAPI= Build.VERSION.SDK_INT;

        mainThreadHandler = new Handler(Looper.getMainLooper());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        btIsOff = bluetoothAdapter == null;
        // Three core threads, no upper bound in practice, and idle extra threads end after one
        // minute. A SynchronousQueue holds no tasks, so every submit either takes a free thread or
        // creates a new one.
        threadPool = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
                1, TimeUnit.MINUTES,
                new SynchronousQueue<Runnable>());

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered only in destroy(), which must run before the context
        // goes away.
        _context.registerReceiver(mReceiver, filter);

    }

    /**
     * cleanup
     */
    public void destroy()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so destroy() must be called only once.
        if(mReceiver!=null){
            _context.unregisterReceiver(mReceiver);
        }
        // Running links keep their threads; idle pool threads end.
        threadPool.shutdown();
    }

    /**
     * Convenience call so we don't have to create a naked thread. Falls back to a new thread when the
     * pool is shut down or fully busy.
     * @param task the task to perform
     */
    public void submitRunnableTask(Runnable task)
    {
        // A shut-down pool rejects submit(), so the task gets its own thread instead.
        if(!threadPool.isShutdown() && threadPool.getActiveCount() != threadPool.getMaximumPoolSize()) {
            threadPool.submit(task);
        } else {
            Thread thread = new Thread(task);
            thread.start();
        }
    }


    private final String S001_S002_PREFIX="00:06:66";
    private final String S003_PREFIX="68:86:E7";


    /**
     *
     * @param deviceName the broadcast device name
     * @param deviceAddress the device mac address
     *
     * @return 0 always
     *
     */
    private int foundDeviceDuringDiscovery(String deviceName, String deviceAddress)
    {
        // For example, "Bravelio-ABC" with "00:06:66:11:22:33" gives
        // "Bravelio-ABC/B/00:06:66:11:22:33". A null name is formatted as "null".
        String discoveryString = String.format(Locale.US, "%s/%s/%s", deviceName, "B", deviceAddress);
        btDiscoveryStringFromJava(discoveryString);
        return 0;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields ERROR, which reaches the default branch and is only
                // logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        btIsOff = true;
                        btSigFromJava(0, SGC_SIG_LE_BTOFF);
                        break;
                    // Transitional states are ignored. Only the final OFF or ON updates btIsOff
                    // and signals the native layer.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        btIsOff = false;
                        btSigFromJava(0, SGC_SIG_LE_BTON);
                        break;
                    default:
                        btLogFromJava(LOG_MSG, LOG_BT, "BroadcastReceiver unk-state: " + state);
                }
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device!=null) {
                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();
                    foundDeviceDuringDiscovery(deviceName, deviceAddress);
                }
            }
            // discovery done; restart
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A classic discovery ends on its own, so it is started again here to keep
                // scanning, but only while permissions are still granted.
                if(PrivateUtilities.hasScanningPermissions(_context) == true) {
                    bluetoothAdapter.startDiscovery();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }
        }
    };

    /**
     * getPairedDevices()  Finds the paired devices.
     *
     * @return The list of paired devices to build into the menu
     */
    @SuppressLint("MissingPermission")
    public String getPairedDevices()
    {
        StringBuilder builder = new StringBuilder();
        if(bluetoothAdapter!=null) {
            if(PrivateUtilities.hasScanningPermissions(_context) == true) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    // Only bonded devices whose name starts with "Bravelio-" are listed. Null and
                    // blank names are skipped.
                    if (deviceName != null && deviceName.trim().isEmpty() == false && deviceName.startsWith("Bravelio-")) {
                        builder.append(deviceName)
                                .append(",");
                    }
                }
            }
            else{
                _util.error("BtClassic getPairedDevices BLUETOOTH_CONNECT not granted");
            }
        }

        // For example, "Bravelio-A,Bravelio-B," becomes "Bravelio-A,Bravelio-B". With no adapter, no
        // permission or no match, the result is "" and never null.
        if(builder.length() > 0){
            //remove last comma
            if(builder.charAt(builder.length() - 1)==','){
                builder = new StringBuilder(builder.substring(0, builder.length()-1));
            }
        }
        return builder.toString();
    }


    /**
     *
     * @param discover the object corresponding to the discover somewhere in java space
     * @return the return code
     */
    @SuppressLint("MissingPermission")
    public int startDiscovery(BtDiscover discover)
    {
        // Only one discovery is tracked at a time. The previous one is cancelled before the new
        // one replaces it.
        if(discoverCurDiscover!=null){
            stopDiscovery();
        }
        btLogFromJava(LOG_MSG, LOG_BT, "startBtClassicDiscovery() API:"+androidAPI);

        if (bluetoothAdapter == null) {
            btLogFromJava(LOG_ERR, LOG_BT, "Could not start scanning, Could not get a Bluetooth Manager. Is Bluetooth supported on this device?");
            return -1;
        }
        // Stored before the checks below, so even after a -1 for an adapter that is off,
        // stopDiscovery() returns 0 and restartDiscovery() retries with it.
        discoverCurDiscover = discover;
        if(!bluetoothAdapter.isEnabled()) {
            btLogFromJava(LOG_ERR, LOG_BT, "Could not start scanning, Bluetooth is disabled");
            // Tells the native layer the adapter is off, with obj 0 as for the broadcast.
            btSigFromJava(0, SGC_SIG_LE_BTOFF);
            return -1;
        }

        // Bonded Bravelio devices are reported at once, before discovery finds devices in range.
        // Missing permission is only logged and the method still returns 0.
        if(PrivateUtilities.hasScanningPermissions(_context) == true) {
            // report the already paired Bravelio devices before starting discovery
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.trim().isEmpty() == false && deviceName.startsWith("Bravelio-")) {
                        String deviceAddress = device.getAddress();
                        foundDeviceDuringDiscovery(deviceName, deviceAddress);
                    }
                }
            }
            bluetoothAdapter.startDiscovery();
        }
        else{
            _util.error("BtClassic startDiscovery BLUETOOTH_CONNECT not granted");
        }
        return 0;
    }

    /**
     * stopDiscovery()  Method used to stop the discovery service
     *
     * @return 0 if a discovery was stopped, 1 if none was running
     */
    @SuppressLint("MissingPermission")
    public int stopDiscovery()
    {
        // Nothing is running, so nothing is cancelled.
        if(discoverCurDiscover==null){
            return 1;
        }
        // Cleared before the permission check, so the tracked state resets even when the cancel
        // cannot be issued.
        discoverCurDiscover = null;
        if(PrivateUtilities.hasScanningPermissions(_context) == true) {
            bluetoothAdapter.cancelDiscovery();
        }
        else{
            _util.error("BtClassic stopDiscovery BLUETOOTH_SCAN not granted");
        }
        return 0;
    }

    /**
     * restartDiscovery() restart the discovery service
     *
     * @return the result of startDiscovery, or -1 if no discovery was running
     */
    public int restartDiscovery()
    {
        int ret = -1;
        // Kept aside because stopDiscovery() clears the field.
        BtDiscover tmpCurDiscover = discoverCurDiscover;
        stopDiscovery();
        if( tmpCurDiscover!=null){
            ret = startDiscovery(tmpCurDiscover);
        }
        return ret;
    }


    /**
     *
     * @param peri the peripheral to connect
     * @param curBtDevice the address of the paired device to connect to
     * @return 0 if successful, -1 if failed
     */
    @SuppressLint("MissingPermission")
    public int startConnection(BtPeripheral peri, String curBtDevice)
    {
        boolean isFound = false;
        if(PrivateUtilities.hasScanningPermissions(_context) == true) {
            Set<BluetoothDevice> pairedDevices = (bluetoothAdapter == null) ? null : bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Prefix match, so curBtDevice may carry extra text after the MAC. The full
                    // string is stored as the address.
                    if (curBtDevice.startsWith(device.getAddress())) {
                        peri.device = device;
                        peri.address = curBtDevice;
                        // The connect runs on a pool thread. A 0 return means only that an attempt
                        // was started.
                        submitRunnableTask(new BtConnection(peri, this));
                        isFound = true;
                        break;
                    }
                }
            }
        }
        else{
            _util.error("BtClassic startConnection BLUETOOTH_CONNECT not granted");
        }
        return isFound ? 0 : -1;
    }

    /**
     * disconnectDestroy() called by the SDK when a BtPeripheral/sphClassicHandle is being destroyed.
     *
     * @param reason
     * @return 0 always
     */
    public int disconnectDestroy(BtPeripheral peri, int reason)
    {
        // reason is not used.
        peri.close();
        return 0;
    }

    /**
     *      writeBytes() writes data to the peripheral
     *
     * @param peri the peripheral to write against
     * @param payloadData
     */
    public int writeBytes(BtPeripheral peri, byte[] payloadData)
    {
        // The result comes straight from BtPeripheral.writeBytes.
        return peri.writeBytes(payloadData);
    }


}
