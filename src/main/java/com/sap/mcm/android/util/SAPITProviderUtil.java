package com.sap.mcm.android.util;

import android.app.Application;

import com.sap.mcm.android.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Utility used to invoke the optional SAP IT provider classes through reflection.
 */
public class SAPITProviderUtil {

  // logger
  private static final Logger logger = LogManager.getLogger(SAPITProviderUtil.class);

  /**
   * Creates a new instance through the no-argument constructor on every call. Every failure is
   * logged and yields null, so a caller sees the same null for a missing class and for a method
   * that returned null.
   */
  private static <T> T executeMethod(String clazz, String methodName, Class<?>[] parameterTypes,
      Object[] args) {
    T returnVal = null;
    try {
      // arguments may contain credentials, so they are not logged
      logger.debug("Calling method " + methodName + " of class " + clazz);
      Class<?> classObj = Class.forName(clazz);
      Object classObjInstance = classObj.newInstance();
      Method getHostNameMethod = classObj.getMethod(methodName, parameterTypes);
      returnVal = (T) getHostNameMethod.invoke(classObjInstance, args);
    } catch (ClassNotFoundException e) {
      // A missing class is expected when the optional module is absent, so it is only a warning.
      logger.warn("Class  '" + clazz + "' is not included in source path.");
    } catch (InstantiationException e) {
      logger.error("Could not instantiate object of class '" + clazz + "'", e);
    } catch (NoSuchMethodException e) {
      logger.error("Could not find method '" + methodName + "'", e);
    } catch (InvocationTargetException e) {
      logger.error("Could not invoke method '" + methodName + "'", e);
    } catch (IllegalAccessException e) {
      logger.error("Could not access method '" + methodName + "' of class '" + clazz + "'", e);
    } catch (ClassCastException e) {
      logger.error("Wrong return type fro method '" + methodName + "' of class '" + clazz + "'", e);
    } catch (RuntimeException e) {
      logger.error("Unexpected exception while invoking method '" + methodName + "' of class '"
          + clazz + "'", e);
    }
    return returnVal;
  }


  /**
   * Each nested class wraps one optional class loaded by name; CLASS_NAME must stay the fully
   * qualified name.
   */
  public static class ConnectionSettingProvider {
    static String CLASS_NAME = "com.sap.mcm.android.sapit.ConnectionSettingProvider";

    /**
     * Checks only whether the class can be loaded, without creating an instance.
     */
    public static boolean isInClassPath() {
      boolean found = false;
      try {
        Class.forName(CLASS_NAME);
        found = true;
      } catch (ClassNotFoundException e) {
      }

      return found;
    }

    /**
     * Invokes the getHostName method of the class com.sap.mcm.android.sapit.ConnectionSettingProvider.
     * 
     * @return String object of the MCMServer hostname. Returns null if "sapit" jar is not included
     *         in the classpath. Otherwise, Value returned by the getHostname() method
     */
    public static String getHostName() {
      return executeMethod(CLASS_NAME, "getHostName", new Class<?>[] {}, new Object[] {});

    }

    /**
     * Invokes the getUserTextHint method of the class
     * com.sap.mcm.android.sapit.ConnectionSettingProvider.
     * 
     * @return String object of the userTextHint. Returns null if "sapit" jar is not included in the
     *         classpath. Otherwise, Value returned by the getUserTextHint() method
     */
    public static String getUserTextHint() {
      return executeMethod(CLASS_NAME, "getUserTextHint", new Class<?>[] {}, new Object[] {});
    }

    /**
     * Invokes the getPasswordTextHint method of the class
     * com.sap.mcm.android.sapit.ConnectionSettingProvider.
     * 
     * @return String object of the passwordTextHint. Returns null if "sapit" jar is not included in
     *         the classpath. Otherwise, Value returned by the getPasswordTextHint() method
     */
    public static String getPasswordTextHint() {
      return executeMethod(CLASS_NAME, "getPasswordTextHint", new Class<?>[] {}, new Object[] {});
    }
  }

  public static class ApplicationProvider {
    static String CLASS_NAME = "com.sap.mcm.android.sapit.ApplicationProvider";

    public static boolean isInClassPath() {
      boolean found = false;
      try {
        Class.forName(CLASS_NAME);
        found = true;
      } catch (ClassNotFoundException e) {
      }

      return found;
    }

    /**
     * Invokes the onApplicationUnlocked method of the class
     * com.sap.mcm.android.sapit.ApplicationProvider with the given certificate alias.
     * 
     * @return null if "sapit" jar is not included in the classpath. Otherwise, value returned by
     *         the onApplicationUnlocked method
     */
    public static Void onApplicationUnlocked(Application application, String alias) {
      // Both overloads call the same four-parameter method (application, alias, user, password);
      // the slots not used by a call are passed as null.
      Class[] clazz = {Application.class, String.class, String.class, String.class};
      Object[] object = {application, alias, null, null};
      logger.info("SAP IT module to be called with certificate alias");
      // The return type is Void, so the result is always null; the call is made for its side
      // effects.
      return executeMethod(CLASS_NAME, "onApplicationUnlocked", clazz, object);
    }

    /**
     * Invokes the onApplicationCreate method of the class
     * com.sap.mcm.android.sapit.ApplicationProvider.
     * 
     * @return null if "sapit" jar is not included in the classpath. Otherwise, value returned by
     *         the onApplicationCreate method
     */
    public static Void onApplicationCreate(Application application) {
      Class[] clazz = {Application.class};
      Object[] object = {application};
      logger.info("SAP IT module to be called");
      return executeMethod(CLASS_NAME, "onApplicationCreate", clazz, object);
    }

    /**
     * Invokes the onApplicationUnlocked method of the class
     * com.sap.mcm.android.sapit.ApplicationProvider with the given user and password.
     * 
     * @return null if "sapit" jar is not included in the classpath. Otherwise, value returned by
     *         the onApplicationUnlocked method
     */
    public static Void onApplicationUnlocked(Application application, String user,
        String password) {
      Class[] clazz = {Application.class, String.class, String.class, String.class};
      // The user and password are not logged; executeMethod logs only the class and method names.
      Object[] object = {application, null, user, password};
      logger.info("SAP IT module to be called  with username/pwd");
      return executeMethod(CLASS_NAME, "onApplicationUnlocked", clazz, object);
    }
  }
}
