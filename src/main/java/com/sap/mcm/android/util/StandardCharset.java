/*
 * Holds the UTF-8 charset name as a string constant.
 */
package com.sap.mcm.android.util;

public class StandardCharset {
  public static final String UTF_8 = "UTF-8";
}
