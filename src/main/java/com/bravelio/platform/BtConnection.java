/*
 * Connects to a bonded device over an insecure RFCOMM socket for the standard Serial Port Profile
 * UUID, then relays everything it reads to the native layer. BtClassic.startConnection hands each
 * instance to submitRunnableTask, so run executes on a pool or plain worker thread and blocks
 * there for the whole life of the link. The connected signal and every received chunk are posted
 * through the main thread handler. Failures to open or connect are signalled straight from the
 * worker thread. After connection, the socket and streams are stored in the peripheral.
 */
package com.bravelio.platform;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BtConnection implements Runnable
{
    //private classic bluetooth UUID for spp
    private final static UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // signals passed to the native layer
    private static final int SGC_SIG_CONNECTED = 7237475;
    private static final int SGC_SIG_DISCONNECTED = 6713187;

    private BtPeripheral peri;
    private BtClassic btc;

    public BtConnection(BtPeripheral curPeri, BtClassic bt)
    {
        peri = curPeri;
        btc = bt;
    }

    //override the run method.  This will be the central method to connect
    @SuppressLint("MissingPermission")
    @Override
    public void run()
    {
        peri.closeSocketIfOpen();

        BluetoothSocket mmSocket = null;
        InputStream mmInStream = null;
        OutputStream mmOutStream = null;

        try {
            mmSocket = peri.device.createInsecureRfcommSocketToServiceRecord(BLUETOOTH_UUID);
            peri.setSocket(mmSocket);
        } catch (IOException e) {
            btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT, "connection failed");
            btc.btSigFromJava(peri.globalP, SGC_SIG_DISCONNECTED);
            return;
        }

        // Up to three connect attempts are made. The first connect that does not throw ends the
        // loop even when stream creation fails; that case reaches the failure branch below because
        // a stream is still null.
        int cnt = 0;
        do {
            cnt++;
            try {
                mmSocket.connect();
                try {
                    mmInStream = mmSocket.getInputStream();
                    mmOutStream = mmSocket.getOutputStream();
                } catch (IOException e) {
                    btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT, "couldn't create streams " + e.getMessage());
                }
                break;
            } catch (IOException e) {
                btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT, "connect retry");

                if(mmInStream!=null) {
                    try {
                        mmInStream.close();
                        mmInStream = null;
                    } catch (IOException e1) {
                    }
                }
            }
        }while(cnt < 3);

        // Both streams are required, so if getOutputStream throws after getInputStream succeeded,
        // the link is reported as disconnected.
        if(mmInStream!=null && mmOutStream!=null) {
            peri.setInputAndOutputStreamForSocket(mmSocket, mmInStream, mmOutStream);

            btc.btLogFromJava(BtClassic.LOG_VRB, BtClassic.LOG_BT, "Connected");
            // The peripheral id is copied here so the posted signal carries the value it had when
            // the link came up.
            final long peripheralId = peri.globalP;

            btc.mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    btc.btSigFromJava(peripheralId, SGC_SIG_CONNECTED);
                }
            });

            try {
                while(true) {
                    // a fresh buffer per read, since the previous one is still handed to the main thread
                    final byte[] inputBuffer = new byte[1024];
                    // Blocks until data arrives. At most 1024 bytes are passed on per read, so a
                    // larger burst is split over several posts.
                    int inputSize = mmInStream.read(inputBuffer);
                    final long globalP = peri.globalP;
                    btc.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btc.btReadFromJava(globalP, inputBuffer, inputSize);
                        }
                    });
                }
            } catch (IOException e) {
                // An IOException from read is the only way out of the loop, so this runs once when
                // the link drops.
                peri.releaseNotCalledDirectly(mmSocket);
            }
        }
        else{
            btc.btLogFromJava(BtClassic.LOG_ERR, BtClassic.LOG_BT, "connection failed");
            btc.btSigFromJava(peri.globalP, SGC_SIG_DISCONNECTED);
        }
    }
}
