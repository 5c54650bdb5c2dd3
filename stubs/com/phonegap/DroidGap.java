/*
 * Stand-in for PhoneGap's DroidGap activity, which no package registry serves. It holds only the
 * members this app calls: a web view that shows the app's page over its splash image.
 */
package com.phonegap;

import android.app.Activity;
import android.webkit.WebView;

import java.util.HashMap;

public class DroidGap extends Activity {
	private final HashMap<String, Integer> properties = new HashMap<String, Integer>();

	public void setIntegerProperty(String name, int value) {
		properties.put(name, value);
	}

	public void loadUrl(String url) {
		WebView appView = new WebView(this);
		Integer splash = properties.get("splashscreen");
		if (splash != null) {
			appView.setBackgroundResource(splash);
		}
		setContentView(appView);
		appView.loadUrl(url);
	}
}
