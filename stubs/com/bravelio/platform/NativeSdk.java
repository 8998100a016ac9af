/*
 * Stand-in for the native robotics SDK's side of the JNI boundary, which is not rebuilt here.
 * ShadowBtLe and ShadowBtClassic take the place of the bridges' native methods and keep here, in
 * order, what they are handed, so that the example and the tests can read it back. It also holds
 * the peripherals the native side knows, as getPeripheralFromBluetoothDevice finds them.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSdk {

    private NativeSdk() { }

    /** One call of a native method, with what it was handed. */
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(method).append('(');
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                b.append(i > 0 ? ", " : "");
                if (a instanceof byte[]) {
                    b.append(Arrays.toString((byte[]) a));
                } else if (a instanceof Peripheral) {
                    b.append("peripheral ").append(((Peripheral) a).getAddress());
                } else {
                    b.append(a);
                }
            }
            return b.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final List<Peripheral> peripherals = new ArrayList<>();

    static synchronized void record(String method, Object... args) {
        calls.add(new Call(method, args));
    }

    /** Every call so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** What each call of one native method was handed, in order. */
    public static synchronized List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.method.equals(method)) {
                found.add(c.args);
            }
        }
        return found;
    }

    /** What the calls of one native method were handed at one position, in order. */
    public static synchronized List<Object> values(String method, int index) {
        List<Object> found = new ArrayList<>();
        for (Object[] args : calls(method)) {
            found.add(args[index]);
        }
        return found;
    }

    /** The native side creates a peripheral and keeps it before asking BtLe to connect it. */
    static synchronized Peripheral newPeripheral(String address) {
        Peripheral p = new Peripheral();
        p.setAddress(address);
        peripherals.add(p);
        return p;
    }

    /** The peripheral it knows for that device, else a new one for its address, kept from then on. */
    static synchronized Peripheral peripheralFor(BluetoothDevice d) {
        for (Peripheral p : peripherals) {
            if (p.isMatching(d) == 1) {
                return p;
            }
        }
        Peripheral p = newPeripheral(d.getAddress());
        p.setDevice(d);
        return p;
    }

    /** Static state outlives a test in its sandbox: each test starts with this. */
    public static synchronized void clear() {
        calls.clear();
        peripherals.clear();
    }
}
