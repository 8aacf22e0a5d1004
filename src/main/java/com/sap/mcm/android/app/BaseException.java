package com.sap.mcm.android.app;

/**
 * A base class for service related exceptions.
 */
public class BaseException extends Exception {
	/**
	 * Fixed serial version. Changing it breaks reading earlier serialized instances.
	 */
	private static final long serialVersionUID = 1L;
}
