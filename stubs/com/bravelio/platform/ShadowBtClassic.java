/*
 * Stand-in for the native robotics SDK's side of BtClassic: a Robolectric shadow whose methods take
 * the place of BtClassic's native methods. It keeps what it is handed in NativeSdk.
 */
package com.bravelio.platform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(BtClassic.class)
public class ShadowBtClassic {

    @Implementation
    protected void btLogFromJava(int level, int category, String str) {
        NativeSdk.record("btLogFromJava", level, category, str);
    }

    @Implementation
    protected void btSigFromJava(long obj, int signal) {
        NativeSdk.record("btSigFromJava", obj, signal);
    }

    @Implementation
    protected void btDiscoveryStringFromJava(String str) {
        NativeSdk.record("btDiscoveryStringFromJava", str);
    }

    /** Only the first len bytes of buffer are the read's. */
    @Implementation
    protected void btReadFromJava(long obj, byte[] buffer, int len) {
        NativeSdk.record("btReadFromJava", obj, Arrays.copyOf(buffer, len));
    }
}
