/*
 * Checks StringUtility's name and search-text helpers on small fixed inputs.
 */
package com.sap.mcm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilityTest {

	@Test
	public void reservedNamesAreFlaggedOnlyAsWholeNames() {
		assertTrue(StringUtility.isUnrecommendedFileOrFolderNameExists("com1"));
		assertTrue(StringUtility.isUnrecommendedFileOrFolderNameExists("Clock$"));
		// An extension makes the name no longer a whole reserved name.
		assertFalse(StringUtility.isUnrecommendedFileOrFolderNameExists("com1.txt"));
	}

	@Test
	public void illegalAndUnrecommendedCharactersAreListedOnce() {
		assertEquals("\\, /", StringUtility.getIllegalCharsString("a\\b/c"));
		// The comma is listed first, then # once though it occurs twice, then $, joined by a comma
		// and a blank.
		assertEquals(",, #, $", StringUtility.getUnrecommendedIllegalChars("a,#b#$"));
		assertEquals(".", StringUtility.getStringStartingWithChars(".x"));
		// A trailing blank is reported as the word space.
		assertEquals("space", StringUtility.getStringEndingWithChars("x "));
		assertEquals("", StringUtility.getIllegalCharsString("plain"));
	}

	@Test
	public void searchQueriesSplitIntoWrappedTerms() {
		// The double blank yields no empty term; each term is wrapped in % here and in * for
		// online search, with outer blanks trimmed.
		assertEquals(Arrays.asList("%ab%", "%cd%"), StringUtility.splitSearchQuerry("ab  cd"));
		assertEquals(Arrays.asList("*ab*"), StringUtility.splitSearchQuerryForOnlineSearch(" ab "));
	}
}
