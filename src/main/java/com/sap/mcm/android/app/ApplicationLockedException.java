package com.sap.mcm.android.app;

/**
 * An exception class which indicates that the application is currently in a
 * temporary locked state, requiring action on the side of the requesting
 * application.
 */
public class ApplicationLockedException extends BaseException {
	/**
	 * Fixed serial version. Changing it breaks reading earlier serialized instances.
	 */
	private static final long serialVersionUID = 1L;
}
