package com.sap.mcm.android.host;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: a TabHost's tab widget as a device gives it, the one its setup() found.
 * Robolectric's own TabHost shadow looks the widget up in the activity's window instead, so it
 * answers null once a fragment's view has left the window (for example in the fragment's
 * onDestroy), which no device does. Named in robolectric.properties for every test.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	@Implementation
	@Override
	protected TabWidget getTabWidget() {
		return ReflectionHelpers.getField(tabHost, "mTabWidget");
	}
}
