package com.sap.mcm.android.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The host's part: decoding a file that is not there gives no bitmap, as on a device. Robolectric's
 * legacy graphics make one of a default size instead, which the app would keep as the decoded
 * image. Named by the tests that check decoded images.
 */
@Implements(BitmapFactory.class)
public class DeviceBitmapFactory extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		return decodeFile(pathName, null);
	}

	@Implementation
	protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
		return pathName != null && new File(pathName).isFile() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
	}
}
