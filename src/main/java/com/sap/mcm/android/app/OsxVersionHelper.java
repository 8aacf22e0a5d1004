/*
 * Compares dot-separated version strings numerically, part by part. For example "10.9" against
 * "10.10" is false, since 9 < 10.
 */
package com.sap.mcm.android.app;

import java.util.ArrayList;

/**
 * Helper class to compare dot-separated version numbers.
 */
public class OsxVersionHelper {
	
	public static boolean versionGreaterOrEquals(final String version, final String toBeComparedWith) {
		boolean result = false;
		
		// A null reference version always passes; a null version only fails against a non-null
		// reference.
		if(version == null && toBeComparedWith == null
				|| version != null && toBeComparedWith == null) {
			result = true;
		} else 
		if(version == null  && toBeComparedWith != null) {
			result = false;
		} else
		if (version != null && toBeComparedWith != null) {
			final String versionPart[] = version.split("\\.");
			ArrayList<Integer> versionList = toIntArray(versionPart);
			final String toBeComparedWithPart[] = toBeComparedWith.split("\\.");
			ArrayList<Integer> toBeComparedWithList = toIntArray(toBeComparedWithPart);
			result = versionGreaterOrEquals(versionList, toBeComparedWithList);
		}
		return result;
	}

	/**
	 * Only the shared prefix is compared and an equal prefix counts as greater-or-equal, so "1.2"
	 * vs "1.2.5" and "1.2.5" vs "1.2" both give true.
	 */
	private static boolean versionGreaterOrEquals(final ArrayList<Integer> versionList, final ArrayList<Integer> toBeComparedWithList) {
		boolean result = true;
		int i = 0;
		for(Integer vers1 : versionList) {
			if (toBeComparedWithList.size() == i) {
				break;
			}
			final Integer vers2 = toBeComparedWithList.get(i);
			if (vers1 < vers2) {
				result = false;
				break;
			} else if(vers1 > vers2) {
				result = true;
				break;
			}
			i++;
		}
		return result;
	}

	/**
	 * Parts that do not parse become 0, so "2.beta" becomes [2, 0] and an empty string becomes
	 * [0].
	 */
	private static ArrayList<Integer> toIntArray(final String[] versionArray) {
		ArrayList<Integer> list = new ArrayList<Integer>(versionArray.length);
		for (final String string : versionArray) {
			try {
				list.add(Integer.valueOf(string));
			} catch (NumberFormatException e) {
				list.add(0);
			}
		}
		return list;
	}


}
