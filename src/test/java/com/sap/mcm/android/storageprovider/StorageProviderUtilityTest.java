/*
 * Checks that computeTargetName, given a name and null, inserts a space and a parenthesized date
 * and time before the last extension, and appends them when the name has no extension or its only
 * dot leads it.
 */
package com.sap.mcm.android.storageprovider;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageProviderUtilityTest {

	/**
	 * Matches the inserted part: a space, then "(", four-two-two digits joined by hyphens, a
	 * space, two-two-two digits joined by hyphens, and ")".
	 */
	private static final String TIME = " \\(\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2}\\)";

	@Test
	public void conflictCopyNamesTakeTheTimeBeforeTheExtension() {
		assertTrue(StorageProviderUtility.computeTargetName("Report.docx", null).matches("Report" + TIME + "\\.docx"));
		// Only the last dot splits the name, so ".tar" stays with the base.
		assertTrue(StorageProviderUtility.computeTargetName("backup.tar.gz", null).matches("backup\\.tar" + TIME + "\\.gz"));
		assertTrue(StorageProviderUtility.computeTargetName("README", null).matches("README" + TIME));
		// A dot at the start does not begin an extension.
		assertTrue(StorageProviderUtility.computeTargetName(".profile", null).matches("\\.profile" + TIME));
	}
}
