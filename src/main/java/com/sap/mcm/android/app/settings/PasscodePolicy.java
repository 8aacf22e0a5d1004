package com.sap.mcm.android.app.settings;

import android.content.Context;

import com.sap.mcm.android.R;

/**
 * Utility class for containing the policy settings for the passcode.
 */
public class PasscodePolicy {

  /**
   * False unless required by Policy.
   */
  private boolean isRequired = false;

  /**
   * False unless required by Policy.
   */
  private boolean mustContainUppercase = false;

  /**
   * False unless required by Policy.
   */
  private boolean mustContainLowercase = false;

  /**
   * False unless required by Policy.
   */
  private boolean mustContainSpecial = false;

  /**
   * False unless required by Policy.
   */
  private boolean mustContainDigit = false;

  /**
   * 0 will mean no length requirement.
   */
  private int minimumLength = 0;

  /**
   * Private constructor.
   */
  private PasscodePolicy() {

  }

  /**
   * Returns the passcode policy settings from the client settings.
   *
   * @return the default passcode policy.
   */
  public static PasscodePolicy getPasscodePolicy() {
    SettingsManager settings = SettingsManager.getInstance();
    PasscodePolicy passcodePolicy = new PasscodePolicy();

    // Values are read from settings on every call and nothing is cached, so each new object
    // reflects the current settings.
    passcodePolicy.isRequired = settings.getBool("passcode.required");
    passcodePolicy.mustContainUppercase = settings.getBool("passcode.uppercase.mustContain");
    passcodePolicy.mustContainLowercase = settings.getBool("passcode.lowercase.mustContain");
    passcodePolicy.mustContainSpecial = settings.getBool("passcode.special.mustContain");
    passcodePolicy.mustContainDigit = settings.getBool("passcode.digit.mustContain");
    passcodePolicy.minimumLength = settings.getInt("passcode.length.minimum");

    return passcodePolicy;
  }

  /**
   * Tests the passcodePotential parameter against the policy.
   *
   * @param context Context to access resources.
   * @param passcodePotential Proposed passcode.
   * @return String describing an error. null if passcode is valid.
   */
  public String doesPotentialPasscodePassRules(Context context, String passcodePotential) {
    String errorMessage = null;
    // A zero or negative minimum skips the length check. Checks run in the order length, digit,
    // lowercase, uppercase, special, and only the first failure is reported.
    if (this.minimumLength > 0) {
      if (passcodePotential.length() < minimumLength) {
        // The localized string receives minimumLength as its format argument.
        errorMessage =  String.format(context.getResources().getString(R.string.error_passcode_does_not_meet_min_length), minimumLength);
        return errorMessage;
      }
    }

    if (this.mustContainDigit) {
      StringBuffer bufMustContainDigit = new StringBuffer("^");
      // Checking whether password contains any number
      bufMustContainDigit.append("(?=.*[0-9])");
      // (?=\\S+$) also requires a non-empty passcode without whitespace, so "ab 1" fails here and
      // gets the digit message. Every class check below uses the same tail.
      bufMustContainDigit.append("(?=\\S+$).{0,}$");
      // matches() tests the whole string. The lookaheads only test that a character class is
      // present somewhere.
      boolean matchesRegex = passcodePotential.matches(bufMustContainDigit.toString());
      if (!matchesRegex) {
        errorMessage = context.getResources().getString(R.string.error_passcode_does_not_contain_digit);
        return errorMessage;
      }
    }

    if (this.mustContainLowercase) {
      StringBuffer bufMustContainLowercase = new StringBuffer("^");
      // Checking whether password contains lowercase character
      bufMustContainLowercase.append("(?=.*[a-z])");
      bufMustContainLowercase.append("(?=\\S+$).{0,}$");

      // Only ASCII a-z counts. Accented lowercase letters do not satisfy this rule.
      boolean matchesRegex = passcodePotential.matches(bufMustContainLowercase.toString());
      if (!matchesRegex) {
        errorMessage = context.getResources().getString(R.string.error_passcode_does_not_contain_lowercase);
        return errorMessage;

      }
    }

    if (this.mustContainUppercase) {
      StringBuffer bufMustContainUppercase = new StringBuffer("^");
      // Checking whether password contains uppercase character
      bufMustContainUppercase.append("(?=.*[A-Z])");
      bufMustContainUppercase.append("(?=\\S+$).{0,}$");
      // Only ASCII A-Z counts. Accented uppercase letters do not satisfy this rule.
      boolean matchesRegex = passcodePotential.matches(bufMustContainUppercase.toString());
      if (!matchesRegex) {
        errorMessage = context.getResources().getString(R.string.error_passcode_does_not_contain_uppercase);
        return errorMessage;
      }
    }

    if (this.mustContainSpecial) {
      StringBuffer bufMustContainSpecialChar = new StringBuffer("^");
      // Only these eight characters count as special. Other punctuation does not satisfy the rule.
      bufMustContainSpecialChar.append("(?=.*[@#$%^&+=])");
      bufMustContainSpecialChar.append("(?=\\S+$).{0,}$");
      boolean matchesRegex = passcodePotential.matches(bufMustContainSpecialChar.toString());
      if (!matchesRegex) {
        errorMessage = context.getResources().getString(R.string.error_passcode_does_not_contain_special_character);
        return errorMessage;
      }
    }

    // Reached only when every enabled check passed, so this is null.
    return errorMessage;
  }

  /**
   * Query whether a passcode is required by the policy.
   *
   * @return true if passcode is required by the policy. False otherwise.
   */
  public boolean isRequired() {
    return isRequired;
  }

  /**
   * Must the passcode contain uppercase characters by policy.
   *
   * @return true if passcode must contain uppercase. False otherwise.
   */
  public boolean mustContainUppercase() {
    return mustContainUppercase;
  }

  /**
   * Must the passcode contain lowercase characters by policy.
   *
   * @return true if passcode must contain lowercase. False otherwise.
   */
  public boolean mustContainLowercase() {
    return mustContainLowercase;
  }

  /**
   * Must the passcode contain special characters by policy.
   *
   * @return true if passcode must contain special. False otherwise.
   */
  public boolean mustContainSpecial() {
    return mustContainSpecial;
  }

  /**
   * Must the passcode contain digit characters by policy.
   *
   * @return true if passcode must contain digit. False otherwise.
   */
  public boolean mustContainDigit() {
    return mustContainDigit;
  }

  /**
   * Minimum length of passcode required by the policy.
   *
   * @return integer value of minimum length. 0 means no passcode length requirement.
   */
  public int getMinimumLength() {
    return minimumLength;
  }

}
