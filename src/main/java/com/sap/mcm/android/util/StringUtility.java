package com.sap.mcm.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides useful functions for manipulation of strings.
 * 
 */
public abstract class StringUtility {
  // To allow only at least 3 characters search
  public static final int MIN_SEARCH_LENGTH = 3;

  /**
   * Determines, if a string is empty.
   * 
   * @param string string expression
   * @return <code>true</code> if string is empty (or <code>null</code>), <code>false</code>
   *         otherwise
   */
  public static boolean isEmpty(String string) {
    return string == null || string.length() == 0;
  }

  /**
   * Compares two string or null values.
   * 
   * @param string1 first string expression to compare
   * @param string2 second string expression to compare
   * @return <code>true</code> if
   *         <ul>
   *         <li>both values are <code>null</code></li>
   *         <li>both values are equal strings</li>
   *         </ul>
   *         <code>false</code> otherwise
   */
  public static boolean isEqual(String string1, String string2) {
    if (string1 == null && string2 == null) {
      return true;
    }
    if (string1 != null && string2 != null) {
      return string1.equals(string2);
    }
    return false;
  }

  /**
   * Returns a string with repeated characters.
   * 
   * @param ch character to repeat
   * @param count number of repetitions
   */
  public static String repeat(char ch, int count) {
    // A count of zero gives an empty string; a negative count throws NegativeArraySizeException.
    char[] chars = new char[count];
    Arrays.fill(chars, ch);
    return new String(chars);
  }

  /**
   * Method used to check if string length is at least the specified length
   * 
   * @param string to be validated
   * @param inputLength length which is to be checked against
   * @return true if the string is not null and its length is at least inputLength
   */
  public static boolean isNotValidStringLength(String string, int inputLength) {
    // True when the string has at least inputLength characters; null gives false.
    return string != null && string.length() >= inputLength;
  }

  /**
   * Checks if the name is an unrecommended file or folder name. This method Checks whether the
   * folder or filename is a Windows reserved word or not. These are the names which you should
   * not use to name one of your files or folders you want your work to run on Windows system. For
   * example, if your android device connected to PC Windows system will throw an exception saying
   * that it cannot access the folder if folder has reserved keywords
   * ("COM1","COM2","COM3","COM4","COM5","COM6","COM7"
   * ,"COM8","COM9","LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9","CON", "PRN",
   * "AUX", "CLOCK$", "NUL")
   * 
   * @param folderName
   * @return true, if the folder name is a reserved name
   */
  public static boolean isUnrecommendedFileOrFolderNameExists(String folderName) {
    // Upper-casing makes the check case-insensitive. matches() needs the whole name to match, so
    // "com1" is flagged but "com1.txt" is not. A null name throws.
    return folderName.toUpperCase(Locale.getDefault()).matches(
        "COM[1-9]|LPT[1-9]|CON|PRN|AUX|CLOCK\\$|NUL");
  }

  /**
   * Checks if folder or file name begins with a "." , " " (space) and -. Not recommended to
   * continue with these characters.
   * 
   * @param inputName
   * @return Unrecommended characters string
   */
  public static String getStringStartingWithChars(String inputName) {
    StringBuffer strBuf = new StringBuffer();
    // Each hit is followed by ", ", which the final call strips, e.g. ". x" yields "." and ""
    // yields "".
    if (inputName.startsWith(".")) {
      strBuf.append(".");
      strBuf.append(", ");
    }
    if (inputName.startsWith(" ")) {
      strBuf.append("space");
      strBuf.append(", ");
    }
    if (inputName.startsWith("-")) {
      strBuf.append("-");
      strBuf.append(", ");
    }
    return getSubStringByRemovingLast2Chars(strBuf.toString());
  }

  /**
   * Checks if the folder or file name should end with anu of the following characters "." or " " (
   * space). Not recommended to continue with these characters.
   * 
   * @param inputName
   * @return Illegal characters string
   */
  public static String getStringEndingWithChars(String inputName) {
    StringBuffer strBuf = new StringBuffer();
    if (inputName.endsWith(".")) {
      strBuf.append(".");
      strBuf.append(", ");
    }
    if (inputName.endsWith(" ")) {
      strBuf.append("space");
      strBuf.append(", ");
    }
    return getSubStringByRemovingLast2Chars(strBuf.toString());
  }

  /**
   * Checks if the folder or file name contains illegal characters "\" or "/".
   * 
   * @param inputName
   * @return Illegal characters string
   */
  public static String getIllegalCharsString(String inputName) {
    StringBuffer strBuf = new StringBuffer();
    if (inputName.contains("\\")) {
      strBuf.append("\\");
      strBuf.append(", ");
    }
    if (inputName.contains("/")) {
      strBuf.append("/");
      strBuf.append(", ");
    }
    return getSubStringByRemovingLast2Chars(strBuf.toString());
  }

  /**
   * Checks if the folder or file name contains some of the unrecommended characters
   * * : ? " < > | ^ ; , % # $ ! + { } & [ ] ~. Not Recommended to create folder or file names in
   * these characters.
   * 
   * @param inputName
   * @return Unrecommended characters string
   */
  public static String getUnrecommendedIllegalChars(String inputName) {
    // Inside the brackets only [ and ] need escaping; the other characters are literal.
    String pattern = "[*:?\"<>|^;,%#$!+{}&\\[\\]~]";
    return getSubStringByRemovingLast2Chars(getNotAllowedChars(inputName, pattern));
  }

  /**
   * pattern finds the patterns in the input file and return that not allowed characters string
   * 
   * @param inputName
   * @param patternStr
   * @return Not allowed pattern characters with a comma saparation
   */
  private static String getNotAllowedChars(String inputName, String patternStr) {
    StringBuffer strBuf = new StringBuffer();
    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(inputName);
    // A comma is handled up front because any earlier entry leaves ", " in the buffer. Without
    // this, the contains check below would treat ',' as already present and never add it.
    if (inputName.contains(",")) {
      strBuf.append(",");
      strBuf.append(", ");
    }

    while (matcher.find()) {
      // Each character is listed once, e.g. "a#b#" gives "#".
      if (!strBuf.toString().contains(matcher.group())) {
        strBuf.append(matcher.group());
        strBuf.append(", ");
      }
    }
    return strBuf.toString();
  }
  
  /**
   * Removes the , and space left at the end of the input string
   * 
   * @param strBuf
   * @return string removing last 2 characters
   */
  private static String getSubStringByRemovingLast2Chars(String strBuf) {
    // Assumes the string ends with ", "; an empty string is returned unchanged.
    if (strBuf != null && strBuf.length() > 0) {
      strBuf = strBuf.substring(0, strBuf.length() - 2);
    }
    return strBuf;
  }


  /**
   * Splits the query to a list of query terms, each term representing one word, and add % before
   * and after each word
   * 
   * @param query string entered by user to search.
   * @return formatted List of String
   */
  public static List<String> splitSearchQuerry(String query) {
    // Splitting on single spaces leaves empty terms for repeated spaces, and those are dropped,
    // e.g. "ab  cd" gives "%ab%" and "%cd%".
    String[] queryTerms = query.split(" ");
    List<String> searchTerms = new ArrayList<String>();
    for (String term : queryTerms) {
      term = term.trim();
      if (!term.isEmpty()) {
        searchTerms.add("%" + term + "%");
      }
    }
    return searchTerms;
  }

  /**
   * Splits query to a list of terms, each term representing one word, and add * before and after
   * for online search
   * 
   * @param query string entered by user to search.
   * @return formatted List of String
   */
  public static List<String> splitSearchQuerryForOnlineSearch(String query) {
    // Same splitting as splitSearchQuerry, but terms are wrapped in "*", e.g. "ab cd" gives "*ab*"
    // and "*cd*".
    String[] queryTerms = query.split(" ");
    List<String> searchTerms = new ArrayList<String>();
    for (String term : queryTerms) {
      term = term.trim();
      if (!term.isEmpty()) {
        searchTerms.add("*" + term + "*");
      }
    }
    return searchTerms;
  }

  /**
   * replace illegal path characters.
   * 
   * @param string the document id.
   * @return String has illegal path characters replace.
   */
  public static String getValidDocumentId(String string) {
    // Different ids can map to the same result, e.g. "a.b" and "a/b" both become "a_b".
    string =
        string.replace(".", "_").replace("/", "_").replace("\\", "_").replace(":", "_")
            .replace(";", "_");
    return string;
  }

}
