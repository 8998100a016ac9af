/*
 * Checks that launchStorePageURL builds a view intent for the market details page of the given
 * package id.
 */
package com.quavevex.storepagelauncher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorePageLauncherTest {

    @Test
    public void opensTheStorePageOfThePackage() {
        Intent intent = StorePageLauncher.launchStorePageURL("com.quavevex.toys");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.quavevex.toys"), intent.getData());
        // The flags are compared exactly: NO_HISTORY and MULTIPLE_TASK, and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, intent.getFlags());
    }
}
