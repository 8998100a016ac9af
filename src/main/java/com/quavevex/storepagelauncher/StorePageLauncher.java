package com.quavevex.storepagelauncher;

import android.content.Intent;
import android.net.Uri;

public class StorePageLauncher {

	/**
	 * Create an intent to allow you to launch the Android Store on a page for your application.
	 *
	 * @param packageName Name of the app you want to open the store page for, such as an application name.
	 * 
	 * @return the created intent.
	 */
	 public static Intent launchStorePageURL(String packageName)
	 {
		 // packageName is appended without encoding; a null name gives the text "null".
		 Uri uri = Uri.parse("market://details?id=" + packageName);
		 Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		 marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		 
		 return marketIntent;
	 }

}
