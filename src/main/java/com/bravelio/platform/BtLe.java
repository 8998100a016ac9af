package com.bravelio.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.RequiresPermission;
import androidx.core.os.HandlerCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bridges Android BLE scanning, connection and GATT calls to native code through the native
 * methods below. Each peripheral's reads, writes and option changes pass through a FIFO queue with
 * one operation in flight.
 */
public class BtLe implements BluetoothAdapter.LeScanCallback
{
	private         Context             _context;

 /* Bluetooth API */

    //basic bluetooth functionality
    private BluetoothAdapter bluetoothAdapter = null;
	private Handler mainThreadHandler;

	// heartbeat variables
    private Timer heartbeatTimer = null;
	private int heartbeatTimerInterval = 0;
    private int heartbeatUsageCount = 0;

    /**
     * Set only by mReceiver. It starts false and stays false for an adapter already off at
     * construction, until a state change arrives.
     */
    private Boolean btIsOff = false;

    private IntentFilter bluetoothFilter = null;

    private Boolean hasBluetoothLE = false;

    private BluetoothLeScanner scanLeScanner = null;
    private ScanSettings scanSettings = null;
    private List<ScanFilter> scanFilters = null;

    private Boolean scanState;
    private String[] scanUUIDs = null;

    /**
     * One logger is shared by all instances, so setDebug applies to every BtLe.
     */
    private static PrivateUtilities _util = new PrivateUtilities();

	public static void setDebug(boolean enable)
	{
		_util.setLogPrefix("BLE");
		_util.enableLogging(enable);
	}	

    public BtLe(Context context)
    {
	    _util.setLogPrefix("BLE");

        _context = context;

        //needed for some devices that doesn't have a main looper ready yet in this thread
        if (Looper.myLooper() == null)
            Looper.prepare();

	    // Bound to the main looper whatever the calling thread. Scan results, heartbeat ticks and
	    // gatt notifications are posted through it, so native callbacks run on the main thread.
	    mainThreadHandler = new Handler(Looper.getMainLooper());

		//register a filter and make sure we know of bluetooth state changes
		bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);

		//allocate
	    heartbeatTimer = null;
	    heartbeatUsageCount = 0;

        scanState = false;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        hasBluetoothLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

	    // mReceiver is a field set at declaration, so it exists before the constructor body runs.
	    // It is unregistered only by destroy.
	    context.registerReceiver(mReceiver, bluetoothFilter);

        scanCallback = new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // scanState is checked on the scanner's thread so results arriving after a stop
                // are dropped. Only the device and rssi are posted. Permissions are checked again
                // on the main thread because parseScanRecord needs BLUETOOTH_CONNECT.
                if (result == null || scanState == false) return;

                BluetoothDevice device = result.getDevice();
                if(device == null) return;

                int rssi = result.getRssi();
                mainThreadHandler.post(() -> {
                    if (PrivateUtilities.hasScanningPermissions(_context)) {
                        parseScanRecord(device, rssi);
                    }
                });
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                if (scanState == false) return;
                mainThreadHandler.post(() -> {
                    if (PrivateUtilities.hasScanningPermissions(_context)) {
                        for (ScanResult result : results) {
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {
                                parseScanRecord(device, result.getRssi());
                            }
                        }
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                _util.error("onScanFailed with error code: " + errorCode);
                // Only these two failure codes restart discovery; all others are only logged.
                if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ||
                        errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                    restartDiscovery();
                }
            }
        };

	    // try to notify of a bluetooth-on
		int     leState = (bluetoothAdapter == null) ? BluetoothAdapter.STATE_OFF : bluetoothAdapter.getState();

		// The receiver only reports changes, so an adapter that is already on is announced here.
		if (leState == BluetoothAdapter.STATE_ON && bluetoothAdapter.isEnabled())
			btLeSigFromJava(BTLESIG_JAVA_BTSTATEON, null);
    }


    public void destroy()
    {
        // mReceiver is final and never null. A second destroy makes unregisterReceiver throw
        // because the receiver is no longer registered.
        if (mReceiver != null)
        {
            // Unregister listener
            _context.unregisterReceiver(mReceiver);
        }
    }

    //callback
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
        _util.log("onLeScan!");

        //don't handle scancallback if scanning state isn't true
        if (scanState == false)
            return;

        mainThreadHandler.post(new Runnable()
        {
            public void run()
            {
                parseScanRecord(device, rssi);
                return;
            }
        });

        return;
    }

	//heartbeat timer (aka thread)
	private int heartbeat()
	{
		// post to native
		btLeSigFromJava(BTLESIG_JAVA_HEARTBEAT, null);
		return 0;
	}

	/**
	 * Reference counted: each non-zero call adds a user and each zero call removes one. Only the
	 * first user starts the timer and only the last release stops it. For example enable, enable,
	 * disable leaves the count at 1 with the timer still running. Extra disables clamp the count
	 * at 0.
	 */
	public int setHeartbeat(int enable)
	{
		//if enable is set we want to allocate the object and set timers, start period, etc
		if (enable != 0)
		{
			//only setup heartbeat when usage counter is zero if it's higher we're already ready
			if (heartbeatUsageCount++ == 0)
			{
				//cancel any timer that is still around
				if (heartbeatTimer != null)
				{
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}

				heartbeatTimerInterval = BTLE_HEARTBEAT_INTERVAL;

				heartbeatTimer = new Timer();
				// Ticks fire on the Timer's own thread and are posted to the main thread. They run
				// at a fixed rate after a 1 ms delay.
				heartbeatTimer.scheduleAtFixedRate(new TimerTask()
					{
						public void run()
						{
							mainThreadHandler.post(new Runnable()
							{
								public void run()
								{
									heartbeat();
								}
							});
						}
					}, 1, heartbeatTimerInterval);
			}
		}
		else
		{
			//if zero was set decrease use count, we're releasing it when zero is met
			if ((--heartbeatUsageCount) <= 0)
			{
				heartbeatUsageCount = 0;

				//cancel the timer if there is one
				if (heartbeatTimer != null)
				{
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
			}
		}

		return 0;
	}

	private static final long SCAN_PERIOD = 10000; // in milliseconds
    private static final long SCAN_DELAY_BETWEEN_PERIODS = 2000;
    // Marks the delayed stop and restart of a scan round.
    private final Object scanRoundToken = new Object();
    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable)
    {
        // scanState is set first so scan callbacks drop results as soon as a stop is requested.
        // The pending stop and restart of an earlier round are dropped, so they cannot cut this
        // one short or start a second chain.
        scanState = enable;
        mainThreadHandler.removeCallbacksAndMessages(scanRoundToken);

        if (scanState)
        {
            try
            {
                scanLeScanner = bluetoothAdapter.getBluetoothLeScanner();

                scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();

                // Initialize and configure scanFilters
                if (discoverCurServiceString == null || discoverCurServiceString.isEmpty()) {
                    // No service UUIDs provided
                    scanFilters = null;
                    _util.log("No ScanFilters applied; scanning for all devices.");
                } else {
                    // Parse service UUIDs from the comma-separated string
                    scanUUIDs = discoverCurServiceString.split(",");

                    // Initialize ScanFilters with parsed UUIDs
                    scanFilters = new ArrayList<>();
                    for (String uuidString : scanUUIDs) {
                        UUID uuid = UUID.fromString(uuidString.trim()); // Trim any accidental spaces
                        ScanFilter filter = new ScanFilter.Builder()
                                .setServiceUuid(new ParcelUuid(uuid))
                                .build();
                        scanFilters.add(filter);
                        _util.log("Added ScanFilter with Service UUID: " + uuid.toString());
                    }
                    _util.log("Total ScanFilters applied: " + scanFilters.size());
                }


                if (btIsOff || scanLeScanner == null || scanCallback == null) {
                    _util.log("Cannot start scan: Bluetooth is off or scanner/callback is null.");
                    return;
                }

                // Start scanning with the configured settings and filters
                _util.log("Starting BLE scan");
                scanLeScanner.startScan(scanFilters, scanSettings, scanCallback);

            }
            catch (IllegalStateException si)
            {
                _util.error("scanLeDevice - startScan IllegalStateException: " + si);
            }
            catch (Exception se)
            {
                _util.error("scanLeDevice - Exception while starting scan: " + se);
            }

            // Posts a stop after SCAN_PERIOD, then a new start SCAN_DELAY_BETWEEN_PERIODS later if
            // scanState is still true. That gives a 10 s scan and 2 s pause, 12 s per round. This
            // point is reached after a start or a caught exception. The early return for Bluetooth
            // off skips it, so then no restart chain is left running.
            HandlerCompat.postDelayed(mainThreadHandler, () -> {
                try {
                    if (btIsOff || scanLeScanner == null || scanCallback == null) {
                        _util.log("Cannot stop scan: Bluetooth is off or scanner/callback is null.");
                        return;
                    }
                    _util.log("Stopping BLE scan");
                    scanLeScanner.stopScan(scanCallback);
                } catch (IllegalStateException si) {
                    _util.error("scanLeDevice - stopScan IllegalStateException: " + si);
                }

                HandlerCompat.postDelayed(mainThreadHandler, () -> {
                    if (scanState) {
                        _util.log("Restarting BLE scan");
                        scanLeDevice(true);
                    }
                }, scanRoundToken, SCAN_DELAY_BETWEEN_PERIODS);
            }, scanRoundToken, SCAN_PERIOD);
        }
        else
        {
            try
            {
                if (btIsOff || scanLeScanner == null || scanCallback == null) {
                    _util.log("Cannot stop scan: Bluetooth is off or scanner/callback is null.");
                    return;
                }
                _util.log("Stopping BLE scan");
                scanLeScanner.stopScan(scanCallback);
            }
            catch (IllegalStateException si)
            {
                _util.error("scanLeDevice - stopScan IllegalStateException: " + si);
            }
        }
    }

    private Discover discoverCurDiscover = null;    //keep track of latest discovery - null when we're not discovering
    private String discoverCurServiceString = null; //keep track of latests service string used in discovery algorithm
    private ScanCallback scanCallback;

    public int startDiscovery(Discover discover, String serviceString)
    {
	    // Stored before the checks, so restartDiscovery can retry with them even when this call
	    // fails.
	    discoverCurDiscover = discover;
        discoverCurServiceString = serviceString;

	    //log
        _util.log("startDiscovery()");

	    //do we support bluetooth
        if (bluetoothAdapter == null)
        {
            _util.error("Could not start scanning, Could not get a Bluetooth Manager. Is Bluetooth supported on this device?");
            return ERROR_BLUETOOTH_NOT_SUPPORTED;
        }

	    //Checks if Bluetooth LE is supported on this device.
        if (hasBluetoothLE == false)
        {
            _util.error("Could not start scanning, device does not have Bluetooth LE");
            return ERROR_BLUETOOTH_LE_NOT_SUPPORTED;
        }

	    //If bluetooth is powered off, signal it and fail
        if (!bluetoothAdapter.isEnabled()) 
        {
            _util.error("Could not start scanning, Bluetooth is disabled");
            // The native side is told directly, since no state-change broadcast comes for an
            // adapter that is already off.
            btLeSigFromJava(BTLESIG_JAVA_BTSTATEOFF, null);
            return ERROR_BLUETOOTH_OFF;
        }

        scanLeDevice(true);

        return 0;
    }

    public int stopDiscovery()
    {
        scanLeDevice(false);

        //update to notify we are no longer discovering
        discoverCurDiscover = null;
        discoverCurServiceString = null;

        return 0;
    }

	public int restartDiscovery()
	{
		// The current discover object and service string are copied first because stopDiscovery
		// nulls them. Returns -1 if no discovery was active, otherwise the result of
		// startDiscovery.
		Discover    dc = discoverCurDiscover;
        String      ds = discoverCurServiceString;

		stopDiscovery();

		//we want to call start discovery which in turn will update data, not set it directly
		if (dc != null)
			return startDiscovery(dc, ds);

		return -1;
	}

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public int connectPeripheralCalledFromMainThread(Peripheral peripheral)
    {
        // Off the main thread this only logs; the connection still goes ahead on the calling
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _util.error("connectPeripheralCalledFromMainThread() - not on main thread - must be on main thread");
        }


        try {
            if (PrivateUtilities.hasScanningPermissions(_context)) {
                // cancelDiscovery stops classic device discovery on the adapter; it does not stop
                // the LE scan run by scanLeDevice.
                bluetoothAdapter.cancelDiscovery();
            }
        } catch(Exception exception) {
            _util.error("Exception while cancelling discovery: " + exception);
        }

        //get remote device
        String address = peripheral.getAddress();
        final BluetoothDevice d = bluetoothAdapter.getRemoteDevice(address);
        if (d == null) {
            _util.error("connectPeripheralOnMainThread() d is null for " + address + " h:" + d.hashCode());
            return -1;
        }

        //log
        _util.log("connectPeripheral() d=" + address + " h:" + d.hashCode());

        //new peripheral, do a connect
        if (peripheral.getDevice() == null) {
            _util.log("connectGatt d=" + d.getAddress());
            peripheral.setDevice(d);
            //make a connection to a gatt service, this will trigger broadcasts and callbacks to this class

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                System.out.println(e);
            }

            _util.log("connectPeripheralCalledFromMainThread | connectGatt address: " + d.getAddress());

            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces the LE
            // transport on dual-mode devices. The gatt is stored for the operation queue and for
            // disconnectPeripheral.
            peripheral.setGatt(d.connectGatt(_context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE));

            return 0;
        }

        //log
        _util.log("connectGatt (called twice) d=" + d.getAddress());
        return 0;
    }

	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public int connectPeripheral(final Peripheral peripheral)
    {
        int leState = (bluetoothAdapter == null) ? BluetoothAdapter.STATE_OFF : bluetoothAdapter.getState();

		//check if bluetooth is off before anything else
		if (leState == BluetoothAdapter.STATE_OFF || leState == BluetoothAdapter.STATE_TURNING_OFF)
		{
			_util.error("Could not connect peripheral, Bluetooth adapter is off");
			return ERROR_BLUETOOTH_OFF;
		}

		//_context is cleared we don't have a context, cancel the connect
		if (_context == null)
			return ERROR_NULL_CONTEXT;

		//we need a valid peripheral to be able to connect, cancel this one if invalid
		if (peripheral == null)
        	return -1;


        // 0 only means the attempt was started or posted; the outcome arrives through
        // onConnectionStateChange.
        Runnable connectionRunner = () -> connectPeripheralCalledFromMainThread(peripheral);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadHandler.post(connectionRunner);
        } else {
            connectionRunner.run();
        }

        return 0;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public int disconnectPeripheral(Peripheral peripheral, long cookie)
    {
        // Only requests the disconnect. Closing the gatt and resetting isConnected happen when
        // STATE_DISCONNECTED arrives. A peripheral without a gatt returns 0.
        BluetoothGatt gatt = peripheral.getGatt();

        if (gatt != null) {
            gatt.disconnect();
        }

        return 0;
    }

	public int destroyPeripheral(Peripheral peripheral, long cookie)
	{
		removePeripheralNow(peripheral, cookie);
		return 0;
	}

	/**
	 * Runs at most one GATT operation per peripheral. A non-zero opQCurItemType means an operation
	 * is waiting for its callback. The head of opQ is taken under opQLock, the GATT call is made
	 * outside the lock, and the lock is taken again to settle the outcome. Returns 0 when nothing
	 * started or an operation is under way, a negative code on failure, or ERROR_OPQ_RUNAGAIN (99)
	 * when the slot is free and items remain, so callers loop while it returns 99.
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public int executeOpQ(Peripheral peripheral)
	{
		opQItem cmd;

		synchronized (peripheral.opQLock)
		{
			//if there is a current running item we can't execute any items, this shouldn't happen, but just check
			if (peripheral.opQCurItemType != OPQ_ITEMTYPE_NONE)
				return -1;

            // An empty characteristic list is only logged; the operation still goes on and fails
            // at the characteristic lookup below.
            if (peripheral.characteristics.isEmpty())
                _util.error("executeOpQ no characteristics " + peripheral.getAddress() + " h:" + peripheral.hashCode() + " c:" + peripheral.isConnected);

			//don't do anything if we have no items in the queue
			if (peripheral.opQ.isEmpty())
				return 0;


			//now grab a new command, note that this can be null (although it shouldn't)
			cmd = peripheral.opQ.remove(0);
			if (cmd == null)
				return -2;

			//assign the command to state first, it is cleared when the operation completes or the device disconnects
			peripheral.opQCurItemType = cmd.opQItemType;
		}

        // a negative return code is an error for the caller
        // waitForCallback marks an operation that stays current until its gatt callback arrives
        int     returnCode = 0;
        boolean waitForCallback = false;

		//this command will only be run if we're still connected, mGatt wouldn't be null.
		BluetoothGatt   mGatt = peripheral.getGatt();
		
		if (mGatt == null)
		{
			_util.error("Peripheral does not have a gatt, is the device connected?");
			returnCode = ERROR_NULL_GATT;
		}
		else
		{
			//now check if there is a characteristic we can handle. this operation is not essential as gatt would fail anyways, but we want debugging
			ServiceCharacteristic sh = peripheral.getServiceCharacteristicForUuid(cmd.uuid);
			if (sh == null)
			{
				//! could not find the right characteristic - throw log and stop operation now
				_util.error("Peripheral does not have service-characteristic for " + cmd.uuid.toString());
                returnCode = ERROR_CHARACTERISTIC_NOTFOUND;
			}
			else
			{
				final BluetoothGattCharacteristic   ch = sh.ch;

				switch (cmd.opQItemType)
				{
				default:
					//unknown item types are kept as the current item
					waitForCallback = true;
					break;

				//we're trying to write to a value
				case OPQ_ITEMTYPE_WRITE:
					{
                        // The M_BTHLEWRITE_REQUESTRESPONSE bit in opt picks the write type, e.g.
                        // opt 1 gives WRITE_TYPE_DEFAULT and opt 0 gives WRITE_TYPE_NO_RESPONSE.
                        // The type is kept on the peripheral so onCharacteristicWrite knows
                        // whether to report the write upward.
                        peripheral.currentBleWriteType = (cmd.opt & M_BTHLEWRITE_REQUESTRESPONSE) != 0 ?
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
						try
						{
							ch.setWriteType(peripheral.currentBleWriteType);
							ch.setValue(cmd.byteData);

							if (!mGatt.writeCharacteristic(ch))
							{
								_util.error("could not writeCharacteristic() - immediate failure");
								returnCode = ERROR_IMMEDIATE_FAILURE;
								// This break leaves the switch, so waitForCallback stays false and
								// the slot is freed below.
								break;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						//there was no immediate error in doing a write, wait for its callback before starting the next one
						waitForCallback = true;
						break;
					}

				case OPQ_ITEMTYPE_READ:

					if (!mGatt.readCharacteristic(ch))
					{
						_util.error("readCharacteristic() immediate failure\n");
                        returnCode = ERROR_IMMEDIATE_FAILURE;
						break;
					}

					//the read is under way, wait for its callback
					waitForCallback = true;
					break;

				case OPQ_ITEMTYPE_SETOPTIONS:

					switch (cmd.opt)
					{
					default:
						_util.error("Not handling set characteristic option %d, it is not known");
                        returnCode = ERROR_UNKNOWN_BTHLEOP;
						break;

					//no option set
					case 0:
						_util.error("Not handling set characteristic option " + cmd.opt + ", none has no behavior ");
						returnCode = -1;
						break;

					//support the set/clear cases here
					case BTHLEOPTION_NOTIFYCLEAR:
					case BTHLEOPTION_NOTIFYSET:
						{
							//we need the client characteristic configuration descriptor for this to work
							BluetoothGattDescriptor descriptor =  ch.getDescriptor(UUID_DESCRIPTOR_NOTIFY);
							if (descriptor == null)
							{
								_util.error("setCharacteristicOptions 3");
                                returnCode = ERROR_INVALID_ARGUMENT;
								break;
							}

							boolean setStatus = (cmd.opt == BTHLEOPTION_NOTIFYSET);

							// Notifications need both steps. setCharacteristicNotification only
							// routes them on this side, and writing the client configuration
							// descriptor asks the peripheral to send them. Only the descriptor
							// write produces a callback.
							if (!mGatt.setCharacteristicNotification(ch, setStatus))
							{
								String         s = setStatus ? "notify-set" : "notify-clear";

								_util.error("setCharacteristicOptions() setCharacteristicNotification() to " + s + " had immediate failure");
                                // It is not an error to fail here or one that needs repeated re-trying,
								//  but we should spread word to notify developers or users about it
								returnCode = 0;
								break;
							}

							if (!descriptor.setValue(setStatus ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
							{
								String         s = setStatus ? "set" : "clear";

								_util.error("setCharacteristicOptions() setValue() to " + s + " had immediate failure");
                                // It is not an error to fail here or one that needs repeated re-trying,
                                //  but we should spread word to notify developers or users about it.
								// In this case, we`ll pretend all is OK, and just return
								returnCode = 0;
								break;
							}

							if (!mGatt.writeDescriptor(descriptor))
							{
								String          s = setStatus ? "true" : "false";

								_util.error("descriptor write for setting notify to " + s + " had immediate failure");
								returnCode = ERROR_IMMEDIATE_FAILURE;
								break;
							}

							//the descriptor write is under way, wait for its callback
							waitForCallback = true;
						}
					}

					break;
				}
			}
		}

		// A failed operation, or one with no callback to wait for, frees the slot here. Only a
		// started write, read or descriptor write stays current, until onCharacteristicWrite,
		// onCharacteristicRead or onDescriptorWrite arrives.
		synchronized (peripheral.opQLock)
		{
			//on failure or when there is no callback to wait for, make the peripheral ready for another operation
			if (!waitForCallback || returnCode < 0)
				peripheral.opQCurItemType = OPQ_ITEMTYPE_NONE;

			//if there are operations that haven't yet been fired, tell the caller to run again
			if (peripheral.opQCurItemType == OPQ_ITEMTYPE_NONE && !peripheral.opQ.isEmpty())
				return ERROR_OPQ_RUNAGAIN;
		}

		return returnCode;
	}

	/**
	 * Queues the write and drives the queue. Returns 0 once the write is queued, even when it
	 * fails or waits behind another operation, since executeOpQ results other than 99 are dropped.
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public int writeCharacteristic(Peripheral peripheral, String uuid, int bleOpWriteFlag, byte[] buff)
	{
		//if peripheral isn't valid, no error code need, simply return marker
		if (peripheral == null)
			return -1;

		//create the object, the operation will be kept in queue
		opQItem opQItem = new opQItem();
		opQItem.opQItemType = OPQ_ITEMTYPE_WRITE;
		opQItem.uuid = uuid;
		opQItem.opt = bleOpWriteFlag;
		opQItem.byteData = buff;

		//add item to the operations queue
		synchronized (peripheral.opQLock)
		{
			peripheral.opQ.add(opQItem);
		}

		// try to execute, if inconclusive, retry and retry again until we either get success or a failure, this shouldn't get stuck, as the mGatt callbacks should reset it
		while (executeOpQ(peripheral) == ERROR_OPQ_RUNAGAIN) { }

		//tell we're good stuff
		return 0;
	}

	/**
	 * The value comes back through notifyCharacteristicUpdated from onCharacteristicRead, not
	 * through this return.
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public int readCharacteristic(Peripheral peripheral, String uuid)
	{
		//if peripheral isn't valid, no error code need, simply return marker
		if (peripheral == null)
			return -1;

		//create the object, the operation will be kept in queue
		opQItem opQItem = new opQItem();
		opQItem.opQItemType = OPQ_ITEMTYPE_READ;
		opQItem.uuid = uuid;

		//add item to the operations queue
		synchronized (peripheral.opQLock)
		{
			peripheral.opQ.add(opQItem);
		}

		// try to execute, if inconclusive, retry and retry again until we either get success or a failure, this shouldn't get stuck, as the mGatt callbacks should reset it
		while (executeOpQ(peripheral) == ERROR_OPQ_RUNAGAIN) { }

		//tell we're good stuff
		return 0;
	}

	/**
	 * options should be BTHLEOPTION_NOTIFYSET (1) or BTHLEOPTION_NOTIFYCLEAR (2); any other value
	 * fails in executeOpQ without a callback.
	 */
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	public int setCharacteristicOptions(Peripheral peripheral, String uuid, int options)
	{
		//if peripheral isn't valid, no error code need, simply return marker
		if (peripheral == null)
			return -1;

		//make item and store it in our queue (FIFO)
		opQItem opQItem = new opQItem();
		opQItem.opQItemType = OPQ_ITEMTYPE_SETOPTIONS;
		opQItem.uuid = uuid;
		opQItem.opt = options;

		//add item to the operations queue
		synchronized (peripheral.opQLock)
		{
			peripheral.opQ.add(opQItem);
		}

		// try to execute, if inconclusive, retry and retry again until we either get success or a failure, this shouldn't get stuck, as the mGatt callbacks should reset it
		while (executeOpQ(peripheral) == ERROR_OPQ_RUNAGAIN) { }

		//tell we're good stuff
		return 0;
	}

	/**
	 * Looks the characteristic up again through the live gatt and maps Android property bits onto
	 * the M_BTHLEPROPERTY mask, e.g. READ and NOTIFY give 2 | 16 = 18. Returns -1 to -4,
	 * ERROR_INVALID_ARGUMENT or ERROR_NULL_GATT when a lookup fails.
	 */
	public int getPropertiesCharacteristic(Peripheral peripheral, String uuid)
	{
		BluetoothGattCharacteristic characteristic;

		//if peripheral isn't valid, no error code need, simply return marker
		if (peripheral == null)
			return -1;

		//we need a uuid to be able to select a characteristic, null = no use going any further
		if (uuid == null)
			return -2;

		//this command will only be run if we're still connected, mGatt wouldn't be null.
		BluetoothGatt   mGatt = peripheral.getGatt();

		if (mGatt != null)
		{
			ServiceCharacteristic sh = peripheral.getServiceCharacteristicForUuid(uuid);
			if (sh == null)
			{
				//! could not find the right characteristic
				return ERROR_INVALID_ARGUMENT;
			}

			BluetoothGattService gattService = mGatt.getService(sh.serviceUUID);
			if (gattService == null)
				return -3;

			characteristic = gattService.getCharacteristic(sh.characteristicUUID);
			if (characteristic == null)
				return -4;
		}
		else
		{
			_util.error("Peripheral does not have a gatt, is the device connected?");
			return ERROR_NULL_GATT;
		}

		int properties = characteristic.getProperties();

        int propertiesFlags = 0;

        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_BROADCAST;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_READ;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_WRITE;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_NOTIFY;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            propertiesFlags |= M_BTHLEPROPERTY_INDICATE;

		return propertiesFlags;
	}

	/**
	 * Returns 0 when there is no adapter or it is enabled, and -1 when an adapter exists but is
	 * disabled.
	 */
	public int getBtLeInternalOp(int option)
	{
		if (bluetoothAdapter == null)
			return 0;

		//if bluetooth is not enabled, we can't proceed
		if (!bluetoothAdapter.isEnabled())
			return -1;

		return 0;
	}


	//clears the gatt device cache through the hidden refresh() method
	private boolean refreshDeviceCache(BluetoothGatt gatt)
	{
		try
		{
			// refresh is not public API, so it is looked up by reflection. Any failure, including
			// a missing method, yields false.
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null)
				return ((Boolean) refresh.invoke(gatt)).booleanValue();
		}
		catch (Exception e)
		{
		}

		return false;
	}

	//call discoverServices on mainthread
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	private void startServiceDiscovery(final BluetoothGatt gatt)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
			@Override
			public void run()
			{
				// try discover services, up to 500 retries
				int disCount = 0;
				while (!gatt.discoverServices()) { if ((++disCount) > 500) break; }
			}
		});
	}

	final private static UUID UUID_DESCRIPTOR_NOTIFY    = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

	//utility method to convert bytes to a hex string
	private static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];

		for (int j = 0; j < bytes.length; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	//we got a hit in our scan, send message up
	@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
	private void parseScanRecord(BluetoothDevice device, int rssi)
	{
        String  name = device.getName();
        if (name == null)
            return;

        String  address = device.getAddress();
        if (address == null)
            return;

		//discovery string is "name"/L/"address"/signal
		String s = String.format(Locale.US, "%s/L/%s/%d", name, address, rssi);

		//send the string to the native side
		handleDiscoveryString(s);
	}


	//BTHLEOPTION_types
	static private final int BTHLEOPTION_NOTIFYSET      = 1; //enable notify.
	static private final int BTHLEOPTION_NOTIFYCLEAR    = 2; //disable notify.

	//op-que item type
	static final private int OPQ_ITEMTYPE_NONE          = 0;
	static final private int OPQ_ITEMTYPE_WRITE         = (OPQ_ITEMTYPE_NONE  + 1);
	static final private int OPQ_ITEMTYPE_READ          = (OPQ_ITEMTYPE_WRITE + 1);
	static final private int OPQ_ITEMTYPE_SETOPTIONS    = (OPQ_ITEMTYPE_READ  + 1);

	//write flags
	static private final int	M_BTHLEWRITE_REQUESTRESPONSE              = 1;


	/**
	 * Bits 1, 2, 4, 8, 16 and 32 form the mask returned by getPropertiesCharacteristic.
	 */
	private static final int M_BTHLEPROPERTY_BROADCAST = 1 << 0;
	private static final int M_BTHLEPROPERTY_READ = 1 << 1;
	private static final int M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE = 1 << 2;
	private static final int M_BTHLEPROPERTY_WRITE = 1 << 3;
	private static final int M_BTHLEPROPERTY_NOTIFY = 1 << 4;
	private static final int M_BTHLEPROPERTY_INDICATE = 1 << 5;


	//error codes
	static final private int ERROR_NULL_CONTEXT				= (  -21)	;
	static final private int ERROR_BLUETOOTH_NOT_SUPPORTED	= (  -22)	;
	static final private int ERROR_BLUETOOTH_LE_NOT_SUPPORTED	= (  -23)	;
	static final private int ERROR_BLUETOOTH_OFF	            = (  -24)	;
	static final private int ERROR_INVALID_ARGUMENT	            = (  -25)	;
	static final private int ERROR_NULL_GATT	                = (  -26)	;
	static final private int ERROR_IMMEDIATE_FAILURE	        = (  -27)	;
	static final private int ERROR_UNKNOWN_BTHLEOP           	= (  -28)	;
	static final private int ERROR_INVALID_PERIPHERAL	        = (  -29)	;
	static final private int ERROR_CHARACTERISTIC_NOTFOUND	    = (  -30)	;

	//not sent to native, but we'll keep track of it
	static final private int ERROR_OPQ_RUNAGAIN	= (  99)	;

	//logs
	static final private int LOG_BTLE           = 1     ; //not used for prefix
	static final private int LOG_MSG            = 1     ; //message
	static final private int LOG_VRB            = 2     ; //verbose
	static final private int LOG_ERR            = 3     ; //error


	//set non-initied state
	static final private int  STATUS_NONE   = 0;
	

	//signals sent to the native side
	static private final int 		BTLESIG_JAVA_HEARTBEAT                            = (1952540002);
	static private final int 		BTLESIG_JAVA_BTSTATEON                            = (28271);
	static private final int 		BTLESIG_JAVA_BTSTATEOFF                           = (6710895);

	//java calback signatures
	public final static int CALLBACKSIGNATURE_IP                                = (1);

	//how many ms between heart beats
	static final private int BTLE_HEARTBEAT_INTERVAL                            = (32);


	//native callback profile
	private native void btLeSigFromJava(int sig, final Peripheral data);


	//get peripheral from gatt.getDevice or write as a new object (native side)
	private native Peripheral getPeripheralFromBluetoothDevice(BluetoothDevice d);

	//signal a connect state change (native side)
	private native void handleConnectionStateChange(Peripheral peripheral, int state);

	//send a discovery string (native side)
	private native void handleDiscoveryString(String str);

	//notify of one found characteristic for a service (native side)
	private native void notifyCharacteristicFound(Peripheral peripheral, String suuid, String cuuid);

	//notify that a characteristic has been updated and send its new data (native side)
	private native void notifyCharacteristicUpdated (Peripheral peripheral, String cuuid, byte[] data, int status);

	//notify that a write has completed (native side)
	private native void notifyCharacteristicWrite(Peripheral peripheral, String cuuid, int status);

	//notify that a set-characteristic option has been set (native side)
	private native void notifyDescriptorWrite(Peripheral peripheral, String cuuid, int status);

	//remove a peripheral from our list (native side)
	private native void removePeripheralNow(Peripheral peripheral, long cookie);

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only ACTION_STATE_CHANGED is acted on, although the filter also admits ACTION_FOUND.
			// Transitional states change nothing.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch(state)
				{
				case BluetoothAdapter.STATE_OFF:
					btIsOff = true;
					btLeSigFromJava(BTLESIG_JAVA_BTSTATEOFF, null);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_ON:
					btIsOff = false;
					btLeSigFromJava(BTLESIG_JAVA_BTSTATEON, null);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				default:
					_util.log("BroadcastReceiver unk-state: " + state);
					break;
				}
			}
		}
	};

	//general bluetooth callbacks
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            final Peripheral p;
            // Runs on a binder thread. The peripheral lookup and queue reset happen here; state
            // handling is posted to the main thread.
            final BluetoothDevice d = gatt.getDevice();
            if (d == null) {
                _util.error("onConnectionStateChange - device is null, newState: " + newState);
                return;
            }

            _util.log("onConnectionStateChange - state: " + newState + ", address: " + d.getAddress());
            p = getPeripheralFromBluetoothDevice(d);
            if (p == null) {
                _util.log("onConnectionStateChange - device: " + d.getAddress() + " is null, newState: " + newState);
            } else {
                synchronized (p.opQLock) {
                    // we must clear any pending operations, as they cannot be relied upon as "will be receiving callbacks"
                    p.opQCurItemType = OPQ_ITEMTYPE_NONE;
                    p.opQ.clear();
                }
            }

            // make sure all this is on the main thread
            mainThreadHandler.post(new Runnable() {
                @Override
                @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                public void run() {

                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            _util.log("connected: " + d.getAddress());
                            if (p != null) {
                                p.isConnected = 1;
                            } else {
                                _util.error("Peripheral is null while attempting to connect!");
                            }
                            startServiceDiscovery(gatt);
                            break;

                        case BluetoothProfile.STATE_DISCONNECTED:
                            _util.log("disconnected: " + d.getAddress());
                            if (p != null) {
                                // isConnected still being 0 means this gatt never reached
                                // STATE_CONNECTED. For status 133 the cache is refreshed and the
                                // gatt closed instead of retried; a success status is a disconnect
                                // that was asked for, which closes it too; any other status retries
                                // with connect() on the same gatt.
                                if (p.isConnected == 0) {
                                    if (status == 133) {
                                        refreshDeviceCache(gatt);
                                        gatt.disconnect(); gatt.close();
                                    } else if (status == BluetoothGatt.GATT_SUCCESS) {
                                        gatt.close();
                                    } else {
                                        // never got connected, retry the connection on this gatt
                                        gatt.connect();
                                    }
                                } else {
                                    // if we were connected and now disconnected, update connection flag and
                                    // release whatever that still may be alloced and cached
                                    p.isConnected = 0;
                                    // The gatt is closed here, which is why disconnectPeripheral
                                    // only needs to call disconnect().
                                    gatt.disconnect(); gatt.close();
                                }
                            } else {
                                // call disconnect anyway
                                gatt.disconnect(); gatt.close();
                            }
                            break;
                    }

                    // Native code hears every state after the local handling, including a
                    // disconnect that triggered a retry.
                    if (newState != -1 && p != null) {
                        handleConnectionStateChange(p, newState);
                    } else {
                        _util.error("Not notifying state changed");
                    }
                }
            });
        }

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            _util.log("onServicesDiscovered - status: " + status);

            // On a failed discovery nothing is reported and the link stays open.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _util.error("onServicesDiscovered - status failure: " + status);
                return;
            }

            // A successful discovery with no services closes this gatt, fetches the remote UUIDs
            // over SDP and opens a new connection on the same callback. The new gatt takes this
            // one's place on the peripheral.
            if (gatt.getServices().size() == 0)  {
                gatt.disconnect(); gatt.close();
                gatt.getDevice().fetchUuidsWithSdp();
                BluetoothGatt newGatt = gatt.getDevice().connectGatt(_context, false, mGattCallback);
                Peripheral samePeripheral = getPeripheralFromBluetoothDevice(gatt.getDevice());
                if (samePeripheral != null && newGatt != null)
                    samePeripheral.setGatt(newGatt);
                return;
            }

            final Peripheral peripheral = getPeripheralFromBluetoothDevice(gatt.getDevice());

            if (peripheral == null)
            {
                _util.error("onServicesDiscovered - peripheral not found!");
                return;
            }

            // send the found characteristics to the native side from the main thread
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    List<BluetoothGattService> services = gatt.getServices();
                    _util.log("gat.getServices " + services);
                    for (BluetoothGattService service : services) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            _util.log("discovered characteristic: " + characteristic.getUuid().toString() + " (hash: " + peripheral.hashCode() + ")");
                            peripheral.addCharacteristic(service, characteristic);
                            notifyCharacteristicFound(peripheral, service.getUuid().toString(), characteristic.getUuid().toString());
                        }
                    }
                    // Once the characteristics are reported, the scan is stopped and the stored
                    // discover object and service string are cleared, so a later restartDiscovery
                    // returns -1.
                    stopDiscovery();
                }
            });
        }


        //---------------------------------------------------------------
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic, int status)
        {
            Peripheral peripheral = getPeripheralFromBluetoothDevice(gatt.getDevice());
            if (peripheral == null) return;

            // this item just completed, move the op-queue item on
            synchronized (peripheral.opQLock) {
                // see that this is a correct and valid state
                if (peripheral.opQCurItemType != OPQ_ITEMTYPE_WRITE)
                    _util.error("onCharacteristicWrite() opQCurItemType:" + peripheral.opQCurItemType);

                peripheral.opQCurItemType = OPQ_ITEMTYPE_NONE;
            }

            // Writes without response are not reported upward. currentBleWriteType holds the type
            // of the last started write, which is this one because only one operation runs at a
            // time.
            if (peripheral.currentBleWriteType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                // we are writing with response, notify the native side
                mainThreadHandler.post(() -> notifyCharacteristicWrite(peripheral, characteristic.getUuid().toString(), status));
            }

            // handle the next one (if any)
            while (executeOpQ(peripheral) == ERROR_OPQ_RUNAGAIN);
        }

        //---------------------------------------------------------------
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onCharacteristicRead(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic charac, final int status) {

            // The slot is freed on this callback thread so the next queued item can start at once,
            // while the value is handed to native code on the main thread.
            Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
            if (p == null) return;

            // this item just completed, move the op-queue item on
            synchronized (p.opQLock) {
                // see that this is a correct and valid state
                if (p.opQCurItemType != OPQ_ITEMTYPE_READ)
                    _util.error("onCharacteristicRead() opQCurItemType:" + p.opQCurItemType);
                p.opQCurItemType = OPQ_ITEMTYPE_NONE;
            }

            // grab the value now
            byte[] valueNow = charac.getValue();

            // notify
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    notifyCharacteristicUpdated(p, charac.getUuid().toString(), valueNow, status);
                }
            });

            // handle the next one (if any)
            while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN);
        }

        //---------------------------------------------------------------
        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        public void onDescriptorWrite(BluetoothGatt gatt,
                final BluetoothGattDescriptor descriptor, final int status)
        {
            Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
            if (p == null) return;

            // this item just completed, move the op-queue item on
            synchronized (p.opQLock) {
                // see that this is a correct and valid state
                if (p.opQCurItemType != OPQ_ITEMTYPE_SETOPTIONS)
                    _util.error("onDescriptorWrite() opQCurItemType:" + p.opQCurItemType);
                p.opQCurItemType = OPQ_ITEMTYPE_NONE;
            }

            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            // notify
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    notifyDescriptorWrite(p, characteristic.getUuid().toString(), status);
                }
            });

            // handle the next one (if any)
            while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN);
        }

        //---------------------------------------------------------------
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                final BluetoothGattCharacteristic charac)
        {
            // Unsolicited notifications leave the operation queue alone and always report status
            // 0. The value is read here rather than in the runnable, so a later update is not
            // picked up instead.
            final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
            if (p == null) return;

            // grab the value now
            final byte[] valueNow = charac.getValue();

            // notify
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    notifyCharacteristicUpdated(p, charac.getUuid().toString(), valueNow, 0);
                }
            });
        }
    };
	
}
